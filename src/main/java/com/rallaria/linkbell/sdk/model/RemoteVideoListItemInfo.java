/*
 * Row data for a remote video list; only the name is public, and the rest sits behind getters and
 * setters.
 */
package com.rallaria.linkbell.sdk.model;

public class RemoteVideoListItemInfo {
    private String mBitMapUrl;
    private String fileId;
    public String mVideoName;
    private boolean isPlaying;
    private String mPlayBackType;

    public String getmPlayBackType() {
        return mPlayBackType;
    }

    public void setmPlayBackType(String mPlayBackType) {
        this.mPlayBackType = mPlayBackType;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    /**
     * Sets only the name; the thumbnail URL, file id and playback type stay null and isPlaying
     * stays false until their setters run.
     */
    public RemoteVideoListItemInfo(String videoName) {
        this.mVideoName = videoName;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getmBitMapUrl() {
        return mBitMapUrl;
    }

    public void setmBitMapUrl(String mBitMapUrl) {
        this.mBitMapUrl = mBitMapUrl;
    }
}
