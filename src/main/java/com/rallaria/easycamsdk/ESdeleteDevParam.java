/*
 * Holds the device MAC and a uid for a delete-device request; getDevMac returns an empty string
 * rather than null when unset.
 */
package com.rallaria.easycamsdk;

public class ESdeleteDevParam {
    private String devMac;

    public String getmUid() {
        return mUid;
    }

    public void setmUid(String mUid) {
        this.mUid = mUid;
    }

    private String mUid;

    public ESdeleteDevParam() {
    }

    public String getDevMac() {
        return devMac == null ? "" : devMac;
    }

    public void setDevMac(String devMac) {
        this.devMac = devMac;
    }
}
