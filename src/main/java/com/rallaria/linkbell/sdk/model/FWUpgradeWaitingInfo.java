/*
 * Firmware upgrade wait state: uid starts empty, status 0, errCode 255, and newVerName stays null.
 */
package com.rallaria.linkbell.sdk.model;

public class FWUpgradeWaitingInfo {
    public String uid;
    public int status;
    public String newVerName;
    public int errCode;

    public FWUpgradeWaitingInfo(){
        uid = "";
        status = 0;
        errCode = 255;
    }
}
