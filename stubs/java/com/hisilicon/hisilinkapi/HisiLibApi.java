/*
 * STAND-IN for the unserved HiSilicon "HiSiLink" Wi-Fi setup library
 * (com.hisilicon.hisilinkapi.HisiLibApi), whose native code sends the home network's name and
 * password to a new device in Wi-Fi multicast packets. This stand-in keeps the same start/stop
 * life cycle but opens no socket and sends nothing on any network.
 */
package com.hisilicon.hisilinkapi;

import android.util.Log;

/**
 * Multicast Wi-Fi setup, as static calls. {@link #setNetworkInfo} stores what is to be sent and
 * makes a new round ready. {@link #startMulticast()} then "sends" on the calling thread until
 * {@link #stopMulticast()} ends the round, so the caller runs it on a worker thread and joins that
 * thread after stopping. A stop that comes before the start ends the round too, and the late
 * start returns at once, so a join never waits for nothing. Results: 0 for success, -1 when there
 * is nothing to start or stop.
 */
public class HisiLibApi {

    private static final String TAG = "HisiLibApi";

    private static final int STATE_IDLE = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_SENDING = 2;
    private static final int STATE_STOPPED = 3;

    private static final Object sLock = new Object();
    private static int sState = STATE_IDLE;

    private static String sSsid;
    private static String sAddInfo;
    private static int sLocalIp;
    private static int sPort;

    /**
     * Stores the network to announce and makes a round ready. The app passes -1, 1131, 0, its own
     * IPv4 address (as WifiInfo gives it), the SSID, a JSON text with the Wi-Fi and device
     * passwords, and "". Refused (-1) while a round is being sent or without an SSID.
     */
    public static int setNetworkInfo(int securityType, int port, int protocol, int localIp,
                                     String ssid, String addInfo, String deviceName) {
        synchronized (sLock) {
            if (sState == STATE_SENDING) {
                Log.e(TAG, "setNetworkInfo while sending");
                return -1;
            }
            if (ssid == null) {
                return -1;
            }
            sSsid = ssid;
            sAddInfo = addInfo == null ? "" : addInfo;
            sLocalIp = localIp;
            sPort = port;
            sState = STATE_READY;
            return 0;
        }
    }

    /**
     * Runs the ready round until {@link #stopMulticast()}; returns -1 at once if no round is
     * ready (never set, or already stopped). Sends nothing.
     */
    public static int startMulticast() {
        synchronized (sLock) {
            if (sState != STATE_READY) {
                return -1;
            }
            sState = STATE_SENDING;
            Log.d(TAG, "multicast started (nothing sent) for ssid " + sSsid + " from "
                    + ipText(sLocalIp) + ", port " + sPort + ", " + sAddInfo.length() + " bytes of extra info");
            while (sState == STATE_SENDING) {
                try {
                    sLock.wait();
                } catch (InterruptedException e) {
                    // An interrupted sender ends the round as a stop would.
                    sState = STATE_STOPPED;
                    Thread.currentThread().interrupt();
                }
            }
            Log.d(TAG, "multicast stopped");
            return 0;
        }
    }

    /**
     * Ends the ready or running round and wakes the thread inside {@link #startMulticast()}.
     */
    public static int stopMulticast() {
        synchronized (sLock) {
            if (sState != STATE_READY && sState != STATE_SENDING) {
                return -1;
            }
            sState = STATE_STOPPED;
            sLock.notifyAll();
            return 0;
        }
    }

    private static String ipText(int ip) {
        // WifiInfo keeps the first octet in the low byte.
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >>> 24) & 0xFF);
    }
}
