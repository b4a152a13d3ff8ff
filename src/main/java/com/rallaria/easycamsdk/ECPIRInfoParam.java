/*
 * Carries a device's PIR motion and AI detection settings as a mutable set of values with plain
 * getters and setters. The weekly schedule is a week bitmap plus one detect-time int for each day.
 * Fields without an initializer start at 0 or false. Area, loitering time, record duration,
 * setting version and both AI ints start at -1, and the ROI list starts null.
 */
package com.rallaria.easycamsdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds PIR and AI detection settings. clone copies the mAiDetRoi list, so the copy does not
 * share it with the original.
 */
public class ECPIRInfoParam implements Serializable, Cloneable{

	/**
	 * Unlike the sensitivity and area values below, these three are final, so they can serve as
	 * switch case labels.
	 */
	public static final int PIR_HUMAN = 1;
	public static final int PIR_FACE = 2;
	public static final int PIR_CLOCE = 0;

	public static int PIR_SENS_LOW = 0;
	public static int PIR_SENS_MIDDLE = 1;
	public static int PIR_SENS_HIGH = 2;

	/**
	 * The area values are distinct powers of two, so they can be combined with bitwise OR; for
	 * example, right with left gives 1 | 4 = 5.
	 */
	public static int PIR_AREA_RIGHT = 1;
	public static int PIR_AREA_MIDDLE = 2;
	public static int PIR_AREA_LEFT = 4;

	public boolean isEnable() { return mIsEnable; }
	public void setEnable(boolean enable) { this.mIsEnable = enable; }

	public int getSensitivity() { return mSensitivity; }
	public void setSensitivity(int mSensitivity) { this.mSensitivity = mSensitivity; }

	public int getWeekBitmap() { return mWeekBitmap; }
	public void setWeekBitmap(int mWeekBitmap) { this.mWeekBitmap = mWeekBitmap; }

	public int getArea() { return mArea; }
	public void setArea(int mArea) { this.mArea = mArea; }

	public int getLoiteringDetTime() { return mLoiteringDetTime; }
	public void setLoiteringDetTime(int mLoiteringDetTime) { this.mLoiteringDetTime = mLoiteringDetTime; }

	public int getDetectTimeSun() { return mDetectTimeSun; }
	public void setDetectTimeSun(int mDetectTimeSun) { this.mDetectTimeSun = mDetectTimeSun; }

	public int getDetectTimeMon() { return mDetectTimeMon; }
	public void setDetectTimeMon(int mDetectTimeMon) { this.mDetectTimeMon = mDetectTimeMon; }

	public int getDetectTimeTue() { return mDetectTimeTue; }
	public void setDetectTimeTue(int mDetectTimeTue) { this.mDetectTimeTue = mDetectTimeTue; }

	public int getDetectTimeWed() { return mDetectTimeWed; }
	public void setDetectTimeWed(int mDetectTimeWed) { this.mDetectTimeWed = mDetectTimeWed; }

	public int getDetectTimeThu() { return mDetectTimeThu; }
	public void setDetectTimeThu(int mDetectTimeThu) { this.mDetectTimeThu = mDetectTimeThu; }

	public int getDetectTimeFri() { return mDetectTimeFri; }
	public void setDetectTimeFri(int mDetectTimeFri) { this.mDetectTimeFri = mDetectTimeFri; }

	public int getDetectTimeSat() { return mDetectTimeSat; }
	public void setDetectTimeSat(int mDetectTimeSat) { this.mDetectTimeSat = mDetectTimeSat; }

	public int getRecordDuration() { return mRecordDuration; }
	public void setRecordDuration(int duration) { this.mRecordDuration = duration; }

	public int getPIRSettingVer() {return mPIRSettingVer;}
	public void setPIRSettingVer(int ver) { this.mPIRSettingVer = ver;}

	public int getmAiDetType() {
		return mAiDetType;
	}

	public void setmAiDetType(int mAiDetType) {
		this.mAiDetType = mAiDetType;
	}

	public int getmAiDetSensitivity() {
		return mAiDetSensitivity;
	}

	public void setmAiDetSensitivity(int mAiDetSensitivity) {
		this.mAiDetSensitivity = mAiDetSensitivity;
	}

	/**
	 * Returns the live list, not a copy, so changes made through it change this object, and it is
	 * null until set.
	 */
	public List<Long> getmAiDetRoi() {
		return mAiDetRoi;
	}

	public void setmAiDetRoi(List<Long> mAiDetRoi) {
		// The old list is emptied before being replaced, unless the list already held is passed in.
		if(this.mAiDetRoi != null && this.mAiDetRoi != mAiDetRoi)
			this.mAiDetRoi.clear();
		// The caller's list is stored by reference, so the caller's later edits show up here.
		// Clearing the old list also empties it for anyone who got it earlier from getmAiDetRoi.
		this.mAiDetRoi = mAiDetRoi;
	}

	private int mWeekBitmap;
	private int mSensitivity;
	private boolean mIsEnable;
	private int mDetectTimeSun;
	private int mDetectTimeMon;
	private int mDetectTimeTue;
	private int mDetectTimeWed;
	private int mDetectTimeThu;
	private int mDetectTimeFri;
	private int mDetectTimeSat;

	private int mLoiteringDetTime = -1;
	private int mArea = -1;
	private int mRecordDuration = -1;
	private int mPIRSettingVer = -1;

	private int mAiDetType = -1;
	private int mAiDetSensitivity = -1;
	private List<Long> mAiDetRoi;

	/**
	 * Being protected, it is callable only from this package or from subclasses.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Object.clone copies field by field, so without the next step the copy and the original
		// would share one list, and setmAiDetRoi on either would clear it for both.
		ECPIRInfoParam copy = (ECPIRInfoParam) super.clone();
		// A null list stays null in the copy.
		if(mAiDetRoi != null)
			copy.mAiDetRoi = new ArrayList<Long>(mAiDetRoi);
		return copy;
	}
}
