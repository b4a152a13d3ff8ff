/*
 * State for one talk open or close request: the enable flag chooses the command sent, and
 * openTalkResult holds the device's answer.
 */
package com.rallaria.easycamsdk;

public class ECTalkControlParam
{
	private boolean mIsClose;
	private boolean mIsEnable;
	/**
	 * Stays -1 until a reply supplies openTalkResult.
	 */
	private int    mOpenTalkResult = -1;

	public boolean ismIsClose() {
		return mIsClose;
	}

	public void setmIsClose(boolean mIsClose) {
		this.mIsClose = mIsClose;
	}

	public boolean getIsEnable() {
		return mIsEnable;
	}

	public void setIsEnable(boolean mIsEnable) {
		this.mIsEnable = mIsEnable;
	}

	public int getOpenTalkResult() {
		return mOpenTalkResult;
	}

	public void setOpenTalkResult(int mOpenTalkResult) {
		this.mOpenTalkResult = mOpenTalkResult;
	}
	
	
	
	
}
