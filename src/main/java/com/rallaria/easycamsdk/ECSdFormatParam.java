/*
 * Holds the outcome of an SD card format: a result code matched against the SD_FORMAT_RESULT
 * constants, plus total and free space in MB and estimated recording days. The size fields start
 * at 0, and ECSdFormatCommand fills them only when the result is success.
 */
package com.rallaria.easycamsdk;

/**
 * 设备SD卡格式化使用
 */
public class ECSdFormatParam {
    public static int SD_FORMAT_RESULT_SUCCESS = 0;
    public static int SD_FORMAT_RESULT_FAIL_NOT_EXIST = -1;
    public static int SD_FORMAT_RESULT_FAIL_UMOUNT_FAIL = -2;
    public static int SD_FORMAT_RESULT_FAIL_UNKOWN = -3;
    
    /**
     * Starts at 0, which equals SD_FORMAT_RESULT_SUCCESS, before any reply sets it.
     */
    private int mFormatRet;// 设备的格式化SD卡结果，0为成功，其余为错误码
    private int mSdTotalMB = 0;// 设备端SD卡最大可用
    private int mSdFreeMB = 0;// 设备端SD卡剩余可用
    private int mEstimateRecordDays = 0;// 设备端SD预计可录天数
    
    public int getFormatRet() {
        return mFormatRet;
    }
    public void setFormatRet(int result) {
        this.mFormatRet = result;
    }
    public int getSdTotalMB() {
        return mSdTotalMB;
    }
    public void setSdTotalMB(int totalMB) {
        this.mSdTotalMB = totalMB;
    }
    public int getSdFreeMB() {
        return mSdFreeMB;
    }
    public void setSdFreeMB(int freeMB) {
        this.mSdFreeMB = freeMB;
    }
    public int getEstimateRecordDays() {
        return mEstimateRecordDays;
    }
    public void setEstimateRecordDays(int estimateRecordDays) {
        this.mEstimateRecordDays = estimateRecordDays;
    }
}
