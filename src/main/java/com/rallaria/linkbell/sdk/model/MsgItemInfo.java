/*
 * Device message list entry; event kinds 0 to 3 cover three call outcomes and motion.
 */
package com.rallaria.linkbell.sdk.model;

import android.graphics.drawable.Drawable;

public class MsgItemInfo {
    public static final int MSG_ID_ACCEPTED_CALL = 0;
    public static final int MSG_ID_REFUSE_CALL  = 1;
    public static final int MSG_ID_MISSED_CALL  = 2;
    public static final int MSG_ID_MOTION_DETECT = 3;

    public Drawable mImg;
    public String mUid;
    public String mDevName;
    public long mTime;
    public boolean mShowSelectBox;
    public boolean mIsSelected;
    /**
     * Day, month and year are separate fields, and nothing here derives them from mTime.
     */
    public int msgTimeDay;
    public int msgTimeMon;
    public int msgTimeYear;
    public int mRecordId;
    public int mEventId;
}
