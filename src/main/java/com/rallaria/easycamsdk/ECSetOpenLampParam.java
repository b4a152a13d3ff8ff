/*
 * Holds the single lamp-state int that ECSetLampStateCommand sends as the onoff field.
 */
package com.rallaria.easycamsdk;

/**
 * 开关灯命令协议
 */
public class ECSetOpenLampParam {
    // 灯状态
    private int mLampState;

    public int getmLampState() {
        return mLampState;
    }

    public void setmLampState(int mLampState) {
        this.mLampState = mLampState;
    }


}
