/*
 * Provisions a device's Wi-Fi settings from an Android phone in two modes. In the first,
 * startSmartConfig passes the SSID and a JSON of both passwords to HisiLibApi multicast on its own
 * thread, and at the same time packs SSID, Wi-Fi password and device password into numbered text
 * segments that a send thread plays over and over as sound through one of two players. Play-end
 * callbacks advance the shared step fields, which the send thread polls to choose the next
 * segment. In the second, startAPConfig broadcasts the credentials as UDP JSON. One lazily created
 * instance holds all thread and player state, and each start is paired with a stop that clears its
 * thread field.
 */
package com.rallaria.wificonfig;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Base64;
import android.util.Log;

import com.hisilicon.hisilinkapi.HisiLibApi;
import com.libra.sinvoice.SinVoicePlayer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import voice.encoder.DataEncoder;
import voice.encoder.VoicePlayer;
import voice.encoder.VoicePlayerListener;

/**
 * Wifi配置接口
 */

public final class LinkWiFiConfigApi {

    private static final String TAG = "EC_SDK";

    // 静态对象
    private static LinkWiFiConfigApi mInstance;

    /**
     * Wifi配置状态情况
     */
    public interface PlayListener {
        /**
         * 声波播放开始。
         */
        void onSinVoicePlayStart();

        /**
         * 声波播放结束一轮。
         */
        void onSinVoicePlayEnd();
    }

    static {
        // A missing native library is only logged, so the class still loads.
        try {
            System.loadLibrary("sinvoice");
            System.loadLibrary("voiceRecog");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Load libsinvoice.so/libvoiceReco.so fail:" + e.getMessage());
        }
    }


    /**
     * 速配发送线程，一直播放字符串
     */
    private Thread mSinvoiceSendThread;
    /**
     * 速配线程，多播模式
     */
    private Thread mSmartConfigThread;
    /**
     * ap发送线程，udp发送
     */
    private Thread mAPConfigThread;

    /**
     * 控制线程退出
     */
    private volatile boolean mSinVoiceSendThreadRun;
    /**
     * Cleared by stopAPConfig; the broadcast loop checks it about every 100 ms.
     */
    private volatile boolean mAPConfigThreadRun;

    /**
     * 声波单条消息的最大字符数
     */
    private final int SINVOICE_MAX_TOKEN_COUNT = 36;
    /**
     * 当前播放步骤，-1表示正在播放
     */
    private int mSinVoiceStep = 0;
    /**
     * Index of the segment being played; mSinVoiceStep is copied from it when a play ends, and -1
     * in mSinVoiceStep means the send thread must wait.
     */
    private int mLastSinVoiceStep = 0;
    /**
     * 声波播放字符串
     */
    private ArrayList<StringBuilder> wifiSyncMsgList = new ArrayList<StringBuilder>();

    /**
     * 播放器
     */
    private SinVoicePlayer mSinVoicePlayer;
    /**
     * Only assigned in the 19-character / "YANTECH" branch, so it stays null until that branch has
     * run once.
     */
    private VoicePlayer mVoicePlayer;

    /**
     * wifi配置监听器
     */
    private PlayListener mListener;

    /**
     * 获取实例
     */
    public static LinkWiFiConfigApi getInstance() {
        // Created on first call and then reused, so the list, steps and thread fields carry over
        // between configuration runs.
        if (mInstance == null) {
            mInstance = new LinkWiFiConfigApi();
        }
        return mInstance;
    }

    /**
     * Taken by both stop methods so their stop-and-join sequences do not interleave; the start
     * methods do not take it.
     */
    private final Object mHisiMulticastSyncObj = new Object();

    /**
     * 构造函数，初始化播放器
     */
    private LinkWiFiConfigApi() {
        mSinVoicePlayer = new SinVoicePlayer(32000, 3);
    }

