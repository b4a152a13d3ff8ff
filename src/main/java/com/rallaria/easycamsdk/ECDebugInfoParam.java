/*
 * Holds debug settings for ECDebugInfoSetCommand, which sends the log level and save-log flag only
 * when they differ from their -1 default; the product name is carried but not sent.
 */
package com.rallaria.easycamsdk;

public class ECDebugInfoParam {
    private int mLogLevel = -1;
    private int mSaveLog = -1;
    private String mProductName;

    public int getLogLevel() {
        return mLogLevel;
    }

    public void setLogLevel(int logLevel) {
        this.mLogLevel = logLevel;
    }

    public int getSaveLog() {
        return mSaveLog;
    }

    public void setSaveLog(int saveLog) {
        this.mSaveLog = saveLog;
    }

    public String getProductName() {
        return mProductName;
    }

    public void setProductName(String productName) {
        this.mProductName = productName;
    }
}
