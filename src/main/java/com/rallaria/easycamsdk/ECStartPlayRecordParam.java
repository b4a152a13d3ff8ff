/*
 * Plain holder for the outcome of starting playback of a recording: a result code with named
 * values, the file name, total frame and time counts, video width and height, a shared-recording
 * flag and a session-number support flag. It has only getters and setters, so every field keeps
 * its Java default (null, 0 or false) until a caller sets it.
 */
package com.rallaria.easycamsdk;

public class ECStartPlayRecordParam
{	
	/**
	 * Result codes: 0 means success and every other listed value is negative, from -1 to -6, so
	 * testing result < 0 covers each listed failure.
	 */
	public static final int START_PLAY_RECORD_SD_NOT_EXIST = -1;
	public static final int START_PLAY_RECORD_RESULT_SUCCESS = 0;
	public static final int START_PLAY_RECORD_RESULT_FAIL_ALREADY_STARTED = -2;
	public static final int START_PLAY_RECORD_RESULT_OPEN_FILE_FAIL = -3;
	public static final int START_PLAY_RECORD_RESULT_EXCEED_MAX_CONNECTION = -4;
	public static final int START_PLAY_RECORD_RESULT_FAIL_UNKOWN = -5;
	public static final int START_PLAY_RECORD_RESULT_FAIL_FILE_NOT_EXIST = -6;
	
	private String mMacDev;
	private String mFileName;
	private int mTotalFrame;
	private int mResult;
	private int mTotalTime;
	private int mVideoWidth;
	private int mVideoHeight;
	/* true：是共享录像*/
	private boolean isShareVideo;

	
	public boolean isShareVideo() {
		return isShareVideo;
	}

	public void setShareVideo(boolean isShareVideo) {
		this.isShareVideo = isShareVideo;
	}

	public String getmMacDev() {
		return mMacDev;
	}

	public void setmMacDev(String mMacDev) {
		this.mMacDev = mMacDev;
	}

	public String getFileName() {
		return mFileName;
	}

	public void setFileName(String mFileName) {
		this.mFileName = mFileName;
	}

	public int getVideoWidth() {
		return mVideoWidth;
	}

	public void setVideoWidth(int mVideoWidth) {
		this.mVideoWidth = mVideoWidth;
	}

	public int getVideoHeight() {
		return mVideoHeight;
	}
	
	/**
	 * Declared between the height accessors; stays false until setSupportSessionNo is called.
	 */
	private boolean mSupportSessionNo = false;

	public void setVideoHeight(int mVideoHeight) {
		this.mVideoHeight = mVideoHeight;
	}

	public int getTotalFrame() {
		return mTotalFrame;
	}

	public void setTotalFrame(int mTotalFrame) {
		this.mTotalFrame = mTotalFrame;
	}

	public int getTotalTime() {
		return mTotalTime;
	}

	public void setTotalTime(int mTotalTime) {
		this.mTotalTime = mTotalTime;
	}

	public int getResult() {
		return mResult;
	}

	public void setResult(int mResult) {
		this.mResult = mResult;
	}
	
	public boolean getSupportSessionNo() {
		return mSupportSessionNo;
	}
	
	public void setSupportSessionNo(boolean mSupportSessionNo) {
		this.mSupportSessionNo = mSupportSessionNo;
	}
	
	
	
}
