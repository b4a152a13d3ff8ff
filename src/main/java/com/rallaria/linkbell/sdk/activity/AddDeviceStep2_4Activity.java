/*
 * Puts a device on the home Wi-Fi and confirms it by opening a peer line to it with the UID and
 * device password. The phone first sends the Wi-Fi settings, either as a sound wave (smart config)
 * started by the user, or as AP configuration when it has joined the device's own network. Device
 * type 14 takes the station path: station broadcast, an ESPeerConnector and a paired-device-list
 * query. Other types use an ECPeerConnector, a device-info query and a language/time set. The
 * countdown thread and the command callbacks report outcomes to the UI through mHandler. mLineId
 * holds the single open line, logged out through ECTerminateTask, whose type picks the follow-up,
 * and results that arrive while the screen is stopped are parked in DialogType and replayed in
 * onResume.
 */
package com.rallaria.linkbell.sdk.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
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
import com.rallaria.linkbell.sdk.util.CircleProgressView;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.OnClickUtils;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.RippleDiffuse;
import com.rallaria.wificonfig.LinkWiFiConfigApi;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * Connect a device.
 */
public class AddDeviceStep2_4Activity extends SwipeBackBaseActivity {
    /**
     * Message codes for mHandler, handled in handleMsg. TIMEOUT and CONFIG_NETWORK_FAIL share one
     * branch, and CONFIG_NETWORK_SUCCESS carries the paired-device JSON string in msg.obj on the
     * type 14 path.
     */
    private static final int MSG_ID_UPDATE_REMAIN_TIME = 0;
    private static final int MSG_ID_TIMEOUT = 1;
    private static final int MSG_ID_CONNECT_TO_AP_SUCCESS = 2;
    private static final int MSG_ID_CONFIG_NETWORK_FAIL = 6;
    private static final int MSG_ID_CONFIG_NETWORK_SUCCESS = 5;
    private static final int MSG_ID_CONFIG_NETWORK_PROMOPT2 = 8;
    private static final int MSG_ID_SPEND_VOICE_END = 10;
    private static final int MSG_ID_BEST_HOME_ERROR_DEVICE =11;

    /**
     * Values parked in DialogType when a result arrives while the activity is stopped. onResume
     * shows the matching dialog, or for CONNECT_SUCCESS opens the next step, then resets
     * DialogType to -1.
     */
    private static final int DIALOG_ID_CONNECT_OUT = 1;
    private static final int DIALOG_ID_PASSWORD_ERROR = 2;
    private static final int DIALOG_ID_CONNECT_SUCCESS = 3;
    private static final int DIALOG_ID_BEST_HOME_CONNECT_ERROR = 4;

    /**
     * FINISH, AUTH_FAIL and RETRY trigger follow-up work after logout.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;
    private static final int TERMINATE_TYPE_RETRY = 3;
    /**
     * SUCCESSED and FAIL have no case in ECTerminateTask.onPostExecute, so they only log out and
     * clear mLineId. Callers pair them with a separate handler message that reports the outcome.
     */
    private static final int TERMINATE_TYPE_SUCCESSED = 4;
    private static final int TERMINATE_TYPE_AUTH_FAIL = 5;

    TextView tx_action;
    private RelativeLayout mRlSpendVoice;
    private LottieAnimationView mSoundAnimation;
    private NestedScrollView mLayoutAudioVolAlertBottomSheet;
    private LinearLayout mllConnectVoice;
    private LinearLayout mllConnectDevice;
    private Animation mWaveViewAnimation;

    private TextView mTextConnecting1;
    private Button mBtnNext;
    private Button mStep2_4_1_Btn_next;
    /**
     * Countdown thread created by startConnectTimer and joined by stopConnectTimer; a join called
     * from this thread itself would never return.
     */
    private Thread mTimerThread;
    /**
     * Handle of the open peer line, or -1 when none. It is set from the connector's start() on a
     * worker thread and cleared in ECTerminateTask.onPostExecute. Connect results whose handle
     * differs from it are ignored, and toConnecDevice starts a line only while it is negative.
     */
    private int mLineId = -1;
    /**
     * Failed connect attempts since the last start. onConnectFail retries while the value before
     * incrementing is below 500, and it is reset to 0 in onCreate and by the timeout dialog's
     * retry.
     */
    private int mConnectRetryCnt = 0;
    /**
     * Milliseconds left in the 40-second countdown. The timer thread lowers it by 100 per tick,
     * and handleMsg turns it into the label and ring progress.
     */
    private int mRemainMSecs = 0;
    /**
     * Loop flag of the timer thread; volatile so that the write in stopConnectTimer on the main
     * thread is seen by the looping thread.
     */
    private volatile boolean mIsTimerThreadRun = true;
    /**
     * Set once the attempt is given up: timeout, failure, user cancel, destroy or unsupported
     * device. onConnectFail and the RETRY follow-up check it to stop reconnecting, and only the
     * timeout dialog's retry clears it again.
     */
    private boolean mIsInterrupt = false;
    private ProgressDialog mScanningDialog;
    private DevListDatabaseHelper mDBHelper;
    private EasyCamPeerConnector mECPeerConnector;
    private StationPeerConnector mStationPeerConnector;
    private CustomAlertDialog mBackCustomAlertDialog;

    private int mDevType;
    private int mBatType;
    private RippleDiffuse mRippleDiffuse;
    private TextView mToolbarTitle;
    private TextView mRemainSecText;

    private String mWifiSsid;
    private String mWifiPassword;
    private String mDevicePassword;
    private boolean mNeedNetConfig;
    private boolean mIsAPConfig;

    private String mUid;
    private String mLockId;
    /**
     * SSID the phone must be joined to for AP configuration: PRODUCT_NAME, an underscore and the
     * UID, with spaces removed. mDeviceAPSsid2 is the bare UID, which is also accepted.
     */
    private String mDeviceAPSsid;
    private String mDeviceAPSsid2;
    /**
     * Finished sound-wave plays in the current send. The second one ends sending, and the count is
     * reset to 0 each time sending starts.
     */
    private int mSpendVoiceNumber = 0;
    /**
     * Becomes true after the first successful sound-wave start and is never reset. The next button
     * proceeds to connecting only once it is set.
     */
    private boolean isSpendVoice = false;
    TextView not_blinking;
    private Animation mEnlargeAnimation;
    /**
     * Token from the successful connect result, forwarded to AddDeviceStep3_2Activity as
     * NOTIFICATION_TOKEN.
     */
    private int mNotificationToken;
    /**
     * Holds only one deferred result: a later result stored while the screen is stopped overwrites
     * an earlier one.
     */
    private int DialogType = -1;
    /**
     * JSON of the station's paired device list, filled only on the type 14 path. It stays empty
     * when the list is empty, fails to serialize or the command fails.
     */
    private String mPairedDevListJson = "";
    private BottomSheetBehavior mBottomSheetBehavior;
    private CircleProgressView mCircleProgressView;
    private int isVthreeDevice = -1;//设备是否为V3，-1不是，其他值是
    private int mDeviceVerCode = 0;
    /**
     * True between onStop and onResume. Result handlers check it and defer dialogs and navigation
     * into DialogType instead of showing them on a stopped screen.
     */
    private boolean isStoping;
    TextView mTxConnectTime;
    /**
     * Elapsed whole seconds of the countdown, 0 to 40. The success branch animates the ring from
     * this value to the view's maximum.
     */
    private int mProgress;
    /**
     * Created while the activity is constructed on the main thread, so its messages are handled on
     * the main looper. Worker threads and SDK callbacks use it to reach the UI.
     */
    private MyHandler mHandler = new MyHandler(this);

