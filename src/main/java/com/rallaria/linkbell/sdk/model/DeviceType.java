/*
 * Integer device type codes in two groups: a small decimal series, and a hexadecimal station
 * series that starts at 0x300 and has start and end markers.
 */
package com.rallaria.linkbell.sdk.model;

public class DeviceType {
    public static final int DEVICE_TYPE_CAMERA_A6 = 0;
    public static final int DEVICE_TYPE_DOORBELL_M8 = 1;
    public static final int DEVICE_TYPE_DOORBELL_M6 = 2; //定义M6
    public static final int DEVICE_TYPE_YLT_PHOTO_FRAME = 3;
    public static final int DEVICE_TYPE_YLT_WALL_CLOCK = 4;
    public static final int DEVICE_TYPE_YLT_DIGITAL_CLOCK = 5;
    public static final int DEVICE_TYPE_YLT_BATTERY_CAM = 6;
    public static final int DEVICE_TYPE_YLT_OTHER_CAM = 7;
    public static final int DEVICE_TYPE_NVDP_DOORBELL = 8;
    public static final int DEVICE_TYPE_NVDP_CAM1 = 9;
    public static final int DEVICE_TYPE_NVDP_CAM2 = 10;
    public static final int DEVICE_TYPE_CAMERA_A6_SOLAR = 11;
    public static final int DEVICE_TYPE_CAMERA_A6_BUILT_IN_BAT = 12;
    public static final int DEVICE_TYPE_YLT_DECOY_CAMERA = 13;
    public static final int DEVICE_TYPE_STATION_S1 = 14;
    public static final int DEVICE_TYPE_YLT_SMOKE_DETECTOR_CAM = 15;
    public static final int DEVICE_TYPE_C1 = 16;
    public static final int DEVICE_TYPE_C2 = 17;
    public static final int DEVICE_TYPE_C3 = 18;
    /**
     * The decimal series skips 19, jumping from 18 to 20.
     */
    public static final int DEVICE_TYPE_BEST_HOME_CAMERA = 20;
    public static final int DEVICE_TYPE_BEST_HOME_DOORBELL = 21;
    public static final int DEVICE_TYPE_BEST_HOME_CAMERA_BUILT_IN_BAT = 22;
    /**
     * Decimal 300 is not the same value as 0x300 (768), so this code lies outside the station
     * range below.
     */
    public static final int DEVICE_TYPE_V_THREE= 300;

    /**
     * The start and end markers equal the first and last station codes, so a range test must
     * include both ends, 0x300 to 0x305.
     */
    public static final int ES_STATION_START_DEVICE_TYPE = 0x300;
    public static final int ES_STATION_DOORBELL_M8 = 0x300;
    public static final int ES_STATION_DOORBELL_M6 = 0x301;
    /**
     * 0x303 is listed before 0x302, but the series still runs from 0x300 to 0x305 without gaps.
     */
    public static final int ES_STATION_CAMERA_A6_SOLAR = 0x303;
    public static final int ES_STATION_CAMERA_A6_AA = 0x302;
    public static final int ES_STATION_CAMERA_A6_BUILT_IN_BAT = 0x304;
    public static final int ES_STATION_CAMERA_C3 = 0x305;
    public static final int ES_STATION_END_DEVICE_TYPE = 0x305;
}
