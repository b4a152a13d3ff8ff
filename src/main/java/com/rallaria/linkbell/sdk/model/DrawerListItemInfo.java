/*
 * Drawer menu entry set in its constructor; menu ids run from 0 to 4.
 */
package com.rallaria.linkbell.sdk.model;

import android.graphics.drawable.Drawable;

public class DrawerListItemInfo {
    public static final int DRAWER_MENU_ID_MESSAGE = 0;
    public static final int DRAWER_MENU_ID_MEDIA = 1;
    public static final int DRAWER_MENU_ID_SETTINGS = 2;
    public static final int DRAWER_MENU_ID_FAQ = 3;
    public static final int DRAWER_MENU_ID_ABOUT = 4;
    /**
     * Stored as long, so the int menu ids above widen on assignment and compare by value.
     */
    public long menuId;
    public Drawable icon;
    public String name;

    public DrawerListItemInfo(long menuId, Drawable icon, String name) {
        this.menuId = menuId;
        this.icon = icon;
        this.name = name;
    }
}