    /**
     * Main-thread dispatcher for messages from the timer thread, the Wi-Fi config listener and the
     * command callbacks. Each result case also stops the background work that its outcome ends.
     */
    public void handleMsg(Message msg) {
        switch (msg.what) {
            case MSG_ID_UPDATE_REMAIN_TIME:
                int mTotalprogress = 40000;
                // Example: with 12,300 ms left, progress is (40000 - 12300) / 1000 = 27 and the
                // label reads "12 s". Integer division drops the remainder in both.
                mProgress = (mTotalprogress - mRemainMSecs) / 1000;
                String text = mRemainMSecs / 1000 + "";
                String text1 = text + " s";
                if (mRemainMSecs / 1000 >= 0) {
                    mCircleProgressView.setLabelText(text1);
                    // 设置进度（不显示进度动画效果）
                    mCircleProgressView.setProgress(mProgress);
                }
                break;
            case MSG_ID_TIMEOUT:
            case MSG_ID_CONFIG_NETWORK_FAIL:
                // Shared by timeout and by device-info or set failure. It stops the countdown, the
                // station broadcast and any open line (FAIL runs no follow-up), then marks the
                // attempt interrupted so a pending retry does not reconnect.
                stopConnectTimer();
                toStopStationConfig();
                if (mLineId != -1) {
                    terminateConnection(mLineId, TERMINATE_TYPE_FAIL);
                }
                mIsInterrupt = true;
                mTextConnecting1.setVisibility(View.GONE);
                // While the screen is stopped, the dialog is deferred to onResume through
                // DialogType.
                if (isStoping) {
                    DialogType = DIALOG_ID_CONNECT_OUT;
                } else {
                    showConnectOutTimeDialog();
                }
                break;
            case MSG_ID_CONNECT_TO_AP_SUCCESS:
                // Reached from onCreate once the phone is on the device's AP. It closes the
                // scanning dialog and starts AP configuration through startSetupWifi.
                mScanningDialog.dismiss();
                mTextConnecting1.setVisibility(View.VISIBLE);
                startSetupWifi();
                break;
            case MSG_ID_CONFIG_NETWORK_SUCCESS:
                // For type 14 with network config, the station broadcast begun in toConnecDevice
                // is stopped now that the device has answered.
                if (mDevType == 14 && mNeedNetConfig) {
                    Log.e("LinkBell", "stop station broadcast");
                    EasyCamApi.getInstance().stopStationConfig();
                }

                // Normalises a null lock ID to an empty string before it goes into the next step's
                // intent.
                if (mLockId == null) {
                    mLockId = "";
                }

                Log.d("LinkBell", "Config network success");
                stopConnectTimer();

                // Only the station path attaches the device-list JSON. For other types msg.obj is
                // null, and mPairedDevListJson keeps its initial empty value.
                if (mDevType == 14) {
                    mPairedDevListJson = (String) msg.obj;
                }
                // The ring animates from the elapsed seconds to its maximum over one second
                // instead of jumping. The listener counts the label down, and when the value
                // reaches the maximum it opens AddDeviceStep3_2Activity with the same extras that
                // onResume uses for a deferred success.
                mCircleProgressView.setOnChangeListener(new CircleProgressView.OnChangeListener() {
                    @Override
                    public void onProgressChanged(float value, float maxValue) {
                        mCircleProgressView.setLabelText(((int) (maxValue - value)) + " s");
                        if (value == maxValue) {
                            if (isStoping) {
                                DialogType = DIALOG_ID_CONNECT_SUCCESS;
                            } else {
                                Intent intent = new Intent(AddDeviceStep2_4Activity.this, AddDeviceStep3_2Activity.class);
                                intent.putExtra("UID", mUid);
                                intent.putExtra("USERNAME", "admin");
                                intent.putExtra("PASSWORD", mDevicePassword);
                                intent.putExtra("LOCK_ID", mLockId);
                                intent.putExtra("NOTIFICATION_TOKEN", mNotificationToken);
                                intent.putExtra("DEV_TYPE", mDevType);

                                intent.putExtra("PairedDevList", mPairedDevListJson);
                                intent.putExtra("VthreeDevice", isVthreeDevice);
                                intent.putExtra("DeviceVerCode", mDeviceVerCode);
                                startActivity(intent);
                            }
                        }
                    }
                });
                mCircleProgressView.setShowTick(true);
                mCircleProgressView.showAnimation(mProgress, mCircleProgressView.getMax(), 1000);

                break;
            case MSG_ID_CONFIG_NETWORK_PROMOPT2:
                String promopt = "";
                // The prompt depends on whether Wi-Fi configuration is being done and, when it is,
                // on the ZJT vendor build.
                if (mNeedNetConfig) {
                    if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ZJT)) {
                        promopt = getString(R.string.add_device_step2_2_prompt1_2_zjt);
                        mTextConnecting1.setText(promopt);
                    }else{
                        promopt = getString(R.string.add_device_step2_2_prompt1_2);
                        mTextConnecting1.setText(promopt);
                    }

                } else {
                    promopt = getString(R.string.add_device_step2_2_prompt1_3);
                    mTextConnecting1.setText(promopt);
                }
                break;
            case MSG_ID_SPEND_VOICE_END:
                mRippleDiffuse.showWaveAnimation();
                // Two plays have finished. The volume sheet and sound animation are hidden, the
                // tap-to-send view returns with its ripple, and the next button is re-enabled at
                // full opacity (255, against 100 while disabled).
                mLayoutAudioVolAlertBottomSheet.setVisibility(View.GONE);
                mRlSpendVoice.setVisibility(View.VISIBLE);
                mSoundAnimation.pauseAnimation();
                mSoundAnimation.setVisibility(View.GONE);
                tx_action.setText(R.string.click_spend_voice_title);
                // The YLT vendor has its own description. Otherwise the green variant is chosen
                // when the not-blinking label carries the green title, which onCreate sets for
                // every device type except 1, 2, 8 and 21.
                if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
                    mRemainSecText.setText(R.string.spend_voice_yieye_Describe_green);
                } else {
                    String title = not_blinking.getText().toString();
                    if (title.equals(getString(R.string.dialog_green_ray_not_bright_title))) {
                        mRemainSecText.setText(R.string.spend_voice_Describe_green);
                    } else {
                        mRemainSecText.setText(R.string.spend_voice_Describe);
                    }
                }

                mBtnNext.setClickable(true);
                mBtnNext.setEnabled(true);
                mBtnNext.getBackground().setAlpha(255);
                break;
            case MSG_ID_BEST_HOME_ERROR_DEVICE:
                // The device answered without a capability block on a BESTHOME build. The caller
                // has already logged the line out with SUCCESSED, so this only stops the timer and
                // broadcast and shows the unsupported-device dialog.
                stopConnectTimer();
                toStopStationConfig();
                mIsInterrupt = true;
                mTextConnecting1.setVisibility(View.GONE);
                if (isStoping) {
                    DialogType = DIALOG_ID_BEST_HOME_CONNECT_ERROR;
                } else {
                    showBestHomeConnectErrorDeviceDialog();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Single-button error dialog. Cancel, confirm and both separators are hidden, which leaves the
     * neutral OK; OK returns to the SDK's completion activity with CLEAR_TOP. Nothing is shown
     * while the activity is finishing.
     */
    private void showBestHomeConnectErrorDeviceDialog(){
        if (!isFinishing()) {
            View v = LayoutInflater.from(this).inflate(R.layout.custom_alert_dialog, null);
            AlertDialog.Builder ab = new AlertDialog.Builder(this, R.style.custom_dialog_style);
            ab.setView(v);
            Dialog dialog = ab.show();
            v.findViewById(R.id.cancel_btn).setVisibility(View.GONE);
            v.findViewById(R.id.confirm_btn).setVisibility(View.GONE);
            v.findViewById(R.id.single_line).setVisibility(View.GONE);
            v.findViewById(R.id.second_line).setVisibility(View.GONE);

            Button neutral_btn = v.findViewById(R.id.neutral_btn);
            neutral_btn.setBackgroundResource(R.drawable.single_btn_select);
            neutral_btn.setText(R.string.btn_ok);
            neutral_btn.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 dialog.dismiss();
                 Intent intent = new Intent(AddDeviceStep2_4Activity.this, LinkBellSdk.getInstance().getDevAddCompleteActivityCls());
                 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                 startActivity(intent);
                 }
            });

            TextView title = (TextView) v.findViewById(R.id.title);
            TextView message = (TextView) v.findViewById(R.id.message);

            title.setText(R.string.add_device_error_title);
            String description = getString(R.string.app_can_not_support);
            message.setText(description);

            // Back and outside touches cannot dismiss it, so OK is the only way out.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }
    /**
     * Timeout or failure dialog with cancel and retry. It cannot be dismissed without a choice and
     * is skipped while the activity is finishing.
     */
    private void showConnectOutTimeDialog() {
        if (!isFinishing()) {
            View v = LayoutInflater.from(this).inflate(R.layout.custom_alert_dialog, null);
            AlertDialog.Builder ab = new AlertDialog.Builder(this, R.style.custom_dialog_style);
            ab.setView(v);
            Dialog dialog = ab.show();
            Button cancel_btn = v.findViewById(R.id.cancel_btn);
            Button neutral_btn = v.findViewById(R.id.neutral_btn);
            neutral_btn.setVisibility(View.GONE);
            cancel_btn.setText(getString(R.string.btn_cancel));
            // Cancel leaves the flow for the completion activity and clears the activities above
            // it.
            cancel_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    Intent intent = new Intent(AddDeviceStep2_4Activity.this, LinkBellSdk.getInstance().getDevAddCompleteActivityCls());
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
            Button confirm_btn = v.findViewById(R.id.confirm_btn);
            confirm_btn.setText(getString(R.string.btn_retry));
            confirm_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Retry restarts the whole attempt: the retry count and interrupt flag are
                    // reset, the 40-second timer restarts and a new connect begins. The new line
                    // starts only if the failed line was already cleared to -1 by its logout task.
                    mConnectRetryCnt = 0;
                    mIsInterrupt = false;
                    startConnectTimer();
                    toConnecDevice();
                }
            });
            TextView title = (TextView) v.findViewById(R.id.title);
            TextView message = (TextView) v.findViewById(R.id.message);

            // The failure message format takes the timeout reason string as its argument.
            String timeoutPromopt = getString(R.string.add_device_step2_2_wifi_setup_fail_reason_6);
            title.setText(R.string.add_device_step2_2_wifi_setup_fail_title);
            String description = String.format(Locale.getDefault(),
                    getString(R.string.add_device_step2_2_wifi_setup_fail_message), timeoutPromopt);
            message.setText(description);

            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Reads the launch extras, wires views and listeners, and creates the connector for the device
     * type. It then picks the entry path: AP config checks the current Wi-Fi and connects,
     * sound-wave config waits for the user, and no-config or type 14 connects at once.
     */
    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on through the wait of up to 40 seconds and the sound-wave playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_add_device_step2_4);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        mTextConnecting1 = (TextView) findViewById(R.id.tv_conneting1);
        mRemainSecText = (TextView) findViewById(R.id.tv_add_device_stop2_4_remain_time);
        mTxConnectTime = findViewById(R.id.activity_add_device_step2_4_Tx_Connect_time);
        mRlSpendVoice = findViewById(R.id.activity_add_device_step2_4_Rl_spend_voice);
        mllConnectDevice = findViewById(R.id.activity_add_device_step2_4_ll_Connect_device);
        mllConnectVoice = findViewById(R.id.activity_add_device_step2_4_ll_Connect_voice);
        not_blinking = findViewById(R.id.tv_add_device_stop2_4_not_blinking);

        tx_action = findViewById(R.id.activity_add_device_step2_4_tx_action);
        mLayoutAudioVolAlertBottomSheet = findViewById(R.id.bs_audio_volume_alert);
        mBottomSheetBehavior = BottomSheetBehavior.from(mLayoutAudioVolAlertBottomSheet);
        mBtnNext = (Button) findViewById(R.id.activity_add_device_step2_4_Btn_next);
        // Alpha 100 marks both next buttons as inactive; the sound-wave end handler raises
        // mBtnNext to 255.
        mBtnNext.getBackground().setAlpha(100);
        mStep2_4_1_Btn_next = findViewById(R.id.activity_add_device_step2_4_1_Btn_next);
        mStep2_4_1_Btn_next.getBackground().setAlpha(100);

        mSoundAnimation = findViewById(R.id.LottieAnimationView);

        // After the Lottie composition loads, layers matching the first literal key name at depth
        // 1 or 2 get their fill recoloured, and depth-2 matches of the second name get their
        // stroke recoloured. The colour is one fixed colour, applied on every frame.
        mSoundAnimation.addLottieOnCompositionLoadedListener(composition -> {
            KeyPath keyPath1 = new KeyPath("**");
            List<KeyPath> keyPaths = mSoundAnimation.resolveKeyPath(keyPath1);
            for (KeyPath single : keyPaths) {
                if (single.matches("填充 1", 2) || single.matches("填充 1", 1)) {
                    mSoundAnimation.addValueCallback(single, LottieProperty.COLOR, frameInfo -> {
                        return Color.parseColor("#32cc78");
                    });
                }else if (single.matches("描边 1", 2)) {

                    mSoundAnimation.addValueCallback(single, LottieProperty.STROKE_COLOR, frameInfo -> {
                        // 新的描边颜色，以 int 形式传入
                        return Color.parseColor("#32cc78");
                    });
                }
            }
        });

        mRippleDiffuse = (RippleDiffuse) findViewById(R.id.add_device_sound_wave_ripplediffuse);
        mCircleProgressView = (CircleProgressView) findViewById(R.id.activity_add_device_step2_4_Iv_Connect_CircleProgressView);
        mWaveViewAnimation = AnimationUtils.loadAnimation(this,
                R.anim.send_wave_view_scale);
        mEnlargeAnimation = AnimationUtils.loadAnimation(this, R.anim.note_view_zoom_animation);

        initlistener();

        // 从 Intent 中取参数
        Intent intent = getIntent();
        mDevType = intent.getIntExtra("DEV_TYPE", 0);
        mBatType = intent.getIntExtra("BAT_TYPE", 0);
        // Device types 1, 2, 8 and 21 get the blue-light prompt title and all others the green
        // one. handleMsg and showDialogBlueNot read this text back.
        if (mDevType == 1 || mDevType == 2 || mDevType == 8 || mDevType == 21) {
            not_blinking.setText(getString(R.string.dialog_blue_ray_not_bright_title));
        } else {
            not_blinking.setText(getString(R.string.dialog_green_ray_not_bright_title));
        }

        // 扫描对话框
        mScanningDialog = new ProgressDialog(this);
        mScanningDialog.setMessage(getString(R.string.add_device_step2_2_scanning_doorbell));

        // Cancelling the scanning dialog with back closes this activity; touches outside do not
        // cancel it.
        mScanningDialog.setCancelable(true);
        mScanningDialog.setCanceledOnTouchOutside(false);
        mScanningDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        toolbar.setTitle("");
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
            mToolbarTitle.setText(R.string.add_device_step2_title_ylt);
        } else {
            mToolbarTitle.setText(R.string.add_device_step2_title);
        }

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);//自定义返回图标


        mDBHelper = new DevListDatabaseHelper(this);
        mUid = intent.getStringExtra("UID");
        mWifiSsid = intent.getStringExtra("WIFI_SSID");
        mWifiPassword = intent.getStringExtra("WIFI_PWD");
        mDevicePassword = intent.getStringExtra("PASSWORD");
        mNeedNetConfig = intent.getBooleanExtra("NET_CONFIG", true);
        mIsAPConfig = intent.getBooleanExtra("AP_CONFIG", false);
        // Both SSID forms have their spaces removed so they can be compared with the current
        // network name.
        mDeviceAPSsid = LinkBellSdkConfig.PRODUCT_NAME + "_" + mUid;

        mDeviceAPSsid = mDeviceAPSsid.replace(" ", "");
        mDeviceAPSsid2 = mUid;
        mDeviceAPSsid2 = mDeviceAPSsid2.replace(" ", "");

        // Exactly one connector is created. Later uses branch on mDevType == 14 to reach it, and
        // the later BESTHOME remap only yields 20 or 21, so it stays on the same side.
        if (mDevType == 14) {
            mStationPeerConnector = new StationPeerConnector();
        } else {
            mECPeerConnector = new EasyCamPeerConnector();
        }


        mConnectRetryCnt = 0;

        // 设置音量控制键控制媒体音量
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Type 14 never uses phone-side Wi-Fi configuration, and without network config the device
        // is connected directly.
        if (mNeedNetConfig && mDevType != 14) {
            // Without AP config nothing starts here; the user sends the sound wave and then
            // presses next.
            if (mIsAPConfig) {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                WifiInfo connInfo = wm.getConnectionInfo();
                if (connInfo != null) {
                    // getSSID wraps the name in double quotes, which are stripped before matching.
                    // With no connection info neither branch runs, and the screen stays waiting.
                    String ssid = connInfo.getSSID().replace("\"", "");
                    if (ssid != null && (ssid.equals(mDeviceAPSsid) || ssid.equals(mDeviceAPSsid2))) {
                        mHandler.sendEmptyMessage(MSG_ID_CONNECT_TO_AP_SUCCESS);

                        toConnectAction();

                    } else {
                        // The phone is not on the device AP, so the user is told to join it and
                        // this step closes.
                        String message = String.format(Locale.getDefault(), getString(R.string.add_device_step2_connect_to_linkbell_alert), LinkBellSdkConfig.PRODUCT_NAME);
                        ActivtyUtil.openToast(this, message);
                        finish();
                    }
                }
            }

        } else {
            toConnectAction();
        }
    }

    /**
     * Wires the sound-wave flow. Tapping the send view plays a scale animation, and its end starts
     * smart config. Two finished plays end sending, and the next button then starts connecting.
     * The play listener is registered on the shared LinkWiFiConfigApi instance.
     */
    private void initlistener() {
        //线性气球动画监听
        mEnlargeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mRemainSecText.setText("");
            }

            // When the note zoom ends, the media volume is checked. Below half the maximum the
            // volume bottom sheet expands, otherwise it hides. Example: maximum 15 and current 7
            // gives 7 < 7.5, so the sheet expands; current 8 hides it.
            @Override
            public void onAnimationEnd(Animation animation) {
                mRemainSecText.setText(R.string.spend_voice_Describe_two);
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // 获取媒体音量最大值
                int mediaUB = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // 获取媒体音量当前值
                int mediaCV = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                if (mediaCV < (mediaUB * 0.5)) {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
                mTextConnecting1.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        //气球动画监听
        mWaveViewAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Continues only when OnClickUtils.isFastClick() returns true, the same guard the
                // click listeners use.
                if (!OnClickUtils.isFastClick()) {
                    return;
                }
                // startSetupWifi returns 0 on success. AP config always returns 0, and smart
                // config returns the SDK's result; any other value only shows an error toast.
                int result = startSetupWifi();
                Log.e("linkBell", "set ：" + result);
                // Switches to the sending state: the play count is reset, the volume sheet and
                // sound animation show, next is disabled, and the tap view hides with its ripple
                // stopped.
                if (result == 0) {
                    mSpendVoiceNumber = 0;
                    mLayoutAudioVolAlertBottomSheet.setVisibility(View.VISIBLE);
                    isSpendVoice = true;
                    mBtnNext.setClickable(false);
                    mBtnNext.setEnabled(false);
                    mBtnNext.getBackground().setAlpha(100);
                    mRlSpendVoice.setVisibility(View.GONE);
                    mSoundAnimation.setVisibility(View.VISIBLE);
                    mSoundAnimation.playAnimation();
                    tx_action.setText("");
                    mRippleDiffuse.cancelWaveAnimation();
                    if (mEnlargeAnimation != null) {
                        mSoundAnimation.startAnimation(mEnlargeAnimation);
                    }
                    mScanningDialog.dismiss();

                } else {
                    ActivtyUtil.openToast(AddDeviceStep2_4Activity.this, getString(R.string.spend_sound_wave_error_prompt));
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The send starts at the end of the scale animation, not on the click itself.
        mRlSpendVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!OnClickUtils.isFastClick()) {
                    return;
                }
                if (mWaveViewAnimation != null) {
                    mRlSpendVoice.startAnimation(mWaveViewAnimation);
                }
            }
        });

        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!OnClickUtils.isFastClick()) {
                    return;
                }
                // Next is refused with a toast until a sound wave has been sent at least once.
                if (!isSpendVoice) {
                    ActivtyUtil.openToast(AddDeviceStep2_4Activity.this, getString(R.string.spend_voice_next_error_tips));
                } else {

                    toConnectAction();
                }
            }
        });

        not_blinking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogBlueNot();
            }
        });
        LinkWiFiConfigApi.getInstance().setListener(new LinkWiFiConfigApi.PlayListener() {
            @Override
            public void onSinVoicePlayStart() {

            }

            @Override
            public void onSinVoicePlayEnd() {

                // Counts finished plays. On the second, smart config (and AP config in AP mode) is
                // stopped on a separate thread, and the UI reset is posted through mHandler so
                // that it runs on the main thread.
                mSpendVoiceNumber++;
                if (mSpendVoiceNumber >= 2) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            LinkWiFiConfigApi.getInstance().stopSmartConfig();
                            if (mIsAPConfig) {
                                LinkWiFiConfigApi.getInstance().stopAPConfig();
                            }

                        }
                    }).start();
                    mHandler.sendEmptyMessage(MSG_ID_SPEND_VOICE_END);
                }
            }
        });
    }

    /**
     * Switches from the sound-wave panel to the connecting panel, then starts the 40-second
     * countdown before the connect thread.
     */
    private void toConnectAction() {
        mllConnectVoice.setVisibility(View.GONE);
        mllConnectDevice.setVisibility(View.VISIBLE);
        startConnectTimer();
        toConnecDevice();
    }

    /**
     * Starts the connect on a new thread after a 100 ms pause. For type 14 with network config,
     * the station broadcast is started first with the device password, the raw UTC offset in
     * seconds and the address from BroastAddr.
     */
    private void toConnecDevice() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Log.e("LinkBell", "连接+!mIsInterrupt: ");
                if (mDevType == 14) {
                    Log.d("TAN", "station_BroastAddr:" + BroastAddr.getAddr(getApplicationContext()));
                    if (mNeedNetConfig) {
                        String passwordHex = mDevicePassword;
                        int ret = EasyCamApi.getInstance().startStationConfig(passwordHex, TimeZone.getDefault().getRawOffset() / 1000, BroastAddr.getAddr(getApplicationContext()));
                        Log.d("TAN", "stationConnect：" + ret);
                    }

                    // A line is started only when the connector is idle and no line is held. A
                    // retry from the timeout dialog therefore connects only if the old line's
                    // logout has already cleared mLineId.
                    if (!mStationPeerConnector.isConnecting() && mLineId < 0) {
                        Log.d("LinkBell", "Start station connect to peer");
                        mLineId = mStationPeerConnector.start(mUid, mDevicePassword);
                    }
                } else {
                    if (!mECPeerConnector.isConnecting() && mLineId < 0) {
                        Log.d("LinkBell", "Start connect to peer");
                        mLineId = mECPeerConnector.start(mUid, mDevicePassword);
                    }
                }
            }
        }).start();
    }

    /**
     * Help dialog that reuses the current not-blinking title as its text; its close button
     * dismisses it.
     */
    private void showDialogBlueNot() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_blue_ray_not_bright, null);
        Button dialog_close = view.findViewById(R.id.btn_alert_dialog_close);
        TextView tv_dialog_blue_ray_not_bright = view.findViewById(R.id.dialog_tv_blue_ray_not_bright);
        tv_dialog_blue_ray_not_bright.setText(not_blinking.getText());
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle);
        builder.setView(view);
        AlertDialog dialog = builder.show();
        dialog_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == dialog_close) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Resets the countdown to 40,000 ms and starts a thread that ticks about every 100 ms.
     */
    private void startConnectTimer() {
        mRemainMSecs = 40000;
        mIsTimerThreadRun = true;
        mTimerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mIsTimerThreadRun) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Times out once less than one tick is left. From 40,000 ms that is after 400
                    // decrements, about 40 seconds plus sleep overshoot; the timeout message is
                    // sent once and the loop exits.
                    if (mRemainMSecs < 100) {
                        mHandler.sendEmptyMessage(MSG_ID_TIMEOUT);
                        break;
                    }
                    // Each tick posts an update, so the whole-second label text changes only every
                    // tenth tick.
                    mRemainMSecs -= 100;

                    mHandler.sendEmptyMessage(MSG_ID_UPDATE_REMAIN_TIME);
                }
            }
        });

        mTimerThread.start();
    }

    /**
     * Clears the loop flag and waits for the ticker to leave its current sleep. It runs on the
     * main thread, so it can block for about one tick. Calling it again, or after the thread has
     * ended, just returns.
     */
    private void stopConnectTimer() {
        mIsTimerThreadRun = false;
        Log.d("LinkBell", "Start wait connect timer stop");
        if (mTimerThread != null) {
            try {
                mTimerThread.join();
                Log.d("LinkBell", "Wait connect timer stop success");
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Starts AP-mode configuration with the home Wi-Fi credentials, the device password and the
     * broadcast address. No status comes back from the call, so the result is always 0.
     */
    private int startAPConfig() {
        String broadcastAddress = BroastAddr.getAddr(this);

        Log.d("LinkBell", "BCastAddress:" + broadcastAddress);
        LinkWiFiConfigApi.getInstance().startAPConfig(this, mWifiSsid,
                mWifiPassword, mDevicePassword, broadcastAddress
        );
        return 0;
    }

    private int startSmartConfig() {
        int i;
        // The call is the same for every vendor except the final flag, which is true only for the
        // TEST_TOOL vendor. The SDK's return value goes back to the sound-wave starter.
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_TEST_TOOL)) {
        i = LinkWiFiConfigApi.getInstance().startSmartConfig(this, mUid, mWifiSsid,
                    mWifiPassword, mDevicePassword, true);
        } else {
        i = LinkWiFiConfigApi.getInstance().startSmartConfig(this, mUid, mWifiSsid,
                    mWifiPassword, mDevicePassword, false);
        }
        return i;
    }

    /**
     * Shows the connecting text, then picks AP or smart configuration by mIsAPConfig.
     */
    private int startSetupWifi() {
        mTextConnecting1.setVisibility(View.VISIBLE);
        if (mIsAPConfig) {
            return startAPConfig();
        } else {
            return startSmartConfig();
        }
    }

    private String intToIp(int address) {
        return (address & 0xFF)
                + "." + ((address >> 8) & 0xFF)
                + "." + ((address >> 16) & 0xFF)
                + "." + ((address >> 24) & 0xFF);
    }

    /**
     * Derives the subnet broadcast address from DHCP data, falling back to a fixed literal address
     * when DHCP info is missing or the result is all ones.
     */
    private String getBroadcastAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager.getDhcpInfo();

        if (dhcp == null) {
            return "192.168.43.255";
        }

        Log.d("LinkBell", "IPAddr:" + intToIp(dhcp.ipAddress));
        int bcastAddress = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        if (bcastAddress == -1) {
            return "192.168.43.255";
        }

        return intToIp(bcastAddress);
    }

    /**
     * Confirm-leave dialog for back and the up arrow. OK marks the attempt interrupted and stops
     * phone-side Wi-Fi config. With no line held and nothing connecting, it goes straight to the
     * completion activity; otherwise it logs the line out with FINISH, and that follow-up performs
     * the same navigation after logout.
     */
    private void showCancelDialog() {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle(R.string.add_device_step2_2_cancel_title);
        builder.setMessage(R.string.add_device_step2_2_cancel_message);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                mIsInterrupt = true;
                LinkWiFiConfigApi.getInstance().stopSmartConfig();
                if (mIsAPConfig) {
                    LinkWiFiConfigApi.getInstance().stopAPConfig();
                }

                if (mDevType != 14) {
                    if (!mECPeerConnector.isConnecting() && mLineId < 0) {
                        Class clazz = LinkBellSdk.getInstance().getDevAddCompleteActivityCls();
                        Intent intent = new Intent(AddDeviceStep2_4Activity.this,
                                clazz);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else {
                        terminateConnection(mLineId, TERMINATE_TYPE_FINISH);
                    }
                } else {
                    if (!mStationPeerConnector.isConnecting() && mLineId < 0) {
                        Class clazz = LinkBellSdk.getInstance().getDevAddCompleteActivityCls();
                        Intent intent = new Intent(AddDeviceStep2_4Activity.this,
                                clazz);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else {
                        terminateConnection(mLineId, TERMINATE_TYPE_FINISH);
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Kept in a field so that onDestroy can dismiss it if it is still showing.
        mBackCustomAlertDialog = builder.create();
        mBackCustomAlertDialog.show();
    }

    /**
     * The up arrow asks for confirmation like the back key, but the event still goes on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == android.R.id.home) {
            showCancelDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed here, so leaving always goes through the confirmation dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            showCancelDialog();
            return true;
        }

        // 媒体音量调整时提示重新按下开始
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            // During network config, volume keys re-check the media volume and show or hide the
            // volume sheet by the same half-maximum rule used after the note animation.
            if (mNeedNetConfig) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // 获取媒体音量最大值
                int mediaUB = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // 获取媒体音量当前值
                int mediaCV = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                if (mediaCV < (mediaUB * 0.5)) {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    //设计不能在后台弹出Dialog
    @Override
    protected void onStop() {

        // Marks the screen as stopped before the superclass call. Results that arrive from now on
        // are deferred into DialogType.
        isStoping = true;
        super.onStop();
    }

    /**
     * Clears the stopped flag, then replays at most one deferred result: the timeout dialog, the
     * password dialog, success navigation (with the same extras as handleMsg's success branch) or
     * the unsupported-device dialog.
     */
    @Override
    protected void onResume() {
        isStoping = false;
        switch (DialogType) {
            case DIALOG_ID_CONNECT_OUT:
                showConnectOutTimeDialog();
                break;
            case DIALOG_ID_PASSWORD_ERROR:
                showPasswordErrorDialog();
                break;
            case DIALOG_ID_CONNECT_SUCCESS:
                Intent intent = new Intent(this, AddDeviceStep3_2Activity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("USERNAME", "admin");
                intent.putExtra("PASSWORD", mDevicePassword);
                intent.putExtra("LOCK_ID", mLockId);
                intent.putExtra("NOTIFICATION_TOKEN", mNotificationToken);
                intent.putExtra("DEV_TYPE", mDevType);
                intent.putExtra("PairedDevList", mPairedDevListJson);
                intent.putExtra("VthreeDevice", isVthreeDevice);
                intent.putExtra("DeviceVerCode", mDeviceVerCode);
                startActivity(intent);
                break;
            case DIALOG_ID_BEST_HOME_CONNECT_ERROR:
                showBestHomeConnectErrorDeviceDialog();
                break;
        }
        // Reset so that each deferred result is replayed only once.
        DialogType = -1;
        super.onResume();
    }

    /**
     * Tears down in order: dismiss the cancel dialog, stop the station broadcast, drop queued
     * messages, join the timer, stop phone-side Wi-Fi config, log out any held line with FAIL (no
     * follow-up), and close the database helper.
     */
    @Override
    protected void onDestroy() {

        if (mBackCustomAlertDialog != null && mBackCustomAlertDialog.isShowing()) {
            mBackCustomAlertDialog.dismiss();
        }

        toStopStationConfig();
        // Queued messages for these codes are removed so that handleMsg does not act on a
        // destroyed screen.
        mHandler.removeMessages(MSG_ID_UPDATE_REMAIN_TIME);
        mHandler.removeMessages(MSG_ID_TIMEOUT);
        mHandler.removeMessages(MSG_ID_CONNECT_TO_AP_SUCCESS);
        mHandler.removeMessages(MSG_ID_CONFIG_NETWORK_SUCCESS);
        mHandler.removeMessages(MSG_ID_CONFIG_NETWORK_FAIL);
        mHandler.removeMessages(MSG_ID_CONFIG_NETWORK_PROMOPT2);
        mHandler.removeMessages(MSG_ID_SPEND_VOICE_END);//AVOID_HANDLE_LEAK
        stopConnectTimer();

        // Set before any logout task completes, so a RETRY follow-up already in flight does not
        // reconnect.
        mIsInterrupt = true;
        LinkWiFiConfigApi.getInstance().stopSmartConfig();
        if (mIsAPConfig) {
            LinkWiFiConfigApi.getInstance().stopAPConfig();
        }

        if (mLineId != -1) {
            terminateConnection(mLineId, TERMINATE_TYPE_FAIL);
        }
        if (mDBHelper != null) {
            mDBHelper.close();
        }
        super.onDestroy();
    }

    /**
     * A station broadcast exists only for type 14 with network config, so every other case skips
     * the SDK call.
     */
    private void toStopStationConfig() {
        if (mDevType == 14 && mNeedNetConfig) {
            Log.e("LinkBell", "stop station success");
            EasyCamApi.getInstance().stopStationConfig();
        }
    }

    /**
     * Maps the error to a reason for logging, then picks the logout follow-up. -2 gets AUTH_FAIL
     * and the password dialog. Other errors retry unless the attempt is interrupted or the retry
     * budget is spent; otherwise they end with FAIL, and the countdown keeps running to its
     * timeout.
     */
    private void onConnectFail(int errorCode, String uid) {
        String reason = "";
        // -3 leaves the reason empty. -6 is also produced locally, by onConnectCancelled, for a
        // connector timeout.
        switch (errorCode) {
            case -1:
                reason = getString(R.string.Camera_Offline);
                break;
            case -2:
                reason = getString(R.string.Unauthorized);
                break;
            case -3:
                break;
            case -4:
                reason = getString(R.string.Unknown_Reason);
                break;
            case -5:
                reason = getString(R.string.Unknown_Reason);
                break;
            case -6:
                reason = getString(R.string.Timeout);
                break;
            default:
                reason = getString(R.string.Unknown_Reason);
                break;
        }
        Log.d("LinkBell", "Connect fail:" + reason);

        // -2: authorization failed
        if (errorCode == -2) {
            terminateConnection(mLineId, TERMINATE_TYPE_AUTH_FAIL);
        } else {
            if (mIsInterrupt) {
                terminateConnection(mLineId, TERMINATE_TYPE_FAIL);
            } else if (mConnectRetryCnt++ < 500) {
                Log.d("LinkBell", "Retry connect, retryCnt:" + mConnectRetryCnt);
                terminateConnection(mLineId, TERMINATE_TYPE_RETRY);
            } else {
                terminateConnection(mLineId, TERMINATE_TYPE_FAIL);
            }
        }
    }

    /**
     * Each call runs a new ECTerminateTask on a newly created cached thread pool, so logouts do
     * not wait behind each other or behind AsyncTask's default serial executor.
     */
    private synchronized void terminateConnection(int nLineId, int terminateType) {
        Log.d("LinkBell", "Terminate connection, lineId:" + nLineId);

        new ECTerminateTask(nLineId).executeOnExecutor(Executors.newCachedThreadPool(), terminateType);
    }

    /**
     * Shown after an authorization failure. OK closes this step, and back cannot dismiss the
     * dialog.
     */
    private void showPasswordErrorDialog() {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle(R.string.add_device_step2_2_auth_fail_title);
        builder.setMessage(R.string.add_device_step2_2_auth_fail_msg);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        CustomAlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Sends language, current UTC time, time zone and battery type on the given line.
     * InitDevInfoSetCommand then logs out and reports success or failure. Language codes: zh gives
     * 1, de gives 2, anything else 0.
     */
    private void toConfigLangTime(int nLineId) {

        String languageCode = Locale.getDefault().getLanguage();
        TimeZone timeZone = TimeZone.getDefault();

        ECDevInfoParam params = new ECDevInfoParam();
        if (languageCode.equals("zh")) {
            params.setLangCode(1);
        } else if (languageCode.equals("de")) {
            params.setLangCode(2);
        } else {
            params.setLangCode(0);
        }

        // Epoch seconds, narrowed to int.
        params.setUtcTimeSec((int) (Calendar.getInstance().getTimeInMillis() / 1000));
        // The raw offset leaves out daylight saving. Example: UTC+8 gives 28,800,000 ms, sent as
        // 28,800.
        params.setTimeZone(timeZone.getRawOffset() / 1000);
        params.setBatType(mBatType);

        InitDevInfoSetCommand cmd = new InitDevInfoSetCommand(nLineId, params);
        ECCommander.getInstance().send(cmd);
    }

    /**
     * Unguarded start used by the RETRY follow-up on a worker thread; onPostExecute has just
     * cleared the previous line from mLineId.
     */
    private void toConnectStationOrCamDoor() {
        if (mDevType == 14) {
            mLineId = mStationPeerConnector.start(mUid, mDevicePassword);
        } else {
            mLineId = mECPeerConnector.start(mUid, mDevicePassword);
        }
    }

    /**
     * Returns false to the base-class hook, so leaving this screen is handled by onKeyDown, the
     * toolbar and the cancel dialog.
     */
    @Override
    protected boolean supportSlideBack() {
        return false;
    }

    /**
     * EasyCam connector for every type except 14. Results come back through onConnectResult or
     * onConnectCancelled.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {
        static final int CONNECT_TIMEOUT = 30 * 1000;

        public int start(String pid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + pid);
            // Connects with the device password, the broadcast address and a 30-second connector
            // timeout, which is separate from this screen's 40-second countdown.
            return super.start(7, pid, password, BroastAddr.getAddr(getApplicationContext()), CONNECT_TIMEOUT, 0, 0);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {

        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken,
                                       int isCharging, int batPercent, int errorCode) {

            // Results are dropped while the activity is finishing, and so are results for any line
            // other than the one in mLineId.
            if (!isFinishing()) {
                if (mLineId != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }

                if (errorCode == 0) {

                    // Now connected, AP-mode sending is no longer needed. The line then reads
                    // device info through EcGetDeviceInfoCommand, which decides the next step.
                    if (mIsAPConfig) {
                        LinkWiFiConfigApi.getInstance().stopAPConfig();
                    }

                    mLineId = handle;
                    // The notification token is taken from the notificationToken field of the
                    // connect result.
                    mNotificationToken = notificationToken;
                    ECDevInfoParam parmas = new ECDevInfoParam();
                    EcGetDeviceInfoCommand cmd = new EcGetDeviceInfoCommand(mLineId, parmas);
                    ECCommander.getInstance().send(cmd);
                } else {
                    onConnectFail(errorCode, uid);
                }
            }
        }

        /**
         * A cancel without timeout closes the screen. A connector timeout is treated as error -6
         * and retries through onConnectFail.
         */
        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!timeout) {
                finish();
            } else {
                onConnectFail(-6, uid);
            }
        }
    }
    /**
     * Reads device info on the open line and branches on whether the device reports a capability
     * block.
     */
    private class EcGetDeviceInfoCommand extends ECDevInfoGetCommand {
        public EcGetDeviceInfoCommand(int nLineId, ECDevInfoParam params) {
            super(nLineId, params);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoGetCommand cmd, ECDevInfoParam params) {
            super.onCommandSuccess(cmd, params);

            if (isFinishing()) {
                return;
            }
            // The firmware version code goes to the next step as DeviceVerCode.
            mDeviceVerCode = params.getFWVerCode();
            // No capability block, so isVthreeDevice stays -1. A BESTHOME build rejects the
            // device, and other builds continue like a capable device.
            if (params.getCapability() == null) {
                if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_BESTHOME)) {
                    terminateConnection(mLineId, TERMINATE_TYPE_SUCCESSED);
                    mHandler.sendEmptyMessage(MSG_ID_BEST_HOME_ERROR_DEVICE);
                }else {
                    // With network config, language and time are set before finishing. Without it,
                    // the line is logged out and success is reported directly.
                    if (mNeedNetConfig) {
                        toConfigLangTime(mLineId);
                    } else {
                        terminateConnection(mLineId, TERMINATE_TYPE_SUCCESSED);
                        mHandler.sendEmptyMessage(MSG_ID_CONFIG_NETWORK_SUCCESS);
                    }
                }
            } else {
                // Capability present: the device is flagged for the next step with 300, and on
                // BESTHOME builds the reported type is remapped (0 or 2 to 20, 1 to 21). Other
                // reported values leave mDevType unchanged.
                isVthreeDevice = 300;
                if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_BESTHOME)) {
                    if (params.getCapability().getDevType() == 0 || params.getCapability().getDevType() == 2) {
                        mDevType = 20;
                    }else if (params.getCapability().getDevType() == 1) {
                        mDevType = 21;
                    }
                }
                if (mNeedNetConfig) {
                    toConfigLangTime(mLineId);
                } else {
                    terminateConnection(mLineId, TERMINATE_TYPE_SUCCESSED);
                    mHandler.sendEmptyMessage(MSG_ID_CONFIG_NETWORK_SUCCESS);
                }
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            if (isFinishing()) {
                return;
            }

            // The info read failed: log out without follow-up and report a configuration failure,
            // which stops the countdown and offers a retry.
            terminateConnection(mLineId, TERMINATE_TYPE_SUCCESSED);
            mHandler.sendEmptyMessage(MSG_ID_CONFIG_NETWORK_FAIL);
        }

    }
    /**
     * Station connector used when mDevType is 14. On success it asks the station for its paired
     * device list.
     */
    private class StationPeerConnector extends ESPeerConnector {
        static final int CONNECT_TIMEOUT = 30 * 1000;

        public int start(String pid, String password) {
            Log.d("LinkBell", "Start station connect to peer:" + pid);
            return super.start(7, pid, "", password, CONNECT_TIMEOUT, 0, 0);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {

        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken,
                                       int isCharging, int batPercent, int errorCode) {


            // The same finishing and stale-handle checks as the EasyCam connector.
            if (!isFinishing()) {
                if (mLineId != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }
                Log.d("LinkBell", "station connect success" + errorCode);
                if (errorCode == 0) {
                    mLineId = handle;
                    mNotificationToken = notificationToken;

                    // This path has no device-info or language/time step; the device-list reply
                    // completes it.
                    ESDevListParam cmdParam = new ESDevListParam();
                    GetDevListCommand cmd = new GetDevListCommand(handle, cmdParam);
                    ECCommander.getInstance().send(cmd);
                } else {
                    Log.d("LinkBell", "station errorCode:" + errorCode);
                    onConnectFail(errorCode, uid);
                }
            }
        }

        /**
         * Mirrors the EasyCam connector: a user cancel finishes the screen, and a timeout becomes
         * error -6.
         */
        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!timeout) {
                finish();
            } else {
                onConnectFail(-6, uid);
            }
        }
    }

    /**
     * Turns the station's paired device list into JSON for the next step. Success and failure both
     * end the line with SUCCESSED and post CONFIG_NETWORK_SUCCESS, failure with an empty string.
     */
    private class GetDevListCommand extends ESGetDevListCommand {
        public GetDevListCommand(int lineId, ESDevListParam params) {
            super(lineId, params);
        }

        @Override
        protected void onCommandSuccess(ESGetDevListCommand cmd, ESDevListParam params) {

            terminateConnection(mLineId, TERMINATE_TYPE_SUCCESSED);
            Log.d("LinkBell", params.getDevList().size() + "---ESDevListParam");
            String json = "";
            // Only a non-empty list is serialized with Gson, and a serialization exception leaves
            // json empty.
            if (params.getDevList() != null && params.getDevList().size() > 0) {
                Log.d("TAN", "开始解析json");
                List<ESDevListParam.ESDevListInfo> dropInfos = params.getDevList();
                Gson gson = new Gson();
                try {
                    json = gson.toJson(dropInfos);
                    Log.d("TAN", "json" + json);
                } catch (Exception e) {
                    Log.d("TAN", e.getMessage());
                }
            }
            // obtainMessage returns a pooled Message already targeted at mHandler; the success
            // branch reads msg.obj back.
            Message msg = mHandler.obtainMessage();
            msg.obj = json;
            msg.what = MSG_ID_CONFIG_NETWORK_SUCCESS;

            mHandler.sendMessage(msg);
        }

        @Override
        protected void onCommandFail(int errorCode) {

            terminateConnection(mLineId, TERMINATE_TYPE_SUCCESSED);
            Message msg = mHandler.obtainMessage();
            msg.obj = "";
            msg.what = MSG_ID_CONFIG_NETWORK_SUCCESS;
            mHandler.sendMessage(msg);
        }
    }


    /**
     * Holds the activity weakly so that queued messages do not keep it alive. Messages that arrive
     * after it has been collected are dropped.
     */
    private static class MyHandler extends Handler {
        private WeakReference<AddDeviceStep2_4Activity> reference;

        public MyHandler(AddDeviceStep2_4Activity activity) {
            reference = new WeakReference<AddDeviceStep2_4Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AddDeviceStep2_4Activity activity = reference.get();
            if (activity != null) {
                activity.handleMsg(msg);
            }
        }
    }

    /**
     * Logs out one line in the background with the station or EasyCam call, chosen by mDevType.
     * onPostExecute runs on the main thread and clears mLineId when it still holds this line,
     * whatever the type. FINISH (go to the completion screen), AUTH_FAIL (password dialog) and RETRY (reconnect
     * unless interrupted) do more. FAIL and SUCCESSED only clear the line.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mHandle = -1;
        /**
         * Overwritten from the execute argument in doInBackground and read in onPostExecute;
         * AsyncTask makes that write visible on the main thread.
         */
        private int mType = TERMINATE_TYPE_FINISH;

        public ECTerminateTask(int handle) {
            mHandle = handle;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Integer... params) {

            mType = params[0];
            Log.d("LinkBell", "start logout, handle:" + mHandle);
            int ret;
            // The logout call matches the connector used: station logout for type 14, EasyCam
            // logOut otherwise. The return value is only logged.
            if (mDevType == 14) {
                ret = EasyCamApi.getInstance().logoutStation(mHandle);
            } else {
                ret = EasyCamApi.getInstance().logOut(mHandle);
            }

            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mHandle);
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            if (mLineId == mHandle) {
                mLineId = -1;
            }
            Log.e("TAN", "onPostExecute--mType：" + mType);
            switch (mType) {
                case TERMINATE_TYPE_FINISH:
                    Intent intent = new Intent(AddDeviceStep2_4Activity.this, LinkBellSdk.getInstance().getDevAddCompleteActivityCls());
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    break;
                case TERMINATE_TYPE_AUTH_FAIL:
                    stopConnectTimer();
                    // Stops the countdown, then shows or defers the password dialog unless the
                    // activity is finishing.
                    if (!isFinishing()) {
                        if (isStoping) {
                            DialogType = DIALOG_ID_PASSWORD_ERROR;
                        } else {
                            showPasswordErrorDialog();
                        }
                    }
                    break;
                case TERMINATE_TYPE_RETRY:
                    // Reconnects on a new thread unless the attempt was interrupted between the
                    // failure and now.
                    if (!mIsInterrupt) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                toConnectStationOrCamDoor();
                            }
                        }).start();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles the result of the language/time set. Both outcomes log out without follow-up, then
     * report success (next step) or failure (retry dialog).
     */
    private class InitDevInfoSetCommand extends ECDevInfoSetCommand {
        InitDevInfoSetCommand(int nLineId, ECDevInfoParam params) {
            super(nLineId, params);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoSetCommand cmd, ECDevInfoParam params) {
            terminateConnection(mLineId, TERMINATE_TYPE_SUCCESSED);
            mHandler.sendEmptyMessage(MSG_ID_CONFIG_NETWORK_SUCCESS);
        }

        @Override
        protected void onCommandFail(int errorCode) {
            terminateConnection(mLineId, TERMINATE_TYPE_SUCCESSED);
            mHandler.sendEmptyMessage(MSG_ID_CONFIG_NETWORK_FAIL);
        }
    }
}
