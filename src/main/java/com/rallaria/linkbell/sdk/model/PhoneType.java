/*
 * Int codes 1 to 5 for phone makers; no constant uses 0, the default int value.
 */
package com.rallaria.linkbell.sdk.model;

public class PhoneType {
    public static final int PHONE_SAMSUNG = 1;
    public static final int PHONE_HUAWEI  = 2;
    public static final int PHONE_XIAOMI   = 3;
    public static final int PHONE_OPPO = 4;
    public static final int PHONE_VIVO = 5;
}
