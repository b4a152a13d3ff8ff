package com.rallaria.easycamsdk;

import java.util.List;

/**
 * Request and result of the event-message commands (801 / 0x1031). Request fields left at -1
 * (or a null MAC) are not sent, so a request with none set asks for every message; the result is
 * cmdRet and the messages, de-duplicated by time.
 */
public class ESGetMessageParam {
    private long mStartTime = -1;
    private long mEndTime = -1;
    private int mPageSize = -1;
    private int mPageNum = -1;
    private String mMac;
    private int mCmdRet = -1;
    private List<MsgListBean> mMsgList;

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }

    public int getPageSize() {
        return mPageSize;
    }

    public void setPageSize(int pageSize) {
        mPageSize = pageSize;
    }

    public int getPageNum() {
        return mPageNum;
    }

    public void setPageNum(int pageNum) {
        mPageNum = pageNum;
    }

    public String getMac() {
        return mMac;
    }

    /**
     * @param mac a station's paired device whose messages are asked for; null for all
     */
    public void setMac(String mac) {
        mMac = mac;
    }

    public int getCmdRet() {
        return mCmdRet;
    }

    public void setCmdRet(int cmdRet) {
        mCmdRet = cmdRet;
    }

    /**
     * @return the messages of the last reply, or null when it had none
     */
    public List<MsgListBean> getMsgList() {
        return mMsgList;
    }

    public void setMsgList(List<MsgListBean> msgList) {
        mMsgList = msgList;
    }

    /**
     * One event message: msgId 0 is a ring, 1 a PIR alarm.
     */
    public static class MsgListBean {
        private int mMsgId;
        private long mMsgTime;
        private long mRecordId;
        private String mMsgDate;
        private String mDevMac;
        private String mThumbailUrl;
        private int mMsgDeleteState;
        /** Whether the list shows the date header above this message. */
        public boolean isShowMsgTime;

        public MsgListBean() {
        }

        public int getMsgId() {
            return mMsgId;
        }

        public void setMsgId(int msgId) {
            mMsgId = msgId;
        }

        /**
         * @return the event time in epoch milliseconds
         */
        public long getMsgTime() {
            return mMsgTime;
        }

        public void setMsgTime(long msgTime) {
            mMsgTime = msgTime;
        }

        public long getRecordId() {
            return mRecordId;
        }

        public void setRecordId(long recordId) {
            mRecordId = recordId;
        }

        /**
         * @return the event date as "yyyy/MM/dd"
         */
        public String getMsgDate() {
            return mMsgDate;
        }

        public void setMsgDate(String msgDate) {
            mMsgDate = msgDate;
        }

        /**
         * @return the MAC of the station's paired device the message is from, or null
         */
        public String getDevMac() {
            return mDevMac;
        }

        public void setDevMac(String devMac) {
            mDevMac = devMac;
        }

        /**
         * @return the thumbnail's URL or file path, or null when none is cached
         */
        public String getmThumbailUrl() {
            return mThumbailUrl;
        }

        public void setmThumbailUrl(String thumbailUrl) {
            mThumbailUrl = thumbailUrl;
        }

        /**
         * @return 0 hidden, 1 unselected, 2 selected (the list's delete mode)
         */
        public int getMsgDeleteState() {
            return mMsgDeleteState;
        }

        public void setMsgDeleteState(int msgDeleteState) {
            mMsgDeleteState = msgDeleteState;
        }
    }
}
