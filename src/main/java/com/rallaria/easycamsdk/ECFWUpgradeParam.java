/*
 * Holds the firmware download URL for an upgrade request and defines the integer codes an upgrade
 * result can carry: zero for success and a negative value for each kind of failure.
 */
package com.rallaria.easycamsdk;

public class ECFWUpgradeParam {
    public static final int UPGRADE_RESULT_SUCCESS = 0;
    public static final int UPGRADE_RESULT_FAIL_CREATE_TASK_FAIL = -1;
    public static final int UPGRADE_RESULT_FAIL_DOWNLOAD_FAIL = -2;
    public static final int UPGRADE_RESULT_FAIL_READ_FIRMWARE_FAIL = -3;
    public static final int UPGRADE_RESULT_FAIL_NO_NEED_UPGRADE = -4;
    public static final int UPGRADE_RESULT_FAIL_MD5_CHECK_FAIL = -5;
    public static final int UPGRADE_RESULT_FAIL_BATTERY_IS_LOW = -6;
    /**
     * Timeout and unknown failure sit at -200 and -201, apart from the small codes -1 to -6.
     */
    public static final int UPGRADE_RESULT_FAIL_TIMEOUT = -200;
    public static final int UPGRADE_RESULT_FAIL_UNKNOWN = -201;
    private String mFWDownloadUrl;

    public String getFWDownloadUrl() {
        return mFWDownloadUrl;
    }

    public void setFWDownloadUrl(String mFWDownloadUrl) {
        this.mFWDownloadUrl = mFWDownloadUrl;
    }
}
