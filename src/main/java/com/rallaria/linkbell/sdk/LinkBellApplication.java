package com.rallaria.linkbell.sdk;

import android.app.Application;

/**
 * Base application of the SDK. The flags tell the push handling whether the user is already in a
 * live view or a call, so that a new ring does not interrupt it.
 */
public class LinkBellApplication extends Application {

    public static boolean isInVideoPage = false;

    public static boolean isInCallPage = false;

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
