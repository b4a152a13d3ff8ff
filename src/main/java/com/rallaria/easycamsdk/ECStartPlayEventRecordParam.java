/*
 * Holds the request for event-record playback (event time and record id) plus the reply values
 * that ECStartPlayEventRecordCommand writes back into the same instance. Those values are video
 * width and height, total frames, total time, start result and session-number support. The
 * START_PLAY_RECORD_* constants name result codes to compare with getResult: 0 means success and
 * the negative values name failures.
 */
package com.rallaria.easycamsdk;

/**
 * 开始播放事件录像命令
 */

public class ECStartPlayEventRecordParam {

    /**
     * Negative codes -1 through -8 each name one failure case and appear in getResult when the
     * reply's startPbRet carries them.
     */
    public static final int START_PLAY_RECORD_SD_NOT_EXIST = -1;
    public static final int START_PLAY_RECORD_RESULT_FAIL_ALREADY_STARTED = -2;
    public static final int START_PLAY_RECORD_RESULT_OPEN_FILE_FAIL = -3;
    public static final int START_PLAY_RECORD_RESULT_EXCEED_MAX_CONNECTION = -4;
    public static final int START_PLAY_RECORD_RESULT_FAIL_UNKOWN = -5;

    public static final int START_PLAY_RECORD_RESULT_FILE_UNEXIST = -6;
    public static final int START_PLAY_RECORD_RESULT_CONNECT_FAIL = -7;
    public static final int START_PLAY_RECORD_RESULT_DEV_DELETED = -8;
    public static final int START_PLAY_RECORD_RESULT_SUCCESS = 0;

    /**
     * The play command's request does not include this value.
     */
    private String mMac;

    /**
     * Held as an int, unlike the long event id, and sent as eventTimeUTC.
     */
    private int mEventTime;
    private long mEventId;

    /**
     * Width, height, frame total and time total stay 0 until a reply supplies them.
     */
    private int mVideoWidth;
    private int mVideoHeight;

    private int mTotalFrame;
    private int mTotalTime;

    /**
     * Starts at 0, the same value as START_PLAY_RECORD_RESULT_SUCCESS, so a reply without
     * startPbRet reads as success.
     */
    private int mResult;
    /**
     * Stays false unless a reply has supportSessioNo equal to 1.
     */
    private boolean mSupportSessionNo = false;

    public String getmMac() {
        return mMac;
    }

    public void setmMac(String mMac) {
        this.mMac = mMac;
    }

    public int getEventTime() {
        return mEventTime;
    }

    public void setEventTime(int eventTime) {
        mEventTime = eventTime;
    }

    public long getEventId() {
        return mEventId;
    }

    public void setEventId(long eventId) {
        mEventId = eventId;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public void setVideoWidth(int videoWidth) {
        mVideoWidth = videoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        mVideoHeight = videoHeight;
    }

    public int getTotalFrame() {
        return mTotalFrame;
    }

    public void setTotalFrame(int totalFrame) {
        mTotalFrame = totalFrame;
    }

    public int getTotalTime() {
        return mTotalTime;
    }

    public void setTotalTime(int totalTime) {
        mTotalTime = totalTime;
    }

    public int getResult() {
        return mResult;
    }

    public void setResult(int result) {
        mResult = result;
    }

    public boolean getSupportSessionNo() {
        return mSupportSessionNo;
    }

    public void setSupportSessionNo(boolean supportSessionNo) {
        mSupportSessionNo = supportSessionNo;
    }

}
