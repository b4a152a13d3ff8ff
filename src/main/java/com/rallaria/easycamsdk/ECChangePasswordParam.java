/*
 * Carries the passwords to send and, after a reply, the device's change result and event channel.
 * Both result fields start at -1 and stay there until a reply sets them; eventChannel stays -1
 * when the reply lacks that key.
 */
package com.rallaria.easycamsdk;

public class ECChangePasswordParam {
    private String mOldPassword;
    private String mNewPassword;
    private int mEventChannel = -1;
    private int mChangeResult = -1;

    public String getOldPassword() {
        return mOldPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.mOldPassword = oldPassword;
    }

    public String getNewPassword() {
        return mNewPassword;
    }

    public void setNewPassword(String newPassword) {
        this.mNewPassword = newPassword;
    }

    public int getEventChannel() {
        return mEventChannel;
    }

    public void setEventChannel(int eventChannel) {
        this.mEventChannel = eventChannel;
    }

    public int getChangeResult() {
        return mChangeResult;
    }

    public void setChangeResult(int changePswRet) {
        this.mChangeResult = changePswRet;
    }
}
