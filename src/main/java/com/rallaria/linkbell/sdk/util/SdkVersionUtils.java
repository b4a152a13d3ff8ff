package com.rallaria.linkbell.sdk.util;

import android.os.Build;

/**
 * Android version checks. From Android Q (API 29) on, scoped storage applies: the app writes its
 * media to its own external directory and publishes copies through MediaStore.
 */
public class SdkVersionUtils {

    /**
     * True on Android Q (API 29) and later.
     */
    public static boolean checkedAndroid_Q() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
