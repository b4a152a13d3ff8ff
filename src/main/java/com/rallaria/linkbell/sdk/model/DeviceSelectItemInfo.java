/*
 * Plain entry for a device choice list; isNewDevice starts false.
 */
package com.rallaria.linkbell.sdk.model;

import android.graphics.drawable.Drawable;

public class DeviceSelectItemInfo {
    public Drawable img;
    public String name;
    public String subTitle;
    public int devType;
    public boolean isNewDevice = false;
}
