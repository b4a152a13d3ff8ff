package com.rallaria.easycamsdk;

/**
 * Request and result of the "which days of a month have recordings" command (768 / 0x1020). The
 * bitmap has bit (day - 1) set for every day with recordings; 0 means none, -1 no SD card.
 */
public class ECRecordBitmapParam {
    private int mYear = -1;
    private int mMonth = -1;
    private String mMac;
    private int mBitmap = 0;

    public ECRecordBitmapParam() {
    }

    public int getYear() {
        return mYear;
    }

    public void setYear(int year) {
        mYear = year;
    }

    /**
     * @return the month, 1 to 12
     */
    public int getMonth() {
        return mMonth;
    }

    public void setMonth(int month) {
        mMonth = month;
    }

    /**
     * @return the MAC of the station's paired device, or null for a stand-alone device
     */
    public String getMac() {
        return mMac;
    }

    public void setMac(String mac) {
        mMac = mac;
    }

    public int getBitmap() {
        return mBitmap;
    }

    public void setBitmap(int bitmap) {
        mBitmap = bitmap;
    }
}
