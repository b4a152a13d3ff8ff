package com.rallaria.easycamsdk;

/**
 * Request of the station command that names a paired device (0x1004). The name is sent only when
 * both the MAC and the name are set.
 */
public class ESsetPairedDevNameParam {
    private String mDevMac;
    private String mDevName;
    private int mDevType;

    public ESsetPairedDevNameParam() {
    }

    public String getDevMac() {
        return mDevMac;
    }

    public void setDevMac(String devMac) {
        mDevMac = devMac;
    }

    public String getDevName() {
        return mDevName;
    }

    public void setDevName(String devName) {
        mDevName = devName;
    }

    public int getDevType() {
        return mDevType;
    }

    public void setDevType(int devType) {
        mDevType = devType;
    }
}
