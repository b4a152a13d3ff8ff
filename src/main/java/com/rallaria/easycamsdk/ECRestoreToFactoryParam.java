/*
 * Holds the result code of a factory restore; ECRestoreToFactoryCommand sets it to 0 on any
 * matching reply.
 */
package com.rallaria.easycamsdk;

/**
 * P2P命令设备恢复出厂设置使用
 */
public class ECRestoreToFactoryParam {
    private int mResult;// 设备的恢复结果
    
    public int getResult() {
        return mResult;
    }
    public void setResult(int result) {
        this.mResult = result;
    }
}
