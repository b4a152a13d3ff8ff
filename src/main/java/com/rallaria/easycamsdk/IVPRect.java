package com.rallaria.easycamsdk;

/**
 * A motion or detection box reported by the device with a video frame, drawn over the picture.
 */
public class IVPRect {
    public int x;
    public int y;
    public int width;
    public int height;

    public IVPRect() {
    }
}
