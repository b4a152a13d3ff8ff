package com.rallaria.linkbell.sdk;

import android.content.Context;

/**
 * Entry point of the SDK: keeps the key for the device SDK and the screen that every add-device
 * flow returns to.
 */
public class LinkBellSdk {

    private static LinkBellSdk mInstance;

    private String mDecryptKey;

    private Class mDevAddCompleteActivityCls;

    public static synchronized LinkBellSdk getInstance() {
        if (mInstance == null) {
            mInstance = new LinkBellSdk();
        }
        return mInstance;
    }

    /**
     * Called once per process from the application. The key is kept as given for the device SDK.
     */
    public void init(String decryptKey, Context context, Class mainActivityCls) {
        mDecryptKey = decryptKey;
        mDevAddCompleteActivityCls = mainActivityCls;
    }

    public Class getDevAddCompleteActivityCls() {
        return mDevAddCompleteActivityCls;
    }
}
