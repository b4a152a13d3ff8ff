package com.rallaria.easycamsdk;

import java.util.List;

/**
 * Request and result of the event-message commands (801 / 0x1031). Request fields left at -1
 * (or a null MAC) are not sent; the result is cmdRet and the messages, de-duplicated by time.
 * Nothing in the app sets the request fields yet, so a request asks for every message.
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

    public long getEndTime() {
        return mEndTime;
    }

    public int getPageSize() {
        return mPageSize;
    }

    public int getPageNum() {
        return mPageNum;
    }

    public String getMac() {
        return mMac;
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

        public void setDevMac(String devMac) {
            mDevMac = devMac;
        }

        /**
         * @return the thumbnail's URL or file path, or null when none is cached
         */
        public String getmThumbailUrl() {
            return mThumbailUrl;
        }

        /**
         * @return 0 hidden, 1 unselected, 2 selected (the list's delete mode)
         */
        public int getMsgDeleteState() {
            return mMsgDeleteState;
        }
    }
}
