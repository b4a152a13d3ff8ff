/*
 * Settings list row with an id, a row type, an icon, a label, value text and a tip flag, plus
 * constants for both the id and the type.
 */
package com.rallaria.linkbell.sdk.model;

import android.graphics.drawable.Drawable;

public class SettingItemInfo {
    /**
     * Row type: 0 opens a sub menu and 1 acts as a button.
     */
    public static final int DOORBELL_SETTING_ITEM_TYPE_SUB_MENU = 0;
    public static final int DOORBELL_SETTING_ITEM_TYPE_BUTTON = 1;

    /**
     * The ids are declared out of order but together cover 0 to 15 once each, including the
     * station SD format id at 15, so a switch on id sees no clashes.
     */
    public static final int DOORBELL_SETTING_ID_DEV_INFO = 0;
    public static final int DOORBELL_SETTING_ID_TIME_SETTING = 2;
    public static final int DOORBELL_SETTTING_ID_BAT_TYPE = 1;
    public static final int DOORBELL_SETTING_ID_LIGHT_SETTING = 8;
    public static final int DOORBELL_SETTING_ID_CHANGE_PASSWORD = 3;
    public static final int DOORBELL_SETTING_ID_MOTION_DETECTION = 4;
    public static final int DOORBELL_SETTING_ID_MIRROR_FLIP = 5;
    public static final int DOORBELL_SETTING_ID_PWR_FREQ = 6;
    public static final int DOORBELL_SETTING_ID_VOLUME_SETTING = 7;
    public static final int DOORBELL_SETTING_ID_RESTORE_TO_FACTORY = 9;
    public static final int DOORBELL_SETTING_ID_PIR_DATA = 12;
    public static final int DOORBELL_SETTING_ID_AE_INFOS = 14;
    public static final int DOORBELL_SETTING_ID_REMOTE_DEBUG = 11;
    public static final int DOORBELL_SETTING_ID_SHARE_DEVICE = 10;
    public static final int DOORBELL_SETTING_ID_REMOVE_ALARM = 13;
    public static final int STATION_SETTING_FORMAT_SD = 15;

    public int id;
    public int type;
    public Drawable iconRes;
    public String settingName;
    public String value;
    public boolean showTip;
}
