package com.rallaria.linkbell.sdk.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallaria.easycamsdk.ESDevListParam;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.LinkBellApplication;
import com.rallaria.linkbell.sdk.activity.RingActivity;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import dps.DpsPushClient;

/**
 * The background push service. It receives the broadcasts of the FCM service and turns a doorbell
 * ring into a full-screen call (RingActivity with FROM="VIDEO_CALL"), re-subscribes the stored
 * devices when the FCM token changes, and starts the DPS push client for "LBCS-" devices.
 * <p>
 * {@code action.recv_message} carries {@code body} (the notification text, only logged) and
 * {@code payload}, the decoded payload JSON. The keys read from it:
 * <ul>
 * <li>{@code event}: the kind of message. {@code "ring"} is a doorbell press; {@code "fw_upgrade"}
 * is a firmware-upgrade result. Other kinds are ignored.</li>
 * <li>{@code uid}: the device's uid as stored in tb_device_list (for a device paired to a station,
 * the station's uid). Required.</li>
 * <li>{@code time}: event time in milliseconds since the epoch; the time of arrival when absent.</li>
 * <li>{@code recordId}: id of the event recording (int, default 0).</li>
 * <li>{@code lineId}: line id (int, default -1).</li>
 * <li>{@code mac}, {@code sn}, {@code devType}: for a device paired to a station, its MAC, serial
 * number and type (768–773). When devType is absent the stored row's type is passed.</li>
 * <li>{@code errCode}: fw_upgrade only, the upgrade result (0 = success).</li>
 * </ul>
 * Example: {@code {"event":"ring","uid":"ABCD-123456-XYZ","time":1700000000000,"recordId":3}}.
 * <p>
 * The device name, user name and password come from the device's row. A ring is dropped while
 * a call is shown ({@link LinkBellApplication#isInCallPage}); during a live view
 * ({@link LinkBellApplication#isInVideoPage}) it only sends {@code action.doorbell_pressed}.
 */
public class LinkBellService extends Service {

    public static final String ACTION_RECV_MESSAGE = "action.recv_message";
    public static final String ACTION_FCM_TOKEN_CHANGED = "action.fcm_token_changed";
    public static final String ACTION_DOORBELL_PRESSED = "action.doorbell_pressed";

    public static final String EVENT_RING = "ring";
    public static final String EVENT_FW_UPGRADE = "fw_upgrade";

    private final LinkBellServiceBinder mBinder = new LinkBellServiceBinder();
    private PushBroadcastReceiver mPushReceiver;

    /** uids of the stored devices, reloaded when the device list changes. */
    private final List<String> mDeviceUids = new ArrayList<>();

    /** The last ring started, so that a message delivered twice rings once. */
    private String mLastRingUid;
    private long mLastRingTime;

    /**
     * Returned by onBind. The callers hold it while bound and call it from any thread.
     */
    public class LinkBellServiceBinder extends Binder {

        /** A device was added or removed: reload the stored device list. */
        public void notifyDeviceListChanged() {
            Log.d("LinkBell", "Device list changed");
            loadDeviceUids();
        }

