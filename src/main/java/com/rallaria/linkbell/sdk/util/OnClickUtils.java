package com.rallaria.linkbell.sdk.util;

import android.os.SystemClock;

/**
 * Debounce for buttons that start a device operation, so a double tap does not start it twice.
 */
public class OnClickUtils {

    private static final long MIN_CLICK_INTERVAL_MS = 150;

    private static long sLastClickTime = 0;

    /**
     * Returns true when the click may proceed, false for a repeat within 150 ms of the last
     * allowed click. One window is shared by all callers; a rejected click does not extend it.
     * The window stays shorter than a tap animation, since the add-device send button checks
     * again when its animation ends.
     */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (sLastClickTime != 0 && now - sLastClickTime < MIN_CLICK_INTERVAL_MS) {
            return false;
        }
        sLastClickTime = now;
        return true;
    }
}
