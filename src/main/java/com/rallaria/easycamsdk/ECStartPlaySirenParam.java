/*
 * Holds the siren id and repeat count that the start-siren command sends; both default to -1 and
 * go out as -1 if never set.
 */
package com.rallaria.easycamsdk;

public class ECStartPlaySirenParam
{	
	
	private int mSirenType = -1;
	private int mRepeatTimes= -1;//循环次数
	public int getSirenType() {
		return mSirenType;
	}
	public void setSirenType(int mSirenType) {
		this.mSirenType = mSirenType;
	}
	public int getRepeatTimes() {
		return mRepeatTimes;
	}
	public void setRepeatTimes(int mRepeatTimes) {
		this.mRepeatTimes = mRepeatTimes;
	}
	
	
}
