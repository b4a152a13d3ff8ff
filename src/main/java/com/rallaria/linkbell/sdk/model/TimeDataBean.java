/*
 * Holds six time strings, numbered one to six, in named slots rather than an array, so code
 * reaches each one through its own getter and setter.
 */
package com.rallaria.linkbell.sdk.model;

public class TimeDataBean {
    /**
     * The six slots are independent: no format is parsed or checked, none is required, and each
     * reads null until set, so callers decide what an empty slot means.
     */
    private String mTimeOne;
    private String mTimeTwo;

    private String mTimeThree;
    private String mTimeFour;

    private String mTimeFive;

    private String mTimeSix;

    public String getmTimeOne() {
        return mTimeOne;
    }

    public void setmTimeOne(String mTimeOne) {
        this.mTimeOne = mTimeOne;
    }

    public String getmTimeTwo() {
        return mTimeTwo;
    }

    public void setmTimeTwo(String mTimeTwo) {
        this.mTimeTwo = mTimeTwo;
    }

    public String getmTimeThree() {
        return mTimeThree;
    }

    public void setmTimeThree(String mTimeThree) {
        this.mTimeThree = mTimeThree;
    }

    public String getmTimeFour() {
        return mTimeFour;
    }

    public void setmTimeFour(String mTimeFour) {
        this.mTimeFour = mTimeFour;
    }

    public String getmTimeFive() {
        return mTimeFive;
    }

    public void setmTimeFive(String mTimeFive) {
        this.mTimeFive = mTimeFive;
    }

    public String getmTimeSix() {
        return mTimeSix;
    }

    public void setmTimeSix(String mTimeSix) {
        this.mTimeSix = mTimeSix;
    }
}
