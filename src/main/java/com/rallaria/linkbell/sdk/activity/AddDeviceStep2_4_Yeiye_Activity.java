/*
 * Runs one step of adding a device: it optionally pushes Wi-Fi or station settings to the device,
 * connects to it over the peer SDK, and on success opens the next setup screen with what it
 * learned. onCreate picks a path from the intent extras and the phone's current Wi-Fi, then posts
 * MSG_ID_CONNECT_TO_AP_SUCCESS. That message starts a 3-minute countdown thread and the matching
 * setup method. Connector callbacks, command callbacks and the background logout tasks all report
 * back through mHandler or through AsyncTask.onPostExecute, so UI work stays on the main thread.
 * They share mLineId, mIsInterrupt and mConnectRetryCnt, which decide whether a dropped connection
 * is retried, abandoned or reported.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDevInfoGetCommand;
import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ECDevInfoSetCommand;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ESDevListParam;
import com.rallaria.easycamsdk.ESGetDevListCommand;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.LinkBellSdk;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.CircleTextProgressbar;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.SoundWaveView;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.wificonfig.LinkWiFiConfigApi;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;

public class AddDeviceStep2_4_Yeiye_Activity extends SwipeBackBaseActivity {
    /**
     * Message ids handled by handleMsg. The timer thread, the SDK callbacks and onCreate post them
     * so that all UI work happens on the main thread.
     */
    private static final int MSG_ID_UPDATE_REMAIN_TIME = 0;
    private static final int MSG_ID_TIMEOUT = 1;
    private static final int MSG_ID_CONNECT_TO_AP_SUCCESS = 2;
    private static final int MSG_ID_CONFIG_NETWORK_SUCCESS = 5;
    private static final int MSG_ID_CONFIG_NETWORK_FAIL = 6;
    private static final int MSG_ID_ANIMATION = 7;
    private static final int MSG_ID_CONFIG_NETWORK_PROMOPT2 = 8;
    private static final int MSG_ID_CONNECT_TO_LINKBELL_FAIL = 9;

    /**
     * Follow-up actions that the logout tasks run in onPostExecute once a connection handle has
     * been released.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;
    private static final int TERMINATE_TYPE_RETRY = 3;
    private static final int TERMINATE_TYPE_SUCCESSED = 4;
    private static final int TERMINATE_TYPE_AUTH_FAIL = 5;

    /**
     * Handle of the current peer connection, or -1 when none is held. The logout tasks reset it to
     * -1 only if it still equals the handle they released.
     */
    private int mLineId = -1;
    private String mUid = null;
    private String mWifiSsid = null;
    private String mWifiPassword = null;
    private String mDevicePassword = null;
    private String mLockId;
    private int mNotificationToken;
    private boolean mNeedNetConfig;
    private boolean mIsAPConfig;
    /**
     * Counts failed connect attempts since the last reset. The onConnectFail methods stop retrying
     * once it reaches 500.
     */
    private int mConnectRetryCnt = 0;
    /**
     * Two accepted names for the device's own access point. onCreate builds them from the UID, and
     * AP config requires the phone to be joined to one of them.
     */
    private String mDeviceAPSsid;
    private int mDevType;
    private String mDeviceAPSsid2;
    private int mBatType;
    private int mDeviceVerCode;
    /**
     * Milliseconds left in the countdown. It starts at 180000 and the timer thread lowers it by
     * 100 per tick.
     */
    private int mRemainMSecs = 3 * 60 * 1000;
    private TextView mTextConnecting1;
    private TextView mRemainSecText;
    private CircleTextProgressbar mTimeCounterProgressBar;
    private TextView mToolbarTitle;
    private Thread mTimerThread;
    /**
     * Checked by the timer thread on each loop. Clearing it from the main thread ends the
     * countdown within one 100 ms sleep.
     */
    private volatile boolean mIsTimerThreadRun = true;
    /**
     * Set when the user cancels, the countdown expires or the activity is destroyed. Connect
     * failures then end with TERMINATE_TYPE_FINISH instead of retrying.
     */
    private boolean mIsInterrupt = false;
    /**
     * Stays -1 unless the device info reply carries a capability object, in which case it becomes
     * 300. It is passed on to the next screen as "VthreeDevice".
     */
    private int isVthreeDevice = -1;

    private BottomSheetBehavior mBottomSheetBehavior;

    private EasyCamPeerConnector mECPeerConnector;
    private EasyStationPeerConnector mESPeerConnector;

    private DevListDatabaseHelper mDBHelper;

    private MyHandler mHandler = new MyHandler(this);

    /**
     * Holds the activity only weakly, so queued messages do not keep a destroyed activity alive.
     * Messages that arrive after the activity has been collected are dropped.
     */
    private static class MyHandler extends Handler {

        private WeakReference<AddDeviceStep2_4_Yeiye_Activity> reference;

        public MyHandler(AddDeviceStep2_4_Yeiye_Activity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AddDeviceStep2_4_Yeiye_Activity activity = reference.get();
            if (activity != null) {
                activity.handleMsg(msg);
            }
        }
    }

    /**
     * Main-thread dispatcher for every message id. It updates the countdown, starts setup, reports
     * failure with a retry dialog, or moves on to AddDeviceStep3_2Activity on success.
     */
    public void handleMsg(Message msg) {
        switch (msg.what) {
            case MSG_ID_UPDATE_REMAIN_TIME:
                String Prompt_timedown = getString(R.string.add_device_step2_2_time_remain);

                String mTimedownText2 = (Prompt_timedown) + (mRemainMSecs / 1000);
                String mTimedownText3 = (mTimedownText2) + "s";
                // The progress is the remaining time over 1800, so a full 180000 ms gives 100 and
                // 90000 ms gives 50. The bar therefore runs from 100 down to 0.
                mTimeCounterProgressBar.setProgress(mRemainMSecs / 1800);
                if (!mNeedNetConfig) {
                    mTimeCounterProgressBar.setText(String.format(Locale.getDefault(), "%ds", mRemainMSecs / 1000));
                }
                mRemainSecText.setText(mTimedownText3);
                // arg1 is the remaining time after the tick. It first equals 175000 after 50 ticks
                // of 100 ms, which is about 5 s into the countdown, and at that point Hisi
                // multicast is stopped.
                if (msg.arg1 == 175000) {
                    LinkWiFiConfigApi.getInstance().stopHisiMulticast();
                }
                break;
            case MSG_ID_TIMEOUT:
            case MSG_ID_CONFIG_NETWORK_FAIL:
                // Setting the interrupt flag first makes any connect failure arriving during
                // teardown take the FINISH branch instead of scheduling another retry.
                mIsInterrupt = true;
                LinkWiFiConfigApi.getInstance().stopSmartConfig();
                if (mIsAPConfig) {
                    LinkWiFiConfigApi.getInstance().stopAPConfig();
                }
                EasyCamApi.getInstance().stopStationConfig();
                // Device type 14 uses the station connector and its logout. Every other type uses
                // the camera connector.
                if (mDevType == 14) {
                    terminateStationConnection(mLineId, TERMINATE_TYPE_FAIL);
                } else {
                    terminateConnection(mLineId, TERMINATE_TYPE_FAIL);
                }
                mTextConnecting1.setVisibility(View.GONE);
                // Waits for the timer thread to exit, so no further countdown ticks are posted
                // behind the failure dialog.
                stopConnectTimer();
                if (!isFinishing()) {
                    CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
                    String dialogMsg = getString(R.string.add_device_step2_2_wifi_setup_fail_reason_6);
                    builder.setTitle(R.string.add_device_step2_2_wifi_setup_fail_title);
                    builder.setMessage(String.format(Locale.getDefault(), getString(R.string.add_device_step2_2_wifi_setup_fail_message), dialogMsg));
                    // Retry clears the interrupt flag and the retry counter, then restarts the
                    // countdown and the same setup path, which starts a fresh connection.
                    builder.setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mIsInterrupt = false;
                            mConnectRetryCnt = 0;
                            startConnectTimer();
                            if (mDevType == 14) {
                                startSetupStation();
                            } else {
                                startSetupWifi();
                            }
                        }
                    });
                    // Cancel leaves the flow and opens the SDK's configured completion activity,
                    // clearing the activities above it.
                    builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                            Class devAddCompleteActivityCls = LinkBellSdk.getInstance().getDevAddCompleteActivityCls();
                            Intent devAddExitIntent = new Intent(AddDeviceStep2_4_Yeiye_Activity.this, devAddCompleteActivityCls);
                            devAddExitIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(devAddExitIntent);
                        }
                    });
                    CustomAlertDialog normalDialog = builder.create();
                    normalDialog.setCancelable(false);
                    normalDialog.setCanceledOnTouchOutside(false);
                    normalDialog.show();
                }
                break;
            case MSG_ID_CONNECT_TO_AP_SUCCESS:
                // Reached from onCreate on every path that does not finish early. It is the single
                // place where the countdown and the setup begin.
                mTextConnecting1.setVisibility(View.VISIBLE);
                startConnectTimer();
                if (mDevType == 14) {
                    startSetupStation();
                } else {
                    startSetupWifi();
                }
                break;
            case MSG_ID_CONFIG_NETWORK_SUCCESS:
                // Only ends the timer loop without joining, because the activity is about to leave
                // for the next screen.
                mIsTimerThreadRun = false;
                // The next screen receives an empty string rather than null when no lock id is
                // known.
                if (mLockId == null) {
                    mLockId = "";
                }
                Log.d("LinkBell", "Config network success");
                Intent intent = new Intent(AddDeviceStep2_4_Yeiye_Activity.this, AddDeviceStep3_2Activity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("USERNAME", "admin");
                intent.putExtra("PASSWORD", mDevicePassword);
                intent.putExtra("LOCK_ID", mLockId);
                intent.putExtra("NOTIFICATION_TOKEN", mNotificationToken);
                intent.putExtra("DEV_TYPE", mDevType);
                intent.putExtra("VthreeDevice", isVthreeDevice);
                intent.putExtra("DeviceVerCode", mDeviceVerCode);
                startActivity(intent);
                break;
            case MSG_ID_CONFIG_NETWORK_PROMOPT2:
                // Chooses the prompt for the current mode. startSetupWifi posts this message only
                // when no network configuration is needed.
                if (mNeedNetConfig) {
                    mTextConnecting1.setText(R.string.add_device_step2_2_prompt1_2);
                } else {
                    mTextConnecting1.setText(R.string.add_device_step2_2_prompt1_3);
                }
                break;
            case MSG_ID_CONNECT_TO_LINKBELL_FAIL:
                if (!isFinishing()) {
                    new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.Unfortunately).setMessage(getString(R.string.Connect_Fail)).setCancelable(false).setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mLineId = mECPeerConnector.start(mUid, mDevicePassword);
                        }
                    }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }).show();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on while the countdown and the connection attempts run.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.setContentView(R.layout.activity_add_device_step2_4_yeiye);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        mToolbarTitle = (TextView) findViewById(R.id.toolbar_title);

        mTextConnecting1 = (TextView) findViewById(R.id.tv_conneting1);

        mRemainSecText = (TextView) findViewById(R.id.tv_add_device_stop2_4_remain_time);

        SoundWaveView animationWave1 = (SoundWaveView) findViewById(R.id.sound_wave_view1);
        SoundWaveView animationWave2 = (SoundWaveView) findViewById(R.id.sound_wave_view2);
        SoundWaveView animationWave3 = (SoundWaveView) findViewById(R.id.sound_wave_view3);

        RelativeLayout mLoadLay = (RelativeLayout) findViewById(R.id.sound_wave_view);

        mTimeCounterProgressBar = (CircleTextProgressbar) findViewById(R.id.circleTextProgressbar);

        View bottomSheet = findViewById(R.id.bs_audio_volume_alert);

        mBottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);

        // first wave
        animationWave1.setWaveHeight(0.8f);
        animationWave1.setWaveWidth(5);
        animationWave1.setWaveColor(Color.rgb(255, 255, 255));
        animationWave1.setWaveAmount(4);
        animationWave1.setWaveSpeed(0.1f);

        // second wave
        animationWave2.setWaveHeight(0.5f);
        animationWave2.setWaveWidth(5);
        animationWave2.setWaveColor(Color.argb(127, 255, 255, 255));
        animationWave2.setWaveAmount(5);
        animationWave2.setWaveSpeed(0.06f);

        // third wave
        animationWave3.setWaveHeight(0.25f);
        animationWave3.setWaveWidth(8);
        animationWave3.setWaveColor(Color.rgb(255, 255, 255));
        animationWave3.setWaveAmount(6);
        animationWave3.setWaveSpeed(0.03f);


        mTimeCounterProgressBar.setProgressType(CircleTextProgressbar.ProgressType.COUNT);

        Intent intent = getIntent();
        // DEV_TYPE defaults to 0, which routes to the camera path. A value of 14 routes to the
        // station path throughout the class.
        mDevType = intent.getIntExtra("DEV_TYPE", 0);
        mBatType = intent.getIntExtra("BAT_TYPE",0);

        toolbar.setTitle("");
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
            mToolbarTitle.setText(R.string.add_device_step2_title_ylt);
        } else {
            mToolbarTitle.setText(R.string.add_device_step2_title);
        }
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);
        mDBHelper = new DevListDatabaseHelper(this);

        mUid = intent.getStringExtra("UID");
        mWifiSsid = intent.getStringExtra("WIFI_SSID");
        mWifiPassword = intent.getStringExtra("WIFI_PWD");
        mDevicePassword = intent.getStringExtra("PASSWORD");
        // NET_CONFIG defaults to true and AP_CONFIG to false, so a bare intent runs smart config
        // rather than a plain connect.
        mNeedNetConfig = intent.getBooleanExtra("NET_CONFIG", true);
        mIsAPConfig = intent.getBooleanExtra("AP_CONFIG", false);

        // Spaces are removed from both names because the phone's current SSID is compared with
        // them exactly.
        mDeviceAPSsid = LinkBellSdkConfig.PRODUCT_NAME + "_" + mUid;
        mDeviceAPSsid = mDeviceAPSsid.replace(" ", "");
        mDeviceAPSsid2 = mUid;
        mDeviceAPSsid2 = mDeviceAPSsid2.replace(" ", "");

        mECPeerConnector = new EasyCamPeerConnector();
        mESPeerConnector = new EasyStationPeerConnector();

        mConnectRetryCnt = 0;

        // Makes the hardware volume keys adjust the music stream, the same stream that the volume
        // check below reads.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // SSID of the Wi-Fi the phone is currently connected to
        String currSsid = null;

        WifiManager wifiMgr = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        if (wifiInfo != null) {
            // WifiManager reports a UTF-8 SSID wrapped in double quotes, so the quotes are
            // stripped before comparing it with the device AP names.
            currSsid = wifiInfo.getSSID().replace("\"", "");
        }

        // Path choice: AP config needs the phone on the device AP; smart config for non-station
        // devices also shows a volume alert; every other case simply starts.
        if (mNeedNetConfig) {
            if (mIsAPConfig) {
                mLoadLay.setVisibility(View.GONE);
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

                // If the phone is not on either device AP name, AP config cannot reach the device.
                // The user gets a toast and the screen closes without starting anything.
                if (currSsid == null || (!currSsid.equals(mDeviceAPSsid) && !currSsid.equals(mDeviceAPSsid2))) {
                    ActivtyUtil.openToast(this, String.format(Locale.getDefault(), getString(R.string.add_device_step2_connect_to_linkbell_alert), LinkBellSdkConfig.PRODUCT_NAME));
                    finish();
                } else {
                    mHandler.sendEmptyMessage(MSG_ID_CONNECT_TO_AP_SUCCESS);
                }
            } else {
                if (mDevType == 14) {
                    mHandler.sendEmptyMessage(MSG_ID_CONNECT_TO_AP_SUCCESS);
                } else {
                    AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
                    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                    // The alert sheet opens when the volume is below half of maximum. For example,
                    // with a maximum of 15 a level of 7 is under 7.5 and opens the sheet, while 8
                    // hides it.
                    if (currentVolume < 0.5 * maxVolume) {
                        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    } else {
                        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                    mHandler.sendEmptyMessage(MSG_ID_CONNECT_TO_AP_SUCCESS);
                }
            }
        } else {
            mLoadLay.setVisibility(View.GONE);
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            mHandler.sendEmptyMessage(MSG_ID_CONNECT_TO_AP_SUCCESS);
        }
    }

    /**
     * Resets the countdown to 180000 ms and starts a fresh thread that ticks every 100 ms. Callers
     * stop any previous timer first: the failure handler joins it before its retry can restart,
     * and onCreate starts only one.
     */
    private void startConnectTimer() {
        mRemainMSecs = 3 * 60 * 1000;
        mIsTimerThreadRun = true;
        mTimeCounterProgressBar.reStart();

        mTimerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each tick posts the new remaining time as arg1. When the time reaches 0 the
                // thread posts MSG_ID_TIMEOUT once and exits, so the timeout is reported a single
                // time per run.
                while (mIsTimerThreadRun) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (mRemainMSecs <= 0) {
                        mHandler.sendEmptyMessage(MSG_ID_TIMEOUT);
                        break;
                    } else {
                        mRemainMSecs = mRemainMSecs - 100;
                        mHandler.obtainMessage(MSG_ID_UPDATE_REMAIN_TIME, mRemainMSecs, 0).sendToTarget();
                    }
                }
            }
        });
        mTimerThread.start();
    }

    /**
     * Clears the run flag and blocks the caller until the thread ends. Because the loop sleeps 100
     * ms per tick, this waits at most about one tick.
     */
    private void stopConnectTimer() {
        mIsTimerThreadRun = false;
        Log.d("LinkBell", "Start wait connect timer stop");
        if (mTimerThread != null) {
            try {
                mTimerThread.join();
                Log.d("LinkBell", "Wait connect timer stop success");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the Wi-Fi credentials and the device password through the AP-config API, addressed to
     * the local broadcast address. It then starts the camera connection, so the device is already
     * being looked for while it applies the settings.
     */
    private void startAPConfig() {
        String bcastAddrString = BroastAddr.getAddr(this);
        Log.d("LinkBell", "BCastAddress:" + bcastAddrString);
        LinkWiFiConfigApi.getInstance().startAPConfig(this, mWifiSsid, mWifiPassword, mDevicePassword, bcastAddrString);
        mLineId = mECPeerConnector.start(mUid, mDevicePassword);
    }

    /**
     * Same flow as AP config but through smart config. The last flag is true only for the
     * test-tool vendor build.
     */
    private void startSmartConfig() {
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_TEST_TOOL)) {
            LinkWiFiConfigApi.getInstance().startSmartConfig(this, mUid, mWifiSsid, mWifiPassword, mDevicePassword, true);
        } else {
            LinkWiFiConfigApi.getInstance().startSmartConfig(this, mUid, mWifiSsid, mWifiPassword, mDevicePassword, false);
        }
        mLineId = mECPeerConnector.start(mUid, mDevicePassword);
    }

    /**
     * Camera-side setup. With no network configuration needed it only connects; otherwise it
     * pushes credentials by AP or smart config, each of which also starts the connection.
     */
    private void startSetupWifi() {

        mTextConnecting1.setVisibility(View.VISIBLE);

        if (mNeedNetConfig == false) {
            mHandler.sendEmptyMessage(MSG_ID_CONFIG_NETWORK_PROMOPT2);
            // No network configuration needed, only connect to the IP camera
            if (!mIsInterrupt && !mECPeerConnector.isConnecting() && mLineId < 0) {
                Log.d("LinkBell", "Start connect to peer");
                mLineId = mECPeerConnector.start(mUid, mDevicePassword);
            }
        } else {
            if (mIsAPConfig) {
                startAPConfig();
            } else {
                startSmartConfig();
            }
        }
    }

    /**
     * Station-side counterpart of startSetupWifi. With configuration needed it pushes the device
     * password and time zone by broadcast and connects; otherwise it connects only if nothing is
     * pending or held.
     */
    private void startSetupStation() {
        mTextConnecting1.setVisibility(View.VISIBLE);
        if (mNeedNetConfig) {
            // Station network configuration
            TimeZone tz = TimeZone.getDefault();
            // The raw offset leaves out daylight saving. For example, UTC+1 gives 3600000 ms,
            // which becomes 3600 s.
            int srvTimezone = tz.getRawOffset() / 1000; // convert ms to second
            String bcastAddrString = BroastAddr.getAddr(this);
            EasyCamApi.getInstance().startStationConfig(mDevicePassword, srvTimezone, bcastAddrString);
            mLineId = mESPeerConnector.start(mUid, "", mDevicePassword);
        } else {
            // No network configuration needed, only connect to the station
            if (!mIsInterrupt && !mESPeerConnector.isConnecting() && mLineId < 0) {
                Log.d("LinkBell", "Start connect to station");
                mLineId = mESPeerConnector.start(mUid, "", mDevicePassword);
            }
        }
    }

    private String intToIp(int i) {
        String res = (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
        return res;
    }

    private String getBroadcastAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        if (dhcp == null) {
            return "192.168.43.255";
        }
        Log.d("LinkBell", "IPAddr:" + intToIp(dhcp.ipAddress));
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        if (broadcast == 0xffffffff) {
            return "192.168.43.255";
        }
        return intToIp(broadcast);
    }

    /**
     * Asks before abandoning setup. On confirmation it stops every config broadcast, releases any
     * pending or held connection, and opens the completion activity with CLEAR_TOP.
     */
    private void showCancelDialog() {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle(R.string.add_device_step2_2_cancel_title);
        builder.setMessage(R.string.add_device_step2_2_cancel_message);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The interrupt flag is set before logout so that a failure callback during
                // teardown does not schedule a retry.
                mIsInterrupt = true;
                LinkWiFiConfigApi.getInstance().stopSmartConfig();
                if (mIsAPConfig) {
                    LinkWiFiConfigApi.getInstance().stopAPConfig();
                }
                EasyCamApi.getInstance().stopStationConfig();
                // A connection is released only when one is pending or held. The camera path asks
                // for FINISH, which takes no further action after logout, while the station path
                // asks for FAIL, so its FINISH navigation is not triggered a second time.
                if (mDevType == 14) {
                    if (mESPeerConnector.isConnecting() || mLineId >= 0) {
                        terminateStationConnection(mLineId, TERMINATE_TYPE_FAIL);
                    }
                } else if (mECPeerConnector.isConnecting() || mLineId >= 0) {
                    terminateConnection(mLineId, TERMINATE_TYPE_FINISH);
                }
                Class devAddCompleteActivityCls = LinkBellSdk.getInstance().getDevAddCompleteActivityCls();
                Intent devAddExitIntent = new Intent(AddDeviceStep2_4_Yeiye_Activity.this, devAddCompleteActivityCls);
                devAddExitIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(devAddExitIntent);
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up button asks for confirmation in the same way as Back. The event still
        // passes on to super afterwards.
        if (item.getItemId() == android.R.id.home) {
            showCancelDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so the activity is not closed without the confirmation dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            showCancelDialog();
            return true;
        }

        // While network configuration is needed, every volume key press re-checks the level and
        // shows or hides the volume alert sheet using the half-of-maximum rule from onCreate.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            if (mNeedNetConfig) {
                AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                if (currentVolume < 0.5 * maxVolume) {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Clears queued messages for each id, so a pending timeout or success cannot show a dialog
        // or start an activity after destruction.
        mHandler.removeMessages(MSG_ID_UPDATE_REMAIN_TIME);
        mHandler.removeMessages(MSG_ID_TIMEOUT);
        mHandler.removeMessages(MSG_ID_CONNECT_TO_AP_SUCCESS);
        mHandler.removeMessages(MSG_ID_CONFIG_NETWORK_SUCCESS);
        mHandler.removeMessages(MSG_ID_CONFIG_NETWORK_FAIL);
        mHandler.removeMessages(MSG_ID_ANIMATION);
        mHandler.removeMessages(MSG_ID_CONFIG_NETWORK_PROMOPT2);
        mHandler.removeMessages(MSG_ID_CONNECT_TO_LINKBELL_FAIL);
        // Ends the timer loop and marks the flow as interrupted, so late connect failures take the
        // FINISH branch instead of retrying. It then stops every config broadcast.
        mIsTimerThreadRun = false;
        mIsInterrupt = true;
        LinkWiFiConfigApi.getInstance().stopSmartConfig();
        if (mIsAPConfig) {
            LinkWiFiConfigApi.getInstance().stopAPConfig();
        }
        EasyCamApi.getInstance().stopStationConfig();
        if (mDBHelper != null) {
            mDBHelper.close();
        }
        super.onDestroy();
    }

    /**
     * Sends the phone's language, current UTC time and time zone, together with the battery type
     * from the intent, to the device over the given connection handle. The reply arrives in
     * InitDevInfoSetCommand.
     */
    private void toConfigLangTime(int e) {
        String langCodeString = Locale.getDefault().getLanguage();
        int langCode = 0;
        TimeZone tz = TimeZone.getDefault();
        ECDevInfoParam param = new ECDevInfoParam();
        // Language mapping: "zh" gives 1, "de" gives 2, and any other language gives 0.
        if (langCodeString.equals("zh")) {
            langCode = 1;
        } else if (langCodeString.equals("de")) {
            langCode = 2;
        } else {
            langCode = 0;
        }
        param.setLangCode(langCode);
        // Epoch milliseconds are divided down to seconds and stored as an int.
        param.setUtcTimeSec((int) (Calendar.getInstance().getTimeInMillis() / 1000));
        param.setTimeZone(tz.getRawOffset() / 1000); // convert ms to second
        param.setBatType(mBatType);
        InitDevInfoSetCommand cmd = new InitDevInfoSetCommand(e, param);
        ECCommander.getInstance().send(cmd);
    }

    /**
     * Connects to a station device and, once connected, asks it for its device list. That reply is
     * what completes the station path.
     */
    private class EasyStationPeerConnector extends ESPeerConnector {
        final static int CONNECT_TIMEOUT = 30 * 1000; // connect timeout

        public int start(String peerName, String mode, String passwd) {
            Log.d("LinkBell", "Start connect to peer:" + peerName);
            // Every attempt uses a 30 s connect timeout. The station path passes an empty mode
            // string.
            return super.start(7, peerName, mode, passwd, CONNECT_TIMEOUT, 0, 0);
        }

        @Override
        protected void onPreparedConnection(final int handle, String uid) {
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            // A cancel that is not a timeout closes the screen. A timeout is handled as error -6,
            // so it counts toward the retry limit.
            if (!timeout) {
                finish();
            } else {
                onConnectFail(-6, uid); // -6: timeout
            }
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            if (isFinishing()) {
                // Activity is finishing, ignore the async result
                return;
            }
            // Results for any handle other than the current one belong to an earlier attempt and
            // are ignored.
            if (mLineId != handle) {
                Log.d("LinkBell", "Ignore old connect result");
                return;
            }
            // On success the station config broadcast is stopped and the device list request is
            // sent on this handle.
            if (errorCode == 0) {
                EasyCamApi.getInstance().stopStationConfig();
                mLineId = handle;
                mNotificationToken = notificationToken;
                ESDevListParam param = new ESDevListParam();
                StationDevListGetCommand cmd = new StationDevListGetCommand(handle, param);
                ECCommander.getInstance().send(cmd);
            } else {
                onConnectFail(errorCode, uid);
            }
        }

        private void onConnectFail(int errorCode, String uid) {
            String Msg = "";
            // The message is only logged. Error -3 leaves it empty.
            switch (errorCode) {
                case -6:
                    Msg = getString(R.string.Timeout);
                    break;
                case -5:
                    Msg = getString(R.string.Unknown_Reason);
                    break;
                case -4:
                    Msg = getString(R.string.Unknown_Reason);
                    break;
                case -3:
                    break;
                case -2:
                    Msg = getString(R.string.Unauthorized);
                    break;
                case -1:
                    Msg = getString(R.string.Camera_Offline);
                    break;
                default:
                    Msg = getString(R.string.Unknown_Reason);
                    break;
            }
            Log.d("LinkBell", "Connect fail:" + Msg);
            // Precedence: -2 (unauthorized) always ends with the auth-failure dialog. Otherwise an
            // interrupt ends the flow; otherwise it retries while the counter is under 500, and
            // after that it gives up.
            if (errorCode == -2) {
                terminateStationConnection(mLineId, TERMINATE_TYPE_AUTH_FAIL);
            } else if (mIsInterrupt) {
                terminateStationConnection(mLineId, TERMINATE_TYPE_FINISH);
            } else if (mConnectRetryCnt++ < 500) {
                Log.d("LinkBell", "Retry connect, retryCnt:" + mConnectRetryCnt);
                terminateStationConnection(mLineId, TERMINATE_TYPE_RETRY);
            } else {
                terminateStationConnection(mLineId, TERMINATE_TYPE_FAIL);
            }
        }
    }


    /**
     * Connects to a camera device and, once connected, reads its device info. Failures follow the
     * same retry rules as the station connector.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {
        final static int CONNECT_TIMEOUT = 30 * 1000; // connect timeout

        /**
         * Each attempt is aimed at the current local broadcast address with a 30 s connect
         * timeout.
         */
        public int start(String peerName, String passwd) {
            Log.d("LinkBell", "Start connect to peer:" + peerName);
            // Broadcast address of the local network
            return super.start(7, peerName, passwd, BroastAddr.getAddr(getApplicationContext()), CONNECT_TIMEOUT, 0, 0);
        }

        @Override
        protected void onPreparedConnection(final int handle, String uid) {
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            // A cancel that is not a timeout closes the screen. A timeout counts as error -6.
            if (!timeout) {
                finish();
            } else {
                onConnectFail(-6, uid); // -6: timeout
            }
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            if (isFinishing()) {
                // Activity is finishing, ignore the async result
                return;
            }
            if (mLineId != handle) {
                Log.d("LinkBell", "Ignore old connect result");
                return;
            }
            // Once connected, the credential broadcasts are no longer needed and are stopped
            // before the device info request is sent.
            if (errorCode == 0) {
                LinkWiFiConfigApi.getInstance().stopSmartConfig();
                if (mIsAPConfig) {
                    LinkWiFiConfigApi.getInstance().stopAPConfig();
                }
                mLineId = handle;
                mNotificationToken = notificationToken;
                EcGetDeviceInfoCommand cmd = new EcGetDeviceInfoCommand(mLineId, new ECDevInfoParam());
                ECCommander.getInstance().send(cmd);
            } else {
                onConnectFail(errorCode, uid);
            }
        }

        private void onConnectFail(int errorCode, String uid) {
            String Msg = "";
            switch (errorCode) {
                case -6:
                    Msg = getString(R.string.Timeout);
                    break;
                case -5:
                    Msg = getString(R.string.Unknown_Reason);
                    break;
                case -4:
                    Msg = getString(R.string.Unknown_Reason);
                    break;
                case -3:
                    break;
                case -2:
                    Msg = getString(R.string.Unauthorized);
                    break;
                case -1:
                    Msg = getString(R.string.Camera_Offline);
                    break;
                default:
                    Msg = getString(R.string.Unknown_Reason);
                    break;
            }
            Log.d("LinkBell", "Connect fail:" + Msg);
            // -2 shows the auth-failure dialog. Otherwise an interrupt ends the flow, and below
            // 500 attempts the same line is released and reconnected through TERMINATE_TYPE_RETRY.
            if (errorCode == -2) {
                terminateConnection(mLineId, TERMINATE_TYPE_AUTH_FAIL);
            } else if (mIsInterrupt) {
                terminateConnection(mLineId, TERMINATE_TYPE_FINISH);
            } else if (mConnectRetryCnt++ < 500) {
                Log.d("LinkBell", "Retry connect, retryCnt:" + mConnectRetryCnt);
                terminateConnection(mLineId, TERMINATE_TYPE_RETRY);
            } else {
                terminateConnection(mLineId, TERMINATE_TYPE_FAIL);
            }
        }
    }

    /**
     * First command after a camera connects. It records the firmware version code and capability,
     * then either configures language and time or finishes successfully.
     */
    private class EcGetDeviceInfoCommand extends ECDevInfoGetCommand {

        public EcGetDeviceInfoCommand(int lineId, ECDevInfoParam param) {
            super(lineId, param);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoGetCommand ecGetDevInfoCmd, ECDevInfoParam outParam) {
            super.onCommandSuccess(ecGetDevInfoCmd, outParam);
            if (isFinishing()) {
                // Activity is finishing, ignore the async result
                return;
            }
            // The firmware version code is passed on to the next screen as "DeviceVerCode".
            mDeviceVerCode = outParam.getFWVerCode();
            if (outParam.getCapability() != null) {
                isVthreeDevice = 300;
            }
            // With network configuration it goes on to send language and time; the success message
            // is posted after that reply. Without it, setup is complete here.
            if (mNeedNetConfig) {
                toConfigLangTime(mLineId);
            } else {
                terminateConnection(mLineId, TERMINATE_TYPE_SUCCESSED);
                mHandler.sendEmptyMessage(MSG_ID_CONFIG_NETWORK_SUCCESS);
            }
        }

        @Override
        protected void onCommandFail(int error) {
            super.onCommandFail(error);
            if (isFinishing()) {
                // Activity is finishing, ignore the async result
                return;
            }
            // On failure the line is still released, using the SUCCESSED type, which only clears
            // the line id, and the failure dialog is posted.
            terminateConnection(mLineId, TERMINATE_TYPE_SUCCESSED);
            mHandler.sendEmptyMessage(MSG_ID_CONFIG_NETWORK_FAIL);
        }
    }

    /**
     * Reply to toConfigLangTime. On success or failure it releases the line, then posts the
     * success or failure message for the flow.
     */
    private class InitDevInfoSetCommand extends ECDevInfoSetCommand {
        InitDevInfoSetCommand(int lineId, ECDevInfoParam param) {
            super(lineId, param);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoSetCommand command, ECDevInfoParam param) {
            terminateConnection(mLineId, TERMINATE_TYPE_SUCCESSED);
            mHandler.sendEmptyMessage(MSG_ID_CONFIG_NETWORK_SUCCESS);
        }

        @Override
        protected void onCommandFail(int error) {
            terminateConnection(mLineId, TERMINATE_TYPE_SUCCESSED);
            mHandler.sendEmptyMessage(MSG_ID_CONFIG_NETWORK_FAIL);
        }
    }

    /**
     * Reply to the station device list request. Its success completes the station path; its
     * failure shows the retry dialog. The list itself is not read.
     */
    private class StationDevListGetCommand extends ESGetDevListCommand {

        StationDevListGetCommand(int lineId, ESDevListParam param) {
            super(lineId, param);
        }

        @Override
        protected void onCommandSuccess(ESGetDevListCommand estdeCommand, ESDevListParam param) {
            terminateStationConnection(mLineId, TERMINATE_TYPE_SUCCESSED);

            mHandler.sendEmptyMessage(MSG_ID_CONFIG_NETWORK_SUCCESS);
        }

        @Override
        protected void onCommandFail(int error) {
            terminateStationConnection(mLineId, TERMINATE_TYPE_SUCCESSED);
            mHandler.sendEmptyMessage(MSG_ID_CONFIG_NETWORK_FAIL);
        }
    }

    /**
     * Logs out the camera handle off the main thread, then runs the follow-up action for the given
     * type in onPostExecute. Each call builds its own cached thread pool to run the task.
     */
    private synchronized void terminateConnection(int lineId, int type) {
        Log.d("LinkBell", "Terminate connection, lineId:" + lineId);
        new ECTerminateTask(lineId).executeOnExecutor(Executors.newCachedThreadPool(), type);
    }

    /**
     * One-shot logout of a single camera handle. The type passed to execute chooses what happens
     * after logout.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mHandle = -1;
        private int mType = TERMINATE_TYPE_FINISH;

        ECTerminateTask(int handle) {
            super();
            mHandle = handle;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Integer... type) {
            // Only the first value passed to execute is used as the follow-up type.
            mType = type[0];

            Log.d("LinkBell", "start logout, handle:" + mHandle);
            int ret = EasyCamApi.getInstance().logOut(mHandle);
            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mHandle);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The shared line id is cleared only if no newer connection has replaced it while the
            // logout ran.
            if (mLineId == mHandle) {
                mLineId = -1;
            }

            // For the camera path FINISH, FAIL and SUCCESSED all do nothing after logout. RETRY
            // reconnects and AUTH_FAIL shows a non-cancelable dialog that closes the screen.
            switch (mType) {
                case TERMINATE_TYPE_FINISH:
                    break;
                case TERMINATE_TYPE_FAIL:
                    // Do nothing
                    break;
                // Opens a fresh camera connection and stores its handle, so results from the
                // released handle are ignored from then on.
                case TERMINATE_TYPE_RETRY:
                    mLineId = mECPeerConnector.start(mUid, mDevicePassword);
                    break;
                case TERMINATE_TYPE_SUCCESSED:

                    break;
                // The dialog is skipped if the activity is already finishing, because it could not
                // be shown.
                case TERMINATE_TYPE_AUTH_FAIL:
                    if (isFinishing()) {
                        break;
                    }
                    CustomAlertDialog.Builder Builder = new CustomAlertDialog.Builder(AddDeviceStep2_4_Yeiye_Activity.this);
                    Builder.setTitle(R.string.add_device_step2_2_auth_fail_title);
                    Builder.setMessage(R.string.add_device_step2_2_auth_fail_msg);
                    Builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    CustomAlertDialog authFailDialog = Builder.create();
                    authFailDialog.setCancelable(false);
                    authFailDialog.show();
                    break;
            }
        }
    }

    /**
     * Station counterpart of terminateConnection. It logs out through logoutStation and follows up
     * through ESTerminateTask.
     */
    private synchronized void terminateStationConnection(int lineId, int type) {
        Log.d("LinkBell", "Terminate station connection, lineId:" + lineId);
        new ESTerminateTask(lineId).executeOnExecutor(Executors.newCachedThreadPool(), type);
    }

    /**
     * One-shot logout of a single station handle. Unlike the camera task, FINISH here also opens
     * the completion activity.
     */
    private class ESTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mHandle = -1;
        private int mType = TERMINATE_TYPE_FINISH;

        ESTerminateTask(int handle) {
            super();
            mHandle = handle;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Integer... type) {
            mType = type[0];

            Log.d("LinkBell", "start logoutStation, handle:" + mHandle);
            Log.d("LinkBell", "logoutStation complete, return = " + EasyCamApi.getInstance().logoutStation(mHandle) + ", handle = " + mHandle);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mLineId == mHandle) {
                mLineId = -1;
            }

            switch (mType) {
                // After the logout finishes, FINISH opens the SDK's completion activity with
                // CLEAR_TOP, which leaves the add-device flow.
                case TERMINATE_TYPE_FINISH:
                    Class devAddCompleteActivityCls = LinkBellSdk.getInstance().getDevAddCompleteActivityCls();
                    Intent aty = new Intent(AddDeviceStep2_4_Yeiye_Activity.this, devAddCompleteActivityCls);
                    aty.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(aty);
                    break;
                case TERMINATE_TYPE_FAIL:
                    // Do nothing
                    break;
                case TERMINATE_TYPE_RETRY:
                    // Reconnects to the station and stores the new handle as the current line.
                    mLineId = mESPeerConnector.start(mUid, "", mDevicePassword);
                    break;
                case TERMINATE_TYPE_SUCCESSED:

                    break;
                // Shows the auth-failure dialog and closes the screen when OK is pressed. Unlike
                // the camera task, this dialog does not check whether the activity is finishing
                // and is not made non-cancelable.
                case TERMINATE_TYPE_AUTH_FAIL:
                    CustomAlertDialog.Builder Builder = new CustomAlertDialog.Builder(AddDeviceStep2_4_Yeiye_Activity.this);
                    Builder.setTitle(R.string.add_device_step2_2_auth_fail_title);
                    Builder.setMessage(R.string.add_device_step2_2_auth_fail_msg);
                    Builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    Builder.create().show();
                    break;
            }
        }
    }
}
