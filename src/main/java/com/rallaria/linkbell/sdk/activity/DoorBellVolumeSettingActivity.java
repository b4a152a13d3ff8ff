/*
 * Lets the user read and change a doorbell's speaker, ring and mic volume and its indicator switch
 * over a peer connection. onResume reads the stored password and starts a connection through one
 * of two connector types, picked by device type. A successful connection result sends a get
 * command, and its reply drives toGetInfoSuccess, which fills and shows the controls. The seek
 * bars and the save button write into the one shared mECDevInfoParam, which the save button then
 * sends in a set command. onPause ends the connection and clears mHandle, so each resume
 * reconnects from scratch.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDevInfoGetCommand;
import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ECDevInfoSetCommand;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.ImmersionBarUtil;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;
import com.rallaria.linkbell.sdk.widget.RingSeekBar;
import com.rallaria.linkbell.sdk.widget.SwitchView;

import java.util.concurrent.Executors;

/**
 * 音量和灯开关设置
 */
public class DoorBellVolumeSettingActivity extends SwipeBackBaseActivity {

    private DevListDatabaseHelper mDBHelper;
    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private CustomAlertDialog mCustomAlertDialog;
    private EasyCamPeerConnector mECPeerConnector;
    private StationPeerConnector mStationPeerConnector;
    /**
     * Handle of the current connection attempt, or -1 when none is open. Each start or retry
     * stores its return value here, and connection results carrying any other handle are dropped.
     */
    private int mHandle = -1;
    private RingSeekBar mSpkVolumeSeekBar;
    private RingSeekBar mRingVolumeSeekBar;
    private RingSeekBar mMicVolumeSeekBar;
    private SwitchView mSwIndicatorOnOff;
    private LinearLayout mLayoutSpkVol, mLayoutRingVolume, mLayoutIndicatorOnOff, mLayoutMicVolume;
    private String mUid;
    private LoadingDialog mLoadingDialog;
    private Button mBtnSave;
    /**
     * The one parameter object shared by the get command, the seek bar listeners and the set
     * command, so edits made on screen are what the save button sends.
     */
    private ECDevInfoParam mECDevInfoParam;
    /**
     * Terminate types passed to ECTerminateTask: only TERMINATE_TYPE_FINISH makes the task finish
     * the activity after logout.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;
    private AlertDialog mConnectFailDialog;
    /**
     * Device type from the intent. Every place that picks a connector, a logout call or a retry
     * path tests the range 0x0300 to 0x0305 for station devices.
     */
    private int mDevType = 0;
    private RelativeLayout mInfraredNightVisionLayout;
    private String mDevMac;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_door_bell_volume_setting);
        ImmersionBarUtil.setTopBar(this, R.id.volume_setting_top_view);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        mSpkVolumeSeekBar = (RingSeekBar) findViewById(R.id.sb_doorbell_setting_volume);
        mRingVolumeSeekBar = (RingSeekBar) findViewById(R.id.sb_doorbell_setting_ring_volume);
        mMicVolumeSeekBar = (RingSeekBar) findViewById(R.id.sb_doorbell_setting_mic_volume);
        mSwIndicatorOnOff = (SwitchView) findViewById(R.id.sw_doorbell_setting_audio_indicator);
        mLayoutSpkVol = (LinearLayout) findViewById(R.id.layout_doorbell_audio_indicator_setting_spk_vol);
        mLayoutRingVolume = (LinearLayout) findViewById(R.id.layout_doorbell_audio_indicator_setting_ring_vol);
        mLayoutIndicatorOnOff = (LinearLayout) findViewById(R.id.layout_doorbell_audio_indicator_indicator_onoff);
        mLayoutMicVolume = (LinearLayout) findViewById(R.id.layout_doorbell_audio_indicator_setting_mic_vol);
        mBtnSave = (Button) findViewById(R.id.btn_audio_indicator_setting_save);
        mInfraredNightVisionLayout = (RelativeLayout) findViewById(R.id.layout_doorbell_infrared_night_vision);

        mToolbar.setTitle("");
        mToolbarTitle.setText(R.string.doorbell_setting_volume_and_led_switch);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);//显示返回按钮
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);


        mLoadingDialog = new LoadingDialog.Builder(this).setCancelable(false).create();
        mUid = getIntent().getStringExtra("UID");
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mDBHelper = new DevListDatabaseHelper(this);

        Log.e("TAN", "设备类型 " + mDevType + "--");
        // Station devices also need the MAC from the intent. Only the matching connector is
        // created, so the other connector field stays null for this screen's whole life.
        if (mDevType >= 0x0300 && mDevType <= 0x0305) {
            mDevMac = getIntent().getStringExtra("DEV_MAC");
            mStationPeerConnector = new StationPeerConnector();
        } else {
            mECPeerConnector = new EasyCamPeerConnector();
        }

        mECDevInfoParam = new ECDevInfoParam();

        // Each bar mirrors its progress into the custom ring view while dragging, but writes the
        // value into the shared parameter only when the touch stops.
        mSpkVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.e("TAN", "onProgressChanged " + progress);
                mSpkVolumeSeekBar.setmProgress(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("LinkBell", "Set volume to:" + seekBar.getProgress());
                mECDevInfoParam.setTalkVol(seekBar.getProgress());
            }
        });
        mRingVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mRingVolumeSeekBar.setmProgress(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mECDevInfoParam.setRingVolume(seekBar.getProgress());
            }
        });
        mMicVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mMicVolumeSeekBar.setmProgress(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mECDevInfoParam.setMicVolume(seekBar.getProgress());
            }
        });
        // The dialog is made non-cancelable for the save, since cancelling it during a connect
        // would finish the screen. A negative send result means the command was never queued, so
        // no callback will dismiss the dialog and it is dismissed here.
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoadingDialog.setCancelable(false);
                mLoadingDialog.toShow();
                EasyCamDevInfoSetCommand cmd = new EasyCamDevInfoSetCommand(mHandle, mECDevInfoParam);
                // The switch state is copied into the shared parameter on save rather than on
                // toggle, so the value sent is whatever the switch shows at click time.
                mECDevInfoParam.setIndicatorEnable(mSwIndicatorOnOff.isOpened() ? 1 : 0);
                if (ECCommander.getInstance().send(cmd) < 0) {// 设置指令失败
                    mLoadingDialog.toDismiss();
                    showSetParamFailDialog();
                }
            }
        });
        // The UID, type and MAC are passed on so the light screen can open its own connection. For
        // non-station devices the MAC is null.
        mInfraredNightVisionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DoorBellVolumeSettingActivity.this, LightSettingActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("DEV_TYPE", mDevType);
                intent.putExtra("DEV_MAC", mDevMac);
                startActivity(intent);
            }
        });
    }

    @Override
    protected boolean isShowWhiteBar() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        String passwd = null;

        // The password sits in column 5 of the device row. If the row is missing or the read
        // throws, the exception is only printed and the connection starts with a null password.
        if (null != mUid) {
            Cursor c = null;
            try {
                c = mDBHelper.query(mUid);
                c.moveToFirst();
                passwd = c.getString(5);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (null != c) {
                c.close();
            }
        }
        // Dialogs left from before the pause are dismissed because the connection they reported on
        // was already ended in onPause.
        if (mConnectFailDialog != null && mConnectFailDialog.isShowing()) {
            mConnectFailDialog.dismiss();
        }
        if (mCustomAlertDialog != null && mCustomAlertDialog.isShowing()) {
            mCustomAlertDialog.dismiss();
        }
        // A new connection starts only when none is in progress and no handle is held, so a resume
        // during an ongoing connect does not start a second one.
        if (mDevType >= 0x0300 && mDevType <= 0x0305) {
            if (!mStationPeerConnector.isConnecting() && mHandle < 0) {
                mHandle = mStationPeerConnector.start(mUid, passwd, mDevMac);
            }
        } else {
            if (mHandle < 0 && !mECPeerConnector.isConnecting()) {
                mHandle = mECPeerConnector.start(mUid, passwd);
            }
        }
    }

    @Override
    public void onPause() {
        // Uses the FAIL type so the logout does not finish the activity. mHandle is reset to -1,
        // which lets onResume reconnect.
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper is dropped after closing so no later call can use a closed database.
        if (null != mDBHelper) {
            mDBHelper.close();
            mDBHelper = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shown when the settings could not be read. With nothing to edit, its OK button closes the
     * screen, and the dialog cannot be cancelled.
     */
    private void showGetParamFailDialog() {
        if (!isFinishing()) {
            mCustomAlertDialog = new CustomAlertDialog.Builder(DoorBellVolumeSettingActivity.this)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(DoorBellVolumeSettingActivity.this.getString(R.string.doorbell_setting_get_param_fail))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            DoorBellVolumeSettingActivity.this.finish();
                        }
                    }).create();
            mCustomAlertDialog.setCancelable(false);
            mCustomAlertDialog.show();
        }
    }

    /**
     * Shown when a set command fails to send or the device rejects it. OK closes the screen
     * without retrying.
     */
    private void showSetParamFailDialog() {
        mCustomAlertDialog = new CustomAlertDialog.Builder(DoorBellVolumeSettingActivity.this)
                .setTitle(R.string.Unfortunately)
                .setMessage(DoorBellVolumeSettingActivity.this.getString(R.string.doorbell_setting_set_param_fail))
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        DoorBellVolumeSettingActivity.this.finish();
                    }
                }).create();
        mCustomAlertDialog.setCancelable(false);
        mCustomAlertDialog.show();
    }

    /**
     * Shown by toGetInfoSuccess when the reported talk volume is outside 0 to 100. It closes the
     * screen on OK.
     */
    private void showFWVersionTooOldAlertDialog() {
        if (!isFinishing()) {
            mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.fw_version_too_old_alert_title)
                    .setMessage(this.getString(R.string.fw_version_too_old_alert_msg))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            DoorBellVolumeSettingActivity.this.finish();
                        }
                    }).create();
            mCustomAlertDialog.setCancelable(false);
            mCustomAlertDialog.show();
        }
    }

    /**
     * Get command bound to this activity: success fills the controls, failure shows the
     * read-failure dialog. Both paths do nothing once the activity is finishing.
     */
    private class EasyCamDevInfoGetCommand extends ECDevInfoGetCommand {
        EasyCamDevInfoGetCommand(int handle, ECDevInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoGetCommand command, ECDevInfoParam ECDevInfoParam) {
            Log.d("LinkBell", "ECDevInfoGetCommand onCommandSuccess");
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                toGetInfoSuccess(ECDevInfoParam);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "ECDevInfoGetCommand onCommandFail, errorCode:" + errorCode);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showGetParamFailDialog();
            }
        }
    }

    /**
     * Set command bound to this activity: success only removes the loading dialog, and the screen
     * stays open for more edits.
     */
    private class EasyCamDevInfoSetCommand extends ECDevInfoSetCommand {
        EasyCamDevInfoSetCommand(int handle, ECDevInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoSetCommand command, ECDevInfoParam ECDevInfoParam) {
            Log.d("LinkBell", "ECDevInfoGetCommand onCommandSuccess");
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "ECDevInfoGetCommand onCommandFail, errorCode:" + errorCode);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showSetParamFailDialog();
            }
        }
    }

    /**
     * Connector for non-station devices. It keeps the last UID and password so retry can repeat
     * the same start.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {
        static final int CONNECT_TIMEOUT = 30000;// ms
        private String mUid, mPassword;

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);

            mUid = uid;
            mPassword = password;

            // Client type 7, the broadcast address for local discovery and a 30000 ms timeout are
            // passed. The result is a handle, stored by the caller in mHandle.
            return super.start(
                    7,//客户端类型
                    uid,//目标设备id
                    password,//目标设备密码
                    BroastAddr.getAddr(getApplicationContext()),//广播地址
                    CONNECT_TIMEOUT,//连接超时时长ms
                    0,
                    0);
        }

        public int retry() {
            return start(mUid, mPassword);
        }

        /**
         * While connecting, the loading dialog can be cancelled, and cancelling closes the screen.
         * The save button later makes it non-cancelable again.
         */
        @Override
        protected void onPreparedConnection(int handle, String uid) {
            if (!isFinishing()) {
                mLoadingDialog.setCancelable(true);
                mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        DoorBellVolumeSettingActivity.this.finish();
                    }
                });
                mLoadingDialog.toShow();
            }
        }

        /**
         * Runs for every finished attempt. A result is used only if its handle still equals
         * mHandle: for example, after onPause sets mHandle to -1, a late result for handle 5 is
         * ignored.
         */
        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            if (!isFinishing()) {
                if (mHandle != handle) {// 忽略旧的连接结果
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }

                // On success the get command is sent at once. Its reply, not this callback,
                // dismisses the loading dialog.
                if (errorCode == 0) {
                    mHandle = handle;

                    EasyCamDevInfoGetCommand cmd = new EasyCamDevInfoGetCommand(mHandle, mECDevInfoParam);
                    if (ECCommander.getInstance().send(cmd) < 0) {// 获取指令失败
                        mLoadingDialog.toDismiss();
                        showGetParamFailDialog();
                    }
                } else {
                    mLoadingDialog.toDismiss();
                    onConnectFail(errorCode, uid);
                }
            }
        }

        /**
         * A cancel() closes the screen quietly. A timeout is reported like an offline device (-1),
         * which offers Retry.
         */
        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }
            if (!timeout) {
                finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }

    /**
     * Connector for station devices. It starts with UID, MAC and password in that order and keeps
     * them for retry.
     */
    private class StationPeerConnector extends ESPeerConnector {
        static final int CONNECT_TIMEOUT = 30000;// ms
        String mUid, mPassword, mMac;

        public int start(String uid, String password, String mac) {
            Log.d("LinkBell", "Start station connect to peer:" + uid + "---" + mac);
            mUid = uid;
            mPassword = password;
            mMac = mac;
            return super.start(
                    7,
                    uid,
                    mac,
                    password,
                    CONNECT_TIMEOUT,
                    0,
                    0);
        }

        public int retry() {
            // Returns -1 without starting anything when a connection is already in progress. The
            // caller stores that -1 in mHandle.
            if (!mStationPeerConnector.isConnecting()) {
                return start(mUid, mPassword, mMac);
            }
            return -1;
        }

        /**
         * Same cancel behaviour as the other connector: cancelling the loading dialog while
         * connecting closes the screen.
         */
        @Override
        protected void onPreparedConnection(int handle, String uid) {
            mLoadingDialog.setCancelable(true);
            mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    DoorBellVolumeSettingActivity.this.finish();
                }
            });
            mLoadingDialog.toShow();
        }

        /**
         * Same stale-handle check and success path as the other connector, sending the same get
         * command on the new handle.
         */
        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            if (!isFinishing()) {
                if (mHandle != handle) {// 忽略旧的连接结果
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }

                Log.d("LinkBell", "station connect success" + errorCode);
                if (errorCode == 0) {
                    mHandle = handle;
                    EasyCamDevInfoGetCommand cmd = new EasyCamDevInfoGetCommand(mHandle, mECDevInfoParam);
                    if (ECCommander.getInstance().send(cmd) < 0) {
                        mLoadingDialog.toDismiss();
                        showGetParamFailDialog();
                    }
                } else {
                    Log.d("LinkBell", "station errorCode:" + errorCode);
                    mLoadingDialog.toDismiss();

                    onConnectFail(errorCode, uid);
                }
            }
        }

        /**
         * Same handling as the other connector: a plain cancel closes the screen, and a timeout is
         * reported as error -1 with a Retry option.
         */
        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }
            if (!timeout) {
                finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }

    /**
     * Logs out a handle captured at creation, so a new connection stored in mHandle afterwards is
     * not affected. The logout call matches the device type.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mLocalHandle = -1;
        private int mType = TERMINATE_TYPE_FINISH;

        private ECTerminateTask(int handle) {
            mLocalHandle = handle;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // The type arrives as the first execute argument and is read here, on the background
            // thread, before onPostExecute checks it.
            mType = params[0];

            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            int ret = 0;
            if (mDevType >= 0x0300 && mDevType <= 0x0305) {
                ret = EasyCamApi.getInstance().logoutStation(mLocalHandle);
            } else {
                ret = EasyCamApi.getInstance().logOut(mLocalHandle);
            }

            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after logout. For TERMINATE_TYPE_FAIL the screen stays open,
            // which lets the retry dialog and onResume reconnect.
            if (mType == TERMINATE_TYPE_FINISH) {
                finish();
            }
        }
    }

    /**
     * Maps the error code to a hint, ends the current connection, then offers Retry or Cancel. For
     * example, code -2 gives a message of the connect-fail text, then " (-2)" and a new line, then
     * the unauthorized hint.
     */
    private void onConnectFail(final int errorCode, String uid) {
        String errHint = "";
        switch (errorCode) {
            case -1:
                errHint = getString(R.string.Camera_Offline);//设备处于离线状态
                break;
            case -2:
                errHint = getString(R.string.Unauthorized);//授权失败，请检查密码输入是否正确
                break;
            // Code -3 leaves the hint empty, so the message holds only the connect-fail text and
            // the code.
            case -3:
                break;
            case -4:
                errHint = getString(R.string.Unknown_Reason);//不知名错误
                break;
            case -5:
                errHint = getString(R.string.Unknown_Reason);//不知名错误
                break;
            case -6:
                errHint = getString(R.string.Timeout);//等待超时，请检测Wi-Fi或数据连接是否可用
                break;
            default:
                errHint = getString(R.string.Unknown_Reason);//不知名错误
                break;
        }

        Log.d("LinkBell", "Connect fail:" + errHint);

        // The failed handle is logged out and mHandle becomes -1 before the dialog appears, so a
        // retry starts from a clean state.
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        if (!isFinishing()) {
            mConnectFailDialog = new AlertDialog.Builder(DoorBellVolumeSettingActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(
                            getString(R.string.Connect_Fail) + " (" + errorCode + ")" + "\n" + errHint)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry stores the new handle so its result passes the stale-handle
                            // check. For stations, -1 is stored when a connect is already running,
                            // and that attempt's result is then ignored.
                            if (mDevType >= 0x0300 && mDevType <= 0x0305) {
                                mHandle = mStationPeerConnector.retry();
                            } else {
                                mHandle = mECPeerConnector.retry();
                            }
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DoorBellVolumeSettingActivity.this.finish();
                        }
                    })
                    .create();
            mConnectFailDialog.show();
        }
    }

    /**
     * Hands the current handle to a background logout and clears mHandle at once, so callers can
     * start a new connection right away.
     */
    private synchronized void terminateConnection(final boolean delay, int type) {
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), type);
        mHandle = -1;
    }

    /**
     * Shows each control only when the device reported a usable value for it. The value -1 marks
     * an unsupported setting for ring volume, mic volume and the indicator.
     */
    private void toGetInfoSuccess(ECDevInfoParam ecDevInfoParam) {
        // A talk volume outside 0 to 100 is read as firmware too old. The dialog is shown, but the
        // rest of this method still runs.
        if (ecDevInfoParam.getTalkVol() >= 0 && ecDevInfoParam.getTalkVol() <= 100) {
            mSpkVolumeSeekBar.setProgress(ecDevInfoParam.getTalkVol());
            mLayoutSpkVol.setVisibility(View.VISIBLE);
        } else {
            showFWVersionTooOldAlertDialog();
        }

        // Ring volume needs both a reported value and one of types 0x0001, 0x0002, 0x0008, 0x0300
        // or 0x0301. For example, type 0x0302 with ring volume 50 keeps the row hidden.
        if (ecDevInfoParam.getRingVolume() != -1) {
            //仅这些设备类型显示铃声音量
            if (mDevType == 0x0002 || mDevType == 0x0001 || mDevType == 0x0008
                    || mDevType == 0x0301 || mDevType == 0x0300) {
                int spkVolProgress = ecDevInfoParam.getRingVolume();
                mRingVolumeSeekBar.setProgress(spkVolProgress);
                mLayoutRingVolume.setVisibility(View.VISIBLE);
            } else {
                mLayoutRingVolume.setVisibility(View.GONE);
            }
        } else {
            mLayoutRingVolume.setVisibility(View.GONE);
        }

        // The mic row follows only the reported value, with no device type check.
        if (ecDevInfoParam.getMicVolume() != -1) {
            mMicVolumeSeekBar.setProgress(ecDevInfoParam.getMicVolume());
            mLayoutMicVolume.setVisibility(View.VISIBLE);
        } else {
            mLayoutMicVolume.setVisibility(View.GONE);
        }

        // For this vendor the row is always hidden, but the switch still takes the device's state.
        // Save therefore sends back the indicator value that was read.
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
            //该厂商不显示音频指示灯的开关
            if (ecDevInfoParam.getIndicatorEnable() == 1) {
                mSwIndicatorOnOff.setOpened(true);
                mLayoutIndicatorOnOff.setVisibility(View.GONE);
            } else if (ecDevInfoParam.getIndicatorEnable() == 0) {
                mSwIndicatorOnOff.setOpened(false);
                mLayoutIndicatorOnOff.setVisibility(View.GONE);
            } else {
                mLayoutIndicatorOnOff.setVisibility(View.GONE);
            }
        } else {
            if (ecDevInfoParam.getIndicatorEnable() == 1) {
                mSwIndicatorOnOff.setOpened(true);
                mLayoutIndicatorOnOff.setVisibility(View.VISIBLE);
            } else if (ecDevInfoParam.getIndicatorEnable() == 0) {
                mSwIndicatorOnOff.setOpened(false);
                mLayoutIndicatorOnOff.setVisibility(View.VISIBLE);
            } else {
                mLayoutIndicatorOnOff.setVisibility(View.GONE);
            }
        }

        // Any non-null capability shows the night vision entry. Nothing here hides it, so its
        // starting visibility comes from the layout.
        if (ecDevInfoParam.getCapability() != null) {
            mInfraredNightVisionLayout.setVisibility(View.VISIBLE);
        }
    }
}
