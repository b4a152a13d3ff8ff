/*
 * Holds the serial number sent with the setup request and the device mac read from its response.
 * Both stay null until set.
 */
package com.rallaria.easycamsdk;

public class ESStartSetupDevParam {
    private String devMac;

    private String devSn;

    public String getDevMac() {
        return devMac;
    }

    public void setDevMac(String devMac) {
        this.devMac = devMac;
    }

    public String getDevSn() {
        return devSn;
    }

    public void setDevSn(String devSn) {
        this.devSn = devSn;
    }
}
