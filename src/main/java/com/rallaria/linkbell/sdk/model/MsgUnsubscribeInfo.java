/*
 * Holds the uid and both tokens that describe one message unsubscription.
 */
package com.rallaria.linkbell.sdk.model;

public class MsgUnsubscribeInfo {
    public String uid;
    public String msgToken;
    public int notificationToken;
}
