/*
 * Holds LED fill light settings (mode, intensity, an enable flag and a light-on time) and returns
 * each value as stored.
 */
package com.rallaria.easycamsdk;

public class ECLedFillLightParam {

	public int getmMode() { return mMode; }
	public void setmMode(int mMode) { this.mMode = mMode; }

	public int getmIntensity() { return mIntensity; }
	public void setmIntensity(int mIntensity) { this.mIntensity = mIntensity; }
	
	public boolean isEnable() { return mIsEnable; }
	public void setEnable(boolean enable) { this.mIsEnable = enable; }

    public int getLightOnTime() { return mLightOnTime; }
    public void setLightOnTime(int lightOnTime) { this.mLightOnTime = lightOnTime; }

    private int mMode;
	private int mIntensity;
	private boolean mIsEnable;
	/**
	 * Starts at -1, while the other fields start at 0 or false.
	 */
	private int mLightOnTime = -1;
}
