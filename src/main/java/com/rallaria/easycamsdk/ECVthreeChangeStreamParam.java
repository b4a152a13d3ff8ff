/*
 * Holds a stream type for a stream change, meant to be STREAM_HD (0) or STREAM_SMOOTH (1); the
 * setter accepts any int.
 */
package com.rallaria.easycamsdk;

public class ECVthreeChangeStreamParam {

    public static final int STREAM_HD = 0;
    public static final int STREAM_SMOOTH = 1;
    private int mStreamType;

    public int getmStreamType() {
        return mStreamType;
    }

    public void setmStreamType(int mStreamType) {
        this.mStreamType = mStreamType;
    }
}
