package com.rallaria.linkbell.sdk;

import com.rallaria.linkbell.sdk.model.FWUpgradeWaitingInfo;

/**
 * Process-wide flags and values shared by the screens, and the app name and push argument for
 * push subscriptions.
 */
public class AppConstants {

    /**
     * When true, a device is used on the LAN only: push subscribing is skipped.
     */
    public static boolean isLanTestMode = false;

    /**
     * Set while an A6 solar-panel camera is being added for the first time.
     */
    public static boolean isA6SolarPanelFirstSetup = false;

    /**
     * Prefix of a device's own hotspot name, which is PREFIX + "_" + serial.
     */
    public static String DEVICE_NAME_PREFIX = "LinkBell";

    /**
     * The firmware upgrade being waited for. The waiting screen writes the uid and reads status
     * (1 = result arrived) and errCode, which the push handling fills in.
     */
    public static FWUpgradeWaitingInfo fwUpgradeWaitingInfo = new FWUpgradeWaitingInfo();

    /**
     * App name under which the push server keeps the subscription. "LBCS-" devices subscribe
     * through DPS under "WeHome" (see AddDeviceStep3_2Activity), so they get that name here too,
     * which lets unSubscribe and checkSubscribe match. Others get the OEM vendor name, or
     * "BestHome" when no vendor is set.
     */
    public static String getAppName(String uid) {
        if (uid != null && uid.startsWith("LBCS")) {
            return "WeHome";
        }
        if (LinkBellSdkConfig.OEM_VENDOR == null || LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NONE)) {
            return LinkBellSdkConfig.VENDOR_BESTHOME;
        }
        return LinkBellSdkConfig.OEM_VENDOR;
    }

    /**
     * Push argument of a device: its uid, where a 19-character uid ending in "XY" is cut to its
     * first 17 characters, as FCMDiagnosisActivity does. Passing the full or the cut uid gives the
     * same result.
     */
    public static String getPushArg(String uid) {
        if (uid != null && uid.length() == 19 && uid.endsWith("XY")) {
            return uid.substring(0, 17);
        }
        return uid;
    }
}
