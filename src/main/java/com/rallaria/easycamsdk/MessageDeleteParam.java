/*
 * Holds mMac, a list of Long times and the result code of a delete request.
 */
package com.rallaria.easycamsdk;

import java.util.List;

public class MessageDeleteParam {
    /**
     * Result codes that mCmdRet is compared against: zero for success and a negative value for
     * each failure.
     */
    public static final int DELETE_RESULT_SUCCESS = 0;//成功
    public static final int DELETE_RESULT_NOT_TF = -1; //没有TF卡
    public static final int DELETE_RESULT_fail = -2; //删除失败
    public static final int DELETE_RESULT_PARAMETER_ERROR = -3; //消息Id错误
    private int mCmdRet;
    private String mMac;
    private List<Long> mTimeList;

    public int getmCmdRet() {
        return mCmdRet;
    }

    public void setmCmdRet(int mCmdRet) {
        this.mCmdRet = mCmdRet;
    }

    public String getmMac() {
        return mMac;
    }

    public void setmMac(String mMac) {
        this.mMac = mMac;
    }

    public List<Long> getmTimeList() {
        return mTimeList;
    }

    public void setmTimeList(List<Long> mTimeList) {
        this.mTimeList = mTimeList;
    }
}
