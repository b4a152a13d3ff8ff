package com.rallaria.linkbell.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Wi-Fi helpers for the add-device flows.
 */
public class WifiUtils {

    /**
     * WifiInfo.getSSID() returns a UTF-8 name in double quotes; this strips one pair of
     * surrounding quotes, e.g. "\"Home\"" gives "Home". Other text is returned unchanged, null
     * as null.
     */
    public static String replaceSSID(String ssid) {
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * True when the phone is connected to a Wi-Fi network, whether or not it reaches the
     * internet.
     */
    public static boolean isWifiConnect(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // All networks, not only the default one: a Wi-Fi without internet access (a device
            // hotspot, a router not yet online) may sit behind mobile data as default.
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return true;
                }
            }
            return false;
        }
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }
}
