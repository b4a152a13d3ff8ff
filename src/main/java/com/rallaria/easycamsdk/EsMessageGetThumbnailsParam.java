/*
 * Carries a thumbnail request's type and time list to the device and brings back the device's
 * cmdRet.
 */
package com.rallaria.easycamsdk;

import java.util.List;

public class EsMessageGetThumbnailsParam {

    /**
     * Values for thumbnailType, sent unchanged as the request's thumbnailType field.
     */
    public static final int MESSAGETHUMBNAIL = 0;

    public static final int PLAYBACKTHUMBNAIL = 1;

    //0 消息推送缩略图 1 存储卡录像的缩略图
    private int thumbnailType;
    private int cmdRet;
    private String mMac;
    /**
     * Each string becomes one entry of the request's thumbnails array; null leaves the array out.
     */
    private List<String> mTimeList;

    public int getThumbnailType() {
        return thumbnailType;
    }

    public void setThumbnailType(int thumbnailType) {
        this.thumbnailType = thumbnailType;
    }

    public int getCmdRet() {
        return cmdRet;
    }

    public void setCmdRet(int cmdRet) {
        this.cmdRet = cmdRet;
    }

    public List<String> getmTimeList() {
        return mTimeList;
    }

    public void setmTimeList(List<String> mTimeList) {
        this.mTimeList = mTimeList;
    }

    public String getmMac() {
        return mMac;
    }

    public void setmMac(String mMac) {
        this.mMac = mMac;
    }
}