    /**
     * 第一种模式：开启声波，构造播放字符串，创建声波发送线程，执行发送线程
     *
     * @param context         context
     * @param sn              设备id
     * @param ssid            wifi名称
     * @param szWifiPwd       wifi密码
     * @param szDevicePwd     设备密码
     * @param bDelayBcastPack 是否延迟多播包
     * @return 成功返回0，已在运行返回-1。
     */
    public int startSmartConfig(final Context context, final String sn,
                                final String ssid, final String szWifiPwd, final String szDevicePwd,
                                boolean bDelayBcastPack) {

        // The multicast thread field is cleared only by stopHisiMulticast or stopSmartConfig, so a
        // second start without a stop returns -1.
        if (null != mSmartConfigThread) {
            return -1;
        }

        // 启动密码多播。
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // Stays 0 when no WifiManager is available.
        int localIP = 0;
        if (null != wifiManager) {
            localIP = wifiManager.getConnectionInfo().getIpAddress();
            Log.d("LinkBell", "Start smart config, localIP:" + localIP);
        }
        String addInfo = "";
        // If a put fails the error is only logged and addInfo is built from whatever keys were
        // added.
        JSONObject infoJsonObject = new JSONObject();
        try {
            infoJsonObject.put("wifi_pwd", szWifiPwd);
            infoJsonObject.put("dev_pwd", szDevicePwd);
        } catch (JSONException e1) {
            Log.e("LinkBell", "Create json fail:" + e1.getMessage());
        }
        addInfo = infoJsonObject.toString();
        Log.d("LinkBell", "Smart config, ssid:" + ssid);

        HisiLibApi.setNetworkInfo(
                -1, 1131, 0, localIP, ssid, addInfo, "");
        mSmartConfigThread = new Thread() {
            public void run() {
                try {
                    Log.d("LinkBell", "Start multi cast");
                    HisiLibApi.startMulticast();
                } catch (Exception e) {
                    Log.e("LinkBell", "startMulticast exception:"
                            + e.getMessage());
                }
            }

        };
        // With delay requested the thread is created but not started; the field is still set, so
        // later starts return -1 until a stop clears it.
        if (!bDelayBcastPack) {
            mSmartConfigThread.start();
        }

        // Serial numbers of exactly 19 characters, or starting with "YANTECH", use VoicePlayer
        // with the plain SSID and 19-character segments; all others use SinVoicePlayer with a
        // Base64 SSID and 35-character segments.
        if ((sn.length() == 19) || (sn.startsWith("YANTECH"))) {
            mVoicePlayer = new VoicePlayer(44100);
            int[] freqs = new int[19];
            for (int i = 0; i < freqs.length; i++) {
                // Gives 4500, 4800, ... up to 4500 + 18 * 300 = 9900 Hz.
                freqs[i] = i * 300 + 4500;
            }
            mVoicePlayer.setFreqs(freqs);
            mVoicePlayer.setListener(new VoicePlayerListener() {
                public void onPlayStart(VoicePlayer player) {
                    if (mListener != null) {
                        mListener.onSinVoicePlayStart();
                    }
                }

                public void onPlayEnd(VoicePlayer player) {
                    // Moves to the next segment and wraps to 0 after the last; e.g. with 3
                    // segments, the end of segment 2 wraps to 0, and only then is
                    // onSinVoicePlayEnd reported, once per full round.
                    mLastSinVoiceStep = mLastSinVoiceStep + 1;
                    if (mLastSinVoiceStep >= wifiSyncMsgList.size()) {
                        mLastSinVoiceStep = 0;
                    }
                    if (mListener != null) {
                        if (mLastSinVoiceStep == 0) {
                            mListener.onSinVoicePlayEnd();
                        }
                    }
                    // Writing a value other than -1 releases the send thread from its wait loop.
                    mSinVoiceStep = mLastSinVoiceStep;
                }
            });

            // Maps 0 to 93 to one character each (94 entries); lengths and segment numbers are
            // sent as a single character from this table, so each must be below 94 or the lookup
            // throws.
            char[] chars = new char[]{
                    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                    'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
                    'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
                    'u', 'v', 'w', 'x', 'y', 'z', 'A', 'B', 'C', 'D',
                    'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N',
                    'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
                    'Y', 'Z', '@', '_', '~', '!', '#', '$', '%', '^',
                    '&', '*', ',', ':', ';', '.', '/', '\\', '[', ']',
                    '{', '}', '<', '>', '|', '`', '+', '-', '=', '\"',
                    '(', ')', '?', '\''
            };
            // 字符串拼接 第一个字符串 accessCode+ssid长度+pwd长度+devPwd长度+ssid+pwd+devPwd
            StringBuilder wifiSyncStr = new StringBuilder();
            // Placeholder; after splitting it lands at position 1 of the first segment and is
            // overwritten with the segment count.
            wifiSyncStr.append(chars[0]);
            // An SSID, Wi-Fi password or device password longer than 93 characters indexes past
            // the table and throws ArrayIndexOutOfBoundsException.
            wifiSyncStr.append(chars[ssid.length()]);
            wifiSyncStr.append(chars[szWifiPwd.length()]);
            wifiSyncStr.append(chars[szDevicePwd.length()]);
            wifiSyncStr.append(ssid);
            wifiSyncStr.append(szWifiPwd);
            wifiSyncStr.append(szDevicePwd);

            // The list is shared by the instance, so segments from an earlier run must be dropped
            // first.
            wifiSyncMsgList.clear();
            int tempLength = wifiSyncStr.length();
            int i = 0;
            int index = 0;
            // 按每段19个字符拆分，每段前加序号字符
            do {
                // Example: a 45-character payload gives segments of 19, 19 and 7 with prefixes
                // '0', '1', '2', leaving index at 3; a payload of exactly 38 gives two full
                // segments because the second pass takes the else branch with 19 left.
                if (tempLength > 19) {
                    wifiSyncMsgList.add(new StringBuilder(chars[index] + wifiSyncStr.substring(i, i + 19)));
                    i += 19;
                    tempLength -= 19;
                } else {
                    wifiSyncMsgList.add(new StringBuilder(chars[index] + wifiSyncStr.substring(i)));
                    tempLength -= wifiSyncStr.length() - i;
                }
                index++;

            } while (tempLength > 0);
            // Replaces the placeholder with the total segment count, e.g. chars[3] = '3' for three
            // segments.
            wifiSyncMsgList.get(0).setCharAt(1, chars[index]);

            // Both reset so the send thread begins with segment 0 on its first pass.
            mSinVoiceStep = 0;
            mLastSinVoiceStep = 0;

            mSinVoiceSendThreadRun = true;
            mSinvoiceSendThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (mSinVoiceSendThreadRun) {
                        // -1 means a segment is in flight; the thread polls every 10 ms until the
                        // play-end callback stores the next step.
                        if (-1 == mSinVoiceStep) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Stops any current output before encoding and playing the segment
                            // selected by mLastSinVoiceStep.
                            mVoicePlayer.stop();
                            mVoicePlayer.play(DataEncoder.encodeString(wifiSyncMsgList.get(mLastSinVoiceStep).toString()), 1, 1000);

                            // Marks the segment as in flight so the loop waits for the play-end
                            // callback instead of replaying at once.
                            mSinVoiceStep = -1;
                        }
                    }
                }
            });
            mSinvoiceSendThread.start();
        } else {
            // The player is prepared with the context before its listener is set and the send
            // thread starts playing.
            mSinVoicePlayer.init(context);
            mSinVoicePlayer.setListener(new SinVoicePlayer.Listener() {
                public void onSinVoicePlayStart() {
                    if (mListener != null) {
                        mListener.onSinVoicePlayStart();
                    }
                }

                public void onSinVoicePlayEnd() {
                    // Same wrap-around stepping as the VoicePlayer branch, driving the same send
                    // loop.
                    mLastSinVoiceStep = mLastSinVoiceStep + 1;
                    if (mLastSinVoiceStep >= wifiSyncMsgList.size()) {
                        mLastSinVoiceStep = 0;
                    }
                    if (mListener != null) {
                        if (mLastSinVoiceStep == 0) {
                            mListener.onSinVoicePlayEnd();
                        }
                    }
                    mSinVoiceStep = mLastSinVoiceStep;
                }

                // Tokens reported by the player are ignored.
                public void onSinToken(int[] tokens) {

                }
            });

            char[] chars = new char[]{
                    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                    'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
                    'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
                    'u', 'v', 'w', 'x', 'y', 'z', 'A', 'B', 'C', 'D',
                    'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N',
                    'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
                    'Y', 'Z', '@', '_', '~', '!', '#', '$', '%', '^',
                    '&', '*', ',', ':', ';', '.', '/', '\\', '[', ']',
                    '{', '}', '<', '>', '|', '`', '+', '-', '=', '\"',
                    '(', ')', '?', '\''
            };

            // 字符串拼接 第一个字符串 accessCode+ssid长度+pwd长度+devPwd长度+ssid+pwd+devPwd（ssid为Base64编码）
            String encode2 = Base64.encodeToString(ssid.getBytes(), Base64.NO_WRAP);
            StringBuilder wifiSyncStr = new StringBuilder();
            wifiSyncStr.append(chars[0]);
            // The length sent is that of the Base64 text, not of the raw SSID; a 6-byte SSID
            // encodes to 8 characters, and NO_WRAP keeps line breaks out of the count.
            wifiSyncStr.append(chars[encode2.length()]);
            wifiSyncStr.append(chars[szWifiPwd.length()]);
            wifiSyncStr.append(chars[szDevicePwd.length()]);
            wifiSyncStr.append(encode2);
            wifiSyncStr.append(szWifiPwd);
            wifiSyncStr.append(szDevicePwd);

            wifiSyncMsgList.clear();
            int tempLength = wifiSyncStr.length();
            int i = 0;
            int index = 0;
            // 按每段35个字符拆分，每段前加序号字符
            do {
                // Each segment is then at most 36 characters with its prefix, the value of
                // SINVOICE_MAX_TOKEN_COUNT; e.g. 40 characters become 35 plus 5.
                if (tempLength > 35) {
                    wifiSyncMsgList.add(new StringBuilder(chars[index] + wifiSyncStr.substring(i, i + 35)));
                    i += 35;
                    tempLength -= 35;
                } else {
                    wifiSyncMsgList.add(new StringBuilder(chars[index] + wifiSyncStr.substring(i)));
                    tempLength -= wifiSyncStr.length() - i;
                }
                index++;

            } while (tempLength > 0);
            // Stores the segment count in the first segment, as in the other branch.
            wifiSyncMsgList.get(0).setCharAt(1, chars[index]);

            mSinVoiceStep = 0;
            mLastSinVoiceStep = 0;

            mSinVoiceSendThreadRun = true;
            mSinvoiceSendThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (mSinVoiceSendThreadRun) {
                        if (-1 == mSinVoiceStep) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            mSinVoicePlayer.stop();
                            // Same hand-off as the other branch: play the current segment, then
                            // mark it in flight.
                            mSinVoicePlayer.play(wifiSyncMsgList.get(mLastSinVoiceStep).toString(), false, 1000);
                            mSinVoiceStep = -1;
                        }
                    }
                }
            });
            mSinvoiceSendThread.start();
        }

        return 0;
    }

    /**
     * 停止多播发送
     */
    public void stopHisiMulticast() {

        // Stops only the multicast; the sound send thread keeps running.
        synchronized (mHisiMulticastSyncObj) {
            if (null != mSmartConfigThread) {
                // Multicast is stopped before the join, since the thread's only work is
                // startMulticast and the join waits for it to return; if the join is interrupted
                // the field stays set and later starts return -1.
                HisiLibApi.stopMulticast();
                try {
                    mSmartConfigThread.join();
                    mSmartConfigThread = null;
                } catch (InterruptedException e) {
                    Log.e(TAG, "Join smart config thread fail");
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * 第一种模式：停止声波播放和多播发送
     */
    public void stopSmartConfig() {

        synchronized (mHisiMulticastSyncObj) {
            if (null != mSinvoiceSendThread) {
                try {
                    // The run flag is cleared first so the send loop exits at its next check
                    // instead of starting another segment.
                    mSinVoiceSendThreadRun = false;
                    mSinVoicePlayer.stop();
                    mSinvoiceSendThread.join();
                    mSinvoiceSendThread = null;
                    Log.d("LinkBell", "Sound wave joined");
                } catch (InterruptedException e) {
                    Log.e(TAG, "Join sinvoice send thread fail");
                    e.printStackTrace();
                }
            }
            // Stopped after the send thread has joined, so no new play can begin once it is
            // stopped.
            if (null != mVoicePlayer) {
                mVoicePlayer.stop();
            }
            // Same multicast shutdown as stopHisiMulticast, done under the same lock.
            if (null != mSmartConfigThread) {
                HisiLibApi.stopMulticast();
                try {
                    mSmartConfigThread.join();
                    mSmartConfigThread = null;
                } catch (InterruptedException e) {
                    Log.e(TAG, "Join smart config thread fail");
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * 第二种模式：软AP配置模式，广播配置信息
     *
     * @param context      context
     * @param ssid         wifi名称
     * @param pwd          wifi密码
     * @param devicePwd    设备密码.
     * @param bcastAddress 广播地址
     */
    public void startAPConfig(final Context context, final String ssid,
                              final String pwd, final String devicePwd, final String bcastAddress) {
        // A call while a broadcast thread exists is ignored without notice.
        if (null != mAPConfigThread)
            return;

        mAPConfigThreadRun = true;
        mAPConfigThread = new Thread(new Runnable() {

            @Override
            public void run() {
                DatagramSocket socket = null;
                DatagramPacket packet = null;
                try {
                    socket = new DatagramSocket();
                    socket.setSoTimeout(3000);
                    // Broadcast permission is needed for the socket to send to a broadcast
                    // address.
                    socket.setBroadcast(true);
                } catch (SocketException e1) {
                    Log.e(TAG, "create udp socket fail");
                    e1.printStackTrace();
                    return;
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("wlan_ssid", ssid);
                    json.put("wifi_pwd", pwd);
                    json.put("dev_pwd", devicePwd);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Converted with the platform default charset.
                byte[] bytes = json.toString().getBytes();

                Inet4Address ipAddress = null;
                try {
                    ipAddress = (Inet4Address) Inet4Address.getByName(bcastAddress);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    socket.close();
                    return;
                }
                // Every send targets UDP port 20000 at the given broadcast address.
                packet = new DatagramPacket(bytes, bytes.length, ipAddress, 20000);

                // Iterations 1 to 99 send one packet each, about 10 seconds at 100 ms apiece;
                // iteration 100 disconnects the phone from its Wi-Fi once; later iterations only
                // sleep until the flag is cleared.
                int count = 0;
                while (mAPConfigThreadRun) {
                    count++;
                    if (count < 100) {
                        try {
                            socket.send(packet);
                            Log.d("LinkBell", "Send bcast packet");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else if (count == 100) {
                        WifiManager wifiManager = (WifiManager) context
                                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        wifiManager.disconnect();
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Reached only after the flag is cleared; the early returns above handle their own
                // exits.
                socket.close();
            }
        });
        mAPConfigThread.start();

    }

    /**
     * 第二种模式：停止广播配置信息
     */
    public void stopAPConfig() {
        if (null == mAPConfigThread)
            return;

        try {
            // Flag cleared before the join; the thread sees it after at most one 100 ms sleep and
            // closes its socket.
            mAPConfigThreadRun = false;
            mAPConfigThread.join();
            mAPConfigThread = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * 播放状态监听接口
     *
     * @param listener wifi配置播放监听接口
     */
    public void setListener(PlayListener listener) {
        // The callbacks check for null, so passing null simply stops notifications.
        mListener = listener;
    }
}
