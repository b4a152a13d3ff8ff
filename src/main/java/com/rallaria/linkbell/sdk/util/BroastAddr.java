package com.rallaria.linkbell.sdk.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * LAN broadcast address of the current Wi-Fi, used to find devices on the local network.
 */
public class BroastAddr {

    /**
     * Fallback when there is no DHCP information: the broadcast address of the default Android
     * hotspot subnet 192.168.43.0/24.
     */
    private static final String DEFAULT_BROADCAST_ADDR = "192.168.43.255";

    /**
     * Returns (ip & mask) | ~mask from the Wi-Fi DHCP information as dotted text, e.g. IP
     * 192.168.1.23 with mask 255.255.255.0 gives "192.168.1.255". Without DHCP information, or
     * when the result is all ones (mask 0), it returns "192.168.43.255".
     */
    public static String getAddr(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager != null ? wifiManager.getDhcpInfo() : null;
        if (dhcp == null) {
            return DEFAULT_BROADCAST_ADDR;
        }
        Log.d("LinkBell", "IPAddr:" + intToIp(dhcp.ipAddress));
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        if (broadcast == 0xffffffff) {
            return DEFAULT_BROADCAST_ADDR;
        }
        return intToIp(broadcast);
    }

    /**
     * DhcpInfo holds addresses with the first octet in the lowest byte.
     */
    private static String intToIp(int address) {
        return (address & 0xFF)
                + "." + ((address >> 8) & 0xFF)
                + "." + ((address >> 16) & 0xFF)
                + "." + ((address >> 24) & 0xFF);
    }
}
