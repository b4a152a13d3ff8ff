/*
 * Carries the request inputs (directory and file name) and the reply outputs (start result and
 * file size) for ECStartFileDownloadCommand. The command fills in the outputs on the same instance
 * it was given.
 */
package com.rallaria.easycamsdk;

/**
 * 开始下载文件命令,下载结果
 */

public class ECStartFileDownloadParam {

    /**
     * Stays 0 until a reply containing fileSize sets it.
     */
    private int mFileSize;
    private int mResult;

    private String mDirName;
    private String mFileName;

    public String getDirName() {
        return mDirName;
    }

    public void setDirName(String fileName) {
        mDirName = fileName;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public int getFileSize() {
        return mFileSize;
    }

    public void setFileSize(int fileSize) {
        mFileSize = fileSize;
    }

    public int getResult() {
        return mResult;
    }

    public void setResult(int result) {
        mResult = result;
    }
}