        /**
         * Starts the DPS push client. Its token is stored at DPS_INFO/DPS_TOKEN when it arrives,
         * which the caller polls for.
         */
        public void notifyStartDps() {
            startDps();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("LinkBell", "LinkBellService created");
        loadDeviceUids();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_RECV_MESSAGE);
        filter.addAction(ACTION_FCM_TOKEN_CHANGED);
        mPushReceiver = new PushBroadcastReceiver();
        // The broadcasts come from this app only: before Android 13 the sender must hold the app's
        // signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mPushReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mPushReceiver, filter, getPackageName() + ".permission.PROCESS_PUSH_MSG", null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept running so that pushes are handled while no screen is open.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPushReceiver != null) {
            unregisterReceiver(mPushReceiver);
            mPushReceiver = null;
        }
        Log.d("LinkBell", "LinkBellService destroyed");
    }

    private class PushBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_RECV_MESSAGE.equals(action)) {
                handlePushMessage(intent.getStringExtra("body"), intent.getStringExtra("payload"));
            } else if (ACTION_FCM_TOKEN_CHANGED.equals(action)) {
                resubscribeWithNewToken();
            }
        }
    }

    private void handlePushMessage(String body, String payload) {
        Log.d("LinkBell", "Push message received, body:" + body);
        if (TextUtils.isEmpty(payload)) {
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(payload);
        } catch (JSONException e) {
            Log.d("LinkBell", "Push payload is not JSON: " + e.getMessage());
            return;
        }
        String event = json.optString("event", "");
        if (EVENT_RING.equals(event)) {
            handleRing(json);
        } else if (EVENT_FW_UPGRADE.equals(event)) {
            handleFWUpgradeResult(json);
        } else {
            Log.d("LinkBell", "Push message ignored, event:" + event);
        }
    }

    /**
     * A doorbell press: start the call screen unless a call or a live view is already shown.
     */
    private void handleRing(JSONObject json) {
        String uid = json.optString("uid", "");
        if (TextUtils.isEmpty(uid)) {
            Log.d("LinkBell", "Ring message without uid");
            return;
        }
        long eventTime = json.optLong("time", 0);
        if (eventTime <= 0) {
            eventTime = System.currentTimeMillis();
        }

        if (LinkBellApplication.isInCallPage) {
            Log.d("LinkBell", "Already in a call, ring from " + uid + " ignored");
            return;
        }
        if (LinkBellApplication.isInVideoPage) {
            // The live view shows a toast instead of being interrupted.
            Log.d("LinkBell", "In live view, ring from " + uid + " shown as doorbell pressed");
            Intent pressed = new Intent(ACTION_DOORBELL_PRESSED);
            pressed.setPackage(getPackageName());
            pressed.putExtra("UID", uid);
            sendBroadcast(pressed);
            return;
        }
        if (uid.equals(mLastRingUid) && eventTime == mLastRingTime) {
            Log.d("LinkBell", "Ring from " + uid + " already handled");
            return;
        }
        mLastRingUid = uid;
        mLastRingTime = eventTime;

        String mac = json.optString("mac", "");
        String sn = json.optString("sn", "");
        int recordId = json.optInt("recordId", 0);
        int lineId = json.optInt("lineId", -1);

        // A uid that is not stored is passed on as it is: RingActivity reports it and goes home.
        String devName = "";
        String userName = "";
        String password = "";
        int devType = 0;
        DevListDatabaseHelper dbHelper = null;
        Cursor cursor = null;
        try {
            dbHelper = new DevListDatabaseHelper(this);
            cursor = dbHelper.query(uid);
            if (cursor != null && cursor.moveToFirst()) {
                devType = cursor.getInt(1);
                devName = cursor.getString(2);
                userName = cursor.getString(4);
                password = cursor.getString(5);
                if (devType == 14 && !TextUtils.isEmpty(mac)) {
                    String pairedName = getPairedDevName(cursor.getString(13), mac);
                    if (!TextUtils.isEmpty(pairedName)) {
                        devName = pairedName;
                    }
                }
            } else {
                Log.d("LinkBell", "Ring from a device that is not stored: " + uid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
        if (json.has("devType")) {
            devType = json.optInt("devType", devType);
        }

        // Each ended call leaves END_RING true; a new call must clear it or RingActivity ends at
        // once.
        SharedPreferences sp = getSharedPreferences("LINKBELL", MODE_PRIVATE);
        sp.edit().putBoolean("END_RING", false).commit();

        Intent intent = new Intent(this, RingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("FROM", "VIDEO_CALL");
        intent.putExtra("DEV_NAME", devName);
        intent.putExtra("UID", uid);
        intent.putExtra("USERNAME", userName);
        intent.putExtra("PASSWORD", password);
        intent.putExtra("LINE_ID", lineId);
        intent.putExtra("EVENT_TIME", eventTime);
        intent.putExtra("RECORD_ID", recordId);
        intent.putExtra("MAC", mac);
        intent.putExtra("SN", sn);
        intent.putExtra("DEV_TYPE", devType);
        // Started directly, not from a full-screen notification.
        intent.putExtra("isFullScreenIntent", false);
        Log.d("LinkBell", "Start ring activity for " + uid);
        startActivity(intent);
    }

    /**
     * The name of the station's paired device with this MAC, from the stored pairedDevList JSON;
     * null when it is not there.
     */
    private String getPairedDevName(String pairedDevList, String mac) {
        if (TextUtils.isEmpty(pairedDevList)) {
            return null;
        }
        try {
            Type listType = new TypeToken<ArrayList<ESDevListParam.ESDevListInfo>>() {}.getType();
            List<ESDevListParam.ESDevListInfo> list = new Gson().fromJson(pairedDevList, listType);
            if (list != null) {
                for (ESDevListParam.ESDevListInfo info : list) {
                    if (info != null && mac.equals(info.mDevMac)) {
                        return info.mDevName;
                    }
                }
            }
        } catch (Exception e) {
            Log.d("LinkBell", "Paired device list unreadable: " + e.getMessage());
        }
        return null;
    }

    /**
     * A firmware-upgrade result for the device the upgrade screen waits for.
     */
    private void handleFWUpgradeResult(JSONObject json) {
        String uid = json.optString("uid", "");
        if (!TextUtils.isEmpty(uid) && uid.equals(AppConstants.fwUpgradeWaitingInfo.uid)) {
            AppConstants.fwUpgradeWaitingInfo.errCode = json.optInt("errCode", 0xff);
            AppConstants.fwUpgradeWaitingInfo.status = 1;
            Log.d("LinkBell", "FW upgrade result for " + uid + ": "
                    + AppConstants.fwUpgradeWaitingInfo.errCode);
        }
    }

    private void loadDeviceUids() {
        List<String> uids = new ArrayList<>();
        DevListDatabaseHelper dbHelper = null;
        Cursor cursor = null;
        try {
            dbHelper = new DevListDatabaseHelper(this);
            cursor = dbHelper.loadAllName();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String uid = cursor.getString(3);
                    if (!TextUtils.isEmpty(uid)) {
                        uids.add(uid);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
        synchronized (mDeviceUids) {
            mDeviceUids.clear();
            mDeviceUids.addAll(uids);
        }
        Log.d("LinkBell", "Stored devices: " + uids.size());
    }

    /**
     * Moves the push subscription of every stored device with notifications on to the new FCM
     * token. "LBCS-" devices use the DPS token and are left alone.
     */
    private void resubscribeWithNewToken() {
        SharedPreferences sp = getSharedPreferences("FCM_INFO", MODE_PRIVATE);
        final String newToken = sp.getString("FCM_TOKEN_LACS", "");
        if (TextUtils.isEmpty(newToken) || AppConstants.isLanTestMode) {
            return;
        }
        Log.d("LinkBell", "FCM token changed, re-subscribe devices");
        // subscribeMessage blocks, so this runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadDeviceUids();
                List<String> uids;
                synchronized (mDeviceUids) {
                    uids = new ArrayList<>(mDeviceUids);
                }
                DevListDatabaseHelper dbHelper = null;
                try {
                    dbHelper = new DevListDatabaseHelper(LinkBellService.this);
                    for (String uid : uids) {
                        resubscribeDevice(dbHelper, uid, newToken);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (dbHelper != null) {
                        dbHelper.close();
                    }
                }
            }
        }).start();
    }

    private void resubscribeDevice(DevListDatabaseHelper dbHelper, String uid, String newToken) {
        int dashPos = uid.indexOf('-');
        if (dashPos != -1 && uid.substring(0, dashPos).equals("LBCS")) {
            return;
        }
        String devName;
        int notification;
        int channel;
        String oldToken;
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(uid);
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            devName = cursor.getString(2);
            notification = cursor.getInt(6);
            channel = cursor.getInt(8);
            oldToken = cursor.getString(9);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (notification == 0 || newToken.equals(oldToken)) {
            return;
        }
        String appName = AppConstants.getAppName(uid);
        String pushArg = AppConstants.getPushArg(uid);
        if (!TextUtils.isEmpty(oldToken)) {
            EasyCamApi.getInstance().unSubscribe(uid, appName, pushArg, oldToken, channel);
        }
        int ret = EasyCamApi.getInstance().subscribeMessage(uid, appName, pushArg, newToken, devName, channel);
        ContentValues values = new ContentValues();
        values.put("msgToken", newToken);
        if (ret == 0) {
            values.put("notification", 1);
            values.put("subscriptionTime", String.valueOf(System.currentTimeMillis()));
            Log.d("LinkBell", "Re-subscribed " + uid);
        } else {
            // The old subscription is gone, so the device no longer pushes to this phone.
            values.put("notification", 0);
            Log.e("LinkBell", "Re-subscribe failed for " + uid + ": " + ret);
        }
        dbHelper.update(values, uid);
    }

    private void startDps() {
        DpsPushClient.start(this, new DpsPushClient.TokenListener() {
            @Override
            public void onToken(String token) {
                if (TextUtils.isEmpty(token)) {
                    return;
                }
                SharedPreferences sp = getSharedPreferences("DPS_INFO", MODE_PRIVATE);
                if (!token.equals(sp.getString("DPS_TOKEN", ""))) {
                    sp.edit().putString("DPS_TOKEN", token).commit();
                }
                Log.d("LinkBell", "DPS token stored");
            }
        });
    }
}
