/*
 * Wi-Fi network entry: an SSID string and an int value, each behind a plain getter and setter with
 * no checks.
 */
package com.rallaria.linkbell.sdk.model;

public class MyWifiInfo {
    private String wifiSSID;
    private int wifiValue;

    public String getWifiSSID() {
        return wifiSSID;
    }

    public void setWifiSSID(String wifiSSID) {
        this.wifiSSID = wifiSSID;
    }

    public int getWifiValue() {
        return wifiValue;
    }

    public void setWifiValue(int wifiValue) {
        this.wifiValue = wifiValue;
    }
}
