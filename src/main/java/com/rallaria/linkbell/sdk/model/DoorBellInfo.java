/*
 * Plain record of a doorbell's identity, credentials, tokens, type code and firmware version
 * number.
 */
package com.rallaria.linkbell.sdk.model;

public class DoorBellInfo {
    public String name;
    public String uid;
    public String userName;
    public String password;
    public String msgToken;
    public String lockId;
    public int devType;
    public int mFWVerCode;  //固件版本编号
}
