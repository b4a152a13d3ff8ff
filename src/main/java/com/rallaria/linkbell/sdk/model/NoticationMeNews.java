/*
 * Notification record pairing a device uid with a message time held as a long, named in
 * milliseconds; it has accessors only.
 */
package com.rallaria.linkbell.sdk.model;

public class NoticationMeNews {
    private String uid;
    private long msgTimeMS;

    public long getMsgTimeMS() {
        return msgTimeMS;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setMsgTimeMS(long msgTimeMS) {
        this.msgTimeMS = msgTimeMS;
    }
}
