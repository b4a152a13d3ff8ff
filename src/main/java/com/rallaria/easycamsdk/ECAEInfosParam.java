/*
 * Holds the auto-exposure values filled from a device reply. Getters are public, while the int
 * setters are package-private, so only package code such as the get command writes them.
 */
package com.rallaria.easycamsdk;

public class ECAEInfosParam {
    /**
     * These are instance constants, not static, so they are read through an object, while the
     * sensor type itself is stored as a String.
     */
    public final int SENSOR_TYPE_OV9732 = 0;
    public final int SENSOR_TYPE_F23 = 1;
    private String mSensorType;
    private int mLum;
    private int mExpTime;
    private int mExpVal;
    private int mStableTime;
    private String mRegs;

    public String getSensorType() {
        return mSensorType;
    }

    public void setSensorType(String sensorType) {
        mSensorType = sensorType;
    }

    public int getLum() {
        return mLum;
    }

    void setLum(int lum) {
        mLum = lum;
    }

    public int getExpTime() {
        return mExpTime;
    }

    void setExpTime(int expTime) {
        mExpTime = expTime;
    }

    public int getExpVal() {
        return mExpVal;
    }

    void setExpVal(int expVal) {
        mExpVal = expVal;
    }

    public int getStableTime() {
        return mStableTime;
    }

    void setStableTime(int stableTime) {
        mStableTime = stableTime;
    }

    public String getRegs() {
        return mRegs;
    }

    public void setRegs(String regs) {
        mRegs = regs;
    }
}
