/*
 * Mutable per-device record with public fields for identity, credentials, firmware, type and
 * notification tokens, plus two status codes that use the constants below.
 */
package com.rallaria.linkbell.sdk.model;

import android.graphics.Bitmap;

public class DeviceItemInfo {
    /**
     * Online status: negative values are in-between or failure states (checking, unknown, network
     * error), 0 means offline and 1 means online.
     */
    public static final int DEV_ONLINE_STATUS_CHECKING = -1;
    public static final int DEV_ONLINE_STATUS_UNKNOWN = -2;
    public static final int DEV_ONLINE_STATUS_NETWORK_ERR = -3;
    public static final int DEV_ONLINE_STATUS_OFFLINE = 0;
    public static final int DEV_ONLINE_STATUS_ONLINE = 1;


    /**
     * Firmware-check status follows the same scheme: negative while checking or unknown, 0 for no
     * and 1 for yes.
     */
    public static final int NEW_FW_CHECK_STATUS_CHECKING = -1;
    public static final int NEW_FW_CHECK_STATUS_UNKOWN = -2;
    public static final int NEW_FW_CHECK_STATUS_NO = 0;
    public static final int NEW_FW_CHECK_STATUS_YES = 1;

    public String mDevName;
    public String mUid;
    public String mUserName;
    public String mPassword;
    public int mVerCode;  //固件版本号
    public int mIsVthreeDevice;
    public int mDevType;  //设备类型
    public int mHasSetupDone;
    public String mModelName;
    public String mPairedDevList;
    public Bitmap mImg;
    public int mOnlineStatus; // one of the DEV_ONLINE_STATUS_* values
    public String mMsgToken;
    public int mNotficationToken;
    /**
     * Starts false, so a new record reads as not subscribed until this is set.
     */
    public boolean mIsSubscribingMsg = false;
    public String mProductName;
    public String mSubscriptionTime;
    public String mLockId;
    public int mNewFWCheckStatus;

}
