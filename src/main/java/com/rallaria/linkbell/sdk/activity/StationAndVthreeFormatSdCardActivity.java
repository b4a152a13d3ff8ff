/*
 * Shows the memory card's total and used space for a device picked by the UID and DEV_TYPE intent
 * extras, and lets the user format the card. onCreate builds one of two connectors, depending on
 * whether the type falls in 768 to 773, and onResume reads the password from the device database
 * and starts a connection whose handle is kept in mHandle. When a connect result carrying that
 * handle succeeds, a device-info command is sent, and its success callback feeds toGetSdTotal,
 * which shows a no-card dialog, the card-error layout or the usage wave. Formatting sends a format
 * command on the same handle, only for types outside the range, and its callback redraws the wave.
 * onConnectFail and onPause log out through ECTerminateTask and reset mHandle to -1, so the next
 * onResume or retry opens a fresh connection.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDevInfoGetCommand;
import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECSdFormatCommand;
import com.rallaria.easycamsdk.ECSdFormatParam;
import com.rallaria.easycamsdk.ESDevInfoGetCommand;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;
import com.rallaria.linkbell.sdk.widget.WaterWaveView;

import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * @ description: 基站设备（4G）和V3设备格式化sd卡
 */
public class StationAndVthreeFormatSdCardActivity extends SwipeBackBaseActivity {

    /**
     * Types handed to ECTerminateTask as its execute argument; only TERMINATE_TYPE_FINISH makes
     * the task close the activity once logout returns.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;
    private static final int TERMINATE_TYPE_RECONNECT = 3;
    /**
     * Only one of the two connectors is created in onCreate, chosen by mDeviceType; the other
     * stays null, so each use of either one sits behind the same 768 to 773 range test.
     */
    private EasyCamPeerConnector mDeviceCamPeerConnector;
    /**
     * 基站设备连接
     */
    private StationPeerConnector mStationPeerConnector;
    /**
     * Filled in onResume from the device database and passed to the connector's start; it stays
     * null if the lookup throws on the first resume.
     */
    private String mUid;
    private String mPassword;
    /**
     * Defaults to -1 when the DEV_TYPE extra is absent, which falls outside 768 to 773 and so
     * takes the EasyCamPeerConnector path.
     */
    private int mDeviceType = -1;
    private LoadingDialog mLoadingDialog;
    private AlertDialog mConnectFailDialog;

    /**
     * Handle of the current connection, or -1 when there is none. It is set from the connector's
     * start or retry return value, checked against each connect result, used by every command
     * sent, and reset to -1 by terminateConnection.
     */
    private int mHandle = -1;
    private LinearLayout mMemoryCardLayout;
    private RelativeLayout mFormatSdLayout;
    private WaterWaveView mSdWaterWaveView;
    private LinearLayout mTfErrorLayout;

    private DevListDatabaseHelper mDBHelper;
    private CustomAlertDialog mCustomAlertDialog;
    private TextView mTvSurplusMB, mTvTotalMB;
    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private Button mBtnFormatLayout;    // SD卡错误布局中，那个格式化SD卡按钮一行

    /**
     * Binds the views, reads the intent extras, builds the loading dialog and the connector for
     * the device type, and wires both format entry points to the same confirmation dialog. No
     * connection is started here; onResume does that.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#12b7f5"));
        setContentView(R.layout.activity_station_format_sd_layout);

        mToolbar = findViewById(R.id.new_toolbar);
        mToolbarTitle = findViewById(R.id.tv_new_toolbar_title);
        mMemoryCardLayout = findViewById(R.id.ll_activity_format_sd_Memory_card);
        mFormatSdLayout = findViewById(R.id.rl_activity_format_sd_format);
        mTvSurplusMB = findViewById(R.id.tx_sdSurplusMB_title);
        mTvTotalMB = findViewById(R.id.tx_sdTotal_title);
        mSdWaterWaveView = findViewById(R.id.activity_station_format_WaterWaveView);
        mBtnFormatLayout = findViewById(R.id.btn_activity_format_sd_format);
        mTfErrorLayout = findViewById(R.id.ll_tf_card_error_layout);

        mUid = getIntent().getStringExtra("UID");
        mDeviceType = getIntent().getIntExtra("DEV_TYPE", -1);
        // Closed again in onDestroy.
        mDBHelper = new DevListDatabaseHelper(this);
        //实例化连接设备
        mLoadingDialog = new LoadingDialog.Builder(this).
                setCancelable(false).create();

        // Types 768 to 773 use StationPeerConnector; any other value, including the -1 default,
        // uses EasyCamPeerConnector.
        if (mDeviceType < 768 || mDeviceType > 773) {
            //其他设备
            mDeviceCamPeerConnector = new EasyCamPeerConnector();
        } else {
            //基站设备
            mStationPeerConnector = new StationPeerConnector();
        }
        mToolbarTitle.setText(R.string.station_sd_card_title);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // 设置返回键图标
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back_white);
        // The format row and the button in the card-error layout both open the same confirmation
        // dialog.
        mFormatSdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFormatSdDialog();
            }
        });

        mBtnFormatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFormatSdDialog();
            }
        });
    }

    @Override
    protected boolean isShowWhiteBar() {
        return false;
    }

    /**
     * Builds the confirmation dialog from a custom layout; it is skipped while the activity is
     * finishing, since showing a dialog then would target a closing window.
     */
    private void showFormatSdDialog() {
        if (!StationAndVthreeFormatSdCardActivity.this.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_new_format_sd_layout, null);
            Button mBtnStart = layout.findViewById(R.id.station_format_btn_start);
            Button mBtnCancel = layout.findViewById(R.id.station_format_btn_cancel);
            builder.setView(layout);

            final AlertDialog configFailDlg = builder.create();
            configFailDlg.setCanceledOnTouchOutside(true);
            configFailDlg.show();
            mBtnStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For station types the dialog stays open and only a toast is shown; no
                    // command is sent.
                    if (mDeviceType >= 768 && mDeviceType <= 773) {
                        //4G基站设备格式化sd卡规则与其他设备不一样
                        ActivtyUtil.openToast(StationAndVthreeFormatSdCardActivity.this,getString(R.string.station_sdcard_format_tips));
                    } else {
                        //其他设备
                        configFailDlg.dismiss();
                        // The loading dialog stays up until EasyCamSdFormatCommand's success or
                        // fail callback dismisses it.
                        mLoadingDialog.toShow();
                        // The command goes out on the current mHandle, so it depends on a
                        // connection already made in onResume.
                        EasyCamSdFormatCommand mSdFormatCommand = new EasyCamSdFormatCommand(mHandle, new ECSdFormatParam());
                        ECCommander.getInstance().send(mSdFormatCommand);
                    }
                }
            });
            mBtnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    configFailDlg.dismiss();
                }
            });
        }
    }

    /**
     * Looks up the password, then starts a connection unless one is held or already in progress.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (null != mUid) {
            Cursor cursor = null;
            try {
                cursor = mDBHelper.query(mUid);
                // Column 5 of the row returned for the UID is read as the password. Any exception,
                // such as an empty result, is only printed, leaving mPassword unchanged.
                cursor.moveToFirst();
                mPassword = cursor.getString(5);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        if (mDeviceType >= 768 && mDeviceType <= 773) {
            // Because onPause normally resets mHandle to -1, coming back to the screen reconnects,
            // while the isConnecting check keeps a second attempt from starting over one still in
            // flight.
            if (mHandle < 0 && !mStationPeerConnector.isConnecting()) {
                mHandle = mStationPeerConnector.start(mUid, mPassword);
            }
        } else {
            if (mHandle < 0 && !mDeviceCamPeerConnector.isConnecting()) {
                mHandle = mDeviceCamPeerConnector.start(mUid, mPassword);
            }
        }
    }

    /**
     * Dismisses the connect-fail and alert dialogs when the activity is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (null != mConnectFailDialog && mConnectFailDialog.isShowing())
            mConnectFailDialog.dismiss();
        if (null != mCustomAlertDialog && mCustomAlertDialog.isShowing())
            mCustomAlertDialog.dismiss();
    }

    /**
     * Called from both connectors' onPreparedConnection. The loading dialog is created
     * non-cancelable; from here on, cancelling it closes the activity.
     */
    private void onPrepared() {
        mLoadingDialog.setCancelable(true);
        mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        mLoadingDialog.toShow();
    }

    /**
     * Maps the connect error code to a cause text, logs out the failed handle and shows a
     * non-cancelable dialog offering retry or cancel.
     */
    private void onConnectFail(int errorCode, String uid) {

        String failCause = "";
        // Error codes come from resultCode in onConnectResult, or -1 from onConnectCancelled. -3
        // leaves the cause text empty, and -4, -5 and any unlisted code fall back to the
        // unknown-reason text.
        switch (errorCode) {
            case -1:
                failCause = getString(R.string.Camera_Offline);
                break;
            case -6:
                failCause = getString(R.string.Timeout);
                break;
            case -2:
                failCause = getString(R.string.Unauthorized);
                break;
            case -3:
                // 无具体原因说明
                break;
            case -4:
            case -5:
            default:
                failCause = getString(R.string.Unknown_Reason);
                break;
        }

        Log.d("LinkBell", "Connect fail:" + failCause);

        // Runs before the dialog so the failed handle is logged out and mHandle is -1. Retry then
        // stores the handle of the new attempt, and that attempt's result passes the handle check
        // in onConnectResult.
        terminateConnection(true, TERMINATE_TYPE_FAIL);

        if (!isFinishing()) {
            // The message shows the raw code and the cause on two lines, e.g. code -2 gives the
            // connect-fail text, " (-2)", then the unauthorized text.
            mConnectFailDialog = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")\n" + failCause)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry reuses the UID and password the connector stored on its last
                            // start.
                            if (mDeviceType >= 768 && mDeviceType <= 773) {
                                mHandle = mStationPeerConnector.retry();
                            } else {
                                mHandle = mDeviceCamPeerConnector.retry();
                            }
                        }
                    }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).create();
            mConnectFailDialog.show();
        }
    }

    /**
     * Renders the device-info reply. Both sizes negative means no card; a format-error flag of 1
     * shows the card-error layout; otherwise the used and total sizes go to the text views and the
     * wave.
     */
    private void toGetSdTotal(ECDevInfoParam param) {
        mLoadingDialog.toDismiss();
        // Both values must be negative for the no-card dialog; if only one is negative the code
        // still takes the display branch.
        if (param.getSdTotalMB() < 0 && param.getSdFreeMB() < 0) {
            // 没有tf卡显示弹窗提示
            showNoTfCardPromptDialog();
        } else {
            // The card-error layout replaces the wave, and its button leads back to
            // showFormatSdDialog.
            if (param.getSdCardFormatErr() == 1) { // tf卡格式错误 显示格式化UI
                mTfErrorLayout.setVisibility(View.VISIBLE);
                mSdWaterWaveView.setVisibility(View.GONE);
            } else {
                String sdTotalSize, sdTempSize;
                // Sizes from 1024 MB up are shown in gigabytes with one decimal, smaller ones in
                // whole megabytes; total 15000 MB gives "14.6G", total 800 MB gives "800M".
                if (param.getSdTotalMB() >= 1024) {
                    float sdTotalFloat = ((float) param.getSdTotalMB()) / 1024;
                    sdTotalSize = String.format(Locale.getDefault(), "%.1fG", sdTotalFloat);
                    mTvTotalMB.setText(sdTotalSize);
                } else {
                    sdTotalSize = String.format(Locale.getDefault(), "%dM", param.getSdTotalMB());
                    mTvTotalMB.setText(sdTotalSize);
                }

                // Used space is total minus free; total 15000 and free 3000 give 12000, shown as
                // "11.7G/", and total 800 with free 300 gives "500M/".
                if (param.getSdTotalMB() - param.getSdFreeMB() >= 1024) {
                    float sdTempFloat = ((float) (param.getSdTotalMB() - param.getSdFreeMB())) / 1024;
                    sdTempSize = String.format(Locale.getDefault(), "%.1fG/", sdTempFloat);
                    mTvSurplusMB.setText(sdTempSize);
                } else {
                    sdTempSize = String.format(Locale.getDefault(), "%dM/", param.getSdTotalMB() - param.getSdFreeMB());
                    mTvSurplusMB.setText(sdTempSize);
                }
                // The wave label joins used and total, e.g. "11.7G/14.6G". The level's ternary
                // guards against dividing by a zero total.
                mSdWaterWaveView.setFlowNum(sdTempSize + sdTotalSize, getString(R.string.station_sd_card_used));
                // The wave level is the used fraction, for example 12000 / 15000 = 0.8.
                mSdWaterWaveView.setmWaterLevel(param.getSdTotalMB() > 0
                        ? ((float) (param.getSdTotalMB() - param.getSdFreeMB())) / param.getSdTotalMB() : 0.0F);
                mSdWaterWaveView.startWave();
            }
        }
    }

    /**
     * 没有检测到tf卡，弹出提示对话框
     */
    private void showNoTfCardPromptDialog() {
        // Non-cancelable, so the OK button, which also closes the activity, is the only way out.
        if (!isFinishing()) {
            mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.remote_video_playback_fail_tf_not_exist))
                    .setPositiveButton(R.string.btn_ok, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            finish();
                        }
                    }).create();
            mCustomAlertDialog.setCancelable(false);
            mCustomAlertDialog.show();

        }
    }


    /**
     * 获取设备参数失败显示提示框
     */
    private void showGetParamFailDialog() {
        // Shared by a failed device-info send and a failed device-info command; OK closes the
        // activity.
        if (!isFinishing()) {
            mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.doorbell_setting_get_param_fail))
                    .setPositiveButton(R.string.btn_ok, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            finish();
                        }
                    }).create();
            mCustomAlertDialog.setCancelable(false);
            mCustomAlertDialog.show();
        }
    }

    /**
     * Logs out the current handle in the background and marks the activity as disconnected at
     * once. The waitLogoutDone argument does not change what the method does.
     */
    private synchronized void terminateConnection(boolean waitLogoutDone, int type) {
        // The task copies mHandle at construction because mHandle is reset to -1 right after the
        // task is started.
        ECTerminateTask task = new ECTerminateTask(mHandle);
        task.executeOnExecutor(Executors.newCachedThreadPool(), type);
        // Once reset, a later connect result carrying the old handle fails the handle check and is
        // ignored.
        mHandle = -1;
    }

    /**
     * Leaving the screen logs out a held handle, so onResume starts a new connection when the user
     * comes back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mHandle > 0) {
            terminateConnection(true, TERMINATE_TYPE_FAIL);
        }
    }

    /**
     * Closes the database helper and stops the wave before the base class tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (mDBHelper != null) {
            mDBHelper.close();
        }
        // The view reference is cleared after stopping, so later calls here never reach a stopped
        // wave.
        if (mSdWaterWaveView != null) {
            mSdWaterWaveView.stopWave();
            mSdWaterWaveView = null;
        }
        super.onDestroy();
    }

    /**
     * The toolbar's back arrow closes the activity; other items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /*连接设备类*/
    private class EasyCamPeerConnector extends ECPeerConnector {
        /**
         * Timeout handed to the connector's start, 15 seconds.
         */
        static final int CONNECT_TIMEOUT = 15000; // in milliseconds

        /**
         * Kept from the last start so retry can repeat the same attempt without the activity
         * passing them again.
         */
        private String mUid;
        private String mPassword;

        /**
         * Logs the target and starts a connection, returning the handle that the activity stores
         * in mHandle.
         */
        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            mUid = uid;
            mPassword = password;

            // The local broadcast address comes from BroastAddr using the application context.
            return super.start(7,
                    uid,
                    password,
                    BroastAddr.getAddr(StationAndVthreeFormatSdCardActivity.this.getApplicationContext()),
                    CONNECT_TIMEOUT,
                    0,
                    0);
        }
        public int retry() {
            return start(mUid, mPassword);
        }

        /**
         * Reached once the connection is prepared; shows the now cancellable loading dialog.
         */
        @Override
        protected void onPreparedConnection(int handle, String uid) {
            onPrepared();
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int resultCode) {
            if (!isFinishing()) {
                if (mHandle != handle) { // 发起新的连接后直接取消上次连接请求，上次的连接结果忽略
                    mLoadingDialog.toDismiss();
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }

                // A resultCode of 0 means connected. Any other value is an error code handed to
                // onConnectFail.
                if (resultCode == 0) {
                    mHandle = handle;
                    ECDevInfoParam params = new ECDevInfoParam();
                    EasyDevInfoGetCommand mEasyDevInfoGetCommand = new EasyDevInfoGetCommand(mHandle, params);
                    // A negative send result means the command was not sent, so no callback will
                    // come and the failure dialog is shown here instead.
                    int errorCode = ECCommander.getInstance().send(mEasyDevInfoGetCommand);
                    if (errorCode < 0) {
                        mLoadingDialog.toDismiss();
                        showGetParamFailDialog();
                    }
                } else {
                    mLoadingDialog.toDismiss();
                    // Connect failed
                    onConnectFail(resultCode, uid);
                }
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!isFinishing() && mLoadingDialog != null) {
                mLoadingDialog.toDismiss();
            }
            // Without timeout the screen closes. With timeout the cancellation is reported as error
            // -1, offline, so the user gets the retry dialog.
            if (!timeout) {
                finish();
            } else {
                // Simulate a connect fail, retry
                onConnectFail(-1, uid);
            }
        }
    }

    /*基站设备连接*/
    private class StationPeerConnector extends ESPeerConnector {
        static final int CONNECT_TIMEOUT = 15000; // in milliseconds

        private String mUid;
        private String mPassword;

        /**
         * Same role as EasyCamPeerConnector.start, but with a different argument layout for
         * ESPeerConnector: the password is passed in the fourth slot and no broadcast address is
         * used.
         */
        private int start(String uid, String password) {
            mUid = uid;
            mPassword = password;
            return super.start(7,
                    uid,
                    "",
                    password,
                    CONNECT_TIMEOUT,
                    0,
                    0);
        }

        /**
         * Repeats the last start with the stored UID and password and returns the new handle for
         * mHandle.
         */
        public int retry() {
            return start(mUid, mPassword);
        }

        /**
         * Same flow as the other connector: drop results for an older handle, send the station
         * device-info command on success, hand any other code to onConnectFail.
         */
        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int resultCode) {
            if (!isFinishing()) {
                if (mHandle != handle) { // 发起新的连接后直接取消上次连接请求，上次的连接结果忽略
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }
                Log.d("LinkBell", "station connect success" + resultCode);
                if (resultCode == 0) {
                    mHandle = handle;
                    ECDevInfoParam setticksParams = new ECDevInfoParam();
                    StationAndVthreeFormatSdCardActivity.StationDevInfoGetCommand devInfoGetCommand = new StationDevInfoGetCommand(mHandle, setticksParams);
                    int errorCode = ECCommander.getInstance().send(devInfoGetCommand);
                    if (errorCode < 0) {
                        mLoadingDialog.toDismiss();
                        showGetParamFailDialog();
                    }
                } else {
                    Log.d("LinkBell", "station errorCode:" + resultCode);
                    mLoadingDialog.toDismiss();
                    // Connect failed
                    onConnectFail(resultCode, uid);
                }
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }
            // Cancellation without timeout closes the screen; a timeout is reported as error -1 so
            // the retry dialog appears, as with the other connector.
            if (!timeout) {
                finish();
            } else {
                // Simulate a connect fail, retry
                onConnectFail(-1, uid);
            }
        }

        /**
         * Shows the cancellable loading dialog, as the other connector does.
         */
        @Override
        protected void onPreparedConnection(int handle, String uid) {
            onPrepared();
        }

    }

    /**
     * Logs out one handle on a background thread; the handle is fixed at construction and the
     * terminate type is the single execute argument.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        /**
         * Holds its own copy of the handle so that resetting mHandle after start does not change
         * which connection is logged out.
         */
        private int mLocalHandle = -1;
        private int type = 0;

        private ECTerminateTask(int localHadle) {
            mLocalHandle = localHadle;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // Saved so onPostExecute, which runs on the main thread, can decide whether to finish.
            type = params[0];
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            //基站设备分开断开连接
            if (mDeviceType >= 768 && mDeviceType <= 773) {
                int result = EasyCamApi.getInstance().logoutStation(mLocalHandle);
                Log.d("LinkBell", "logout complete, return = " + result + ", handle = " + mLocalHandle);
            } else {
                int result = EasyCamApi.getInstance().logOut(mLocalHandle);
                Log.d("LinkBell", "logout complete, return = " + result + ", handle = " + mLocalHandle);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Only TERMINATE_TYPE_FINISH closes the activity; with the fail type the screen stays
            // open, so the retry dialog shown by onConnectFail remains usable.
            if (type == TERMINATE_TYPE_FINISH) {
                finish();
            }
        }
    }

    /**
     * Device-info command for EasyCamPeerConnector connections; success goes to toGetSdTotal,
     * failure to the get-param failure dialog.
     */
    private class EasyDevInfoGetCommand extends ECDevInfoGetCommand {
        public EasyDevInfoGetCommand(int handle, ECDevInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoGetCommand cmd, ECDevInfoParam params) {
            super.onCommandSuccess(cmd, params);
            Log.d("LinkBell", "EasyDevInfoGetCommand onCommandSuccess");
            // The reply can arrive after the user has left, so the UI is only touched while the
            // activity is not finishing.
            if (!isFinishing()) {
                toGetSdTotal(params);
            }
        }

        @Override
        protected void onCommandFail(int errorId) {
            super.onCommandFail(errorId);
            Log.e("LinkBell", "EasyDevInfoGetCommand onCommandFail, errorCode:" + errorId);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showGetParamFailDialog();
            }
        }

    }
    /*基站设备信息*/
    private class StationDevInfoGetCommand extends ESDevInfoGetCommand {
        /**
         * Station counterpart of EasyDevInfoGetCommand, sent from StationPeerConnector; it hands
         * the same parameter type to toGetSdTotal.
         */
        public StationDevInfoGetCommand(int handle, ECDevInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ESDevInfoGetCommand cmd, ECDevInfoParam params) {
            super.onCommandSuccess(cmd, params);
            Log.d("LinkBell", "StationDevInfoGetCommand onCommandSuccess");
            if (!isFinishing()) {
                toGetSdTotal(params);
            }
        }

        /**
         * Dismisses the loading dialog and shows the get-param failure dialog, which closes the
         * activity on OK.
         */
        @Override
        protected void onCommandFail(int errorId) {
            super.onCommandFail(errorId);
            Log.e("LinkBell", "StationDevInfoGetCommand onCommandFail, errorCode:" + errorId);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showGetParamFailDialog();
            }
        }

    }

    /**
     * Format command sent from showFormatSdDialog; it dismisses the loading dialog and reports the
     * outcome by toast, redrawing the wave after a successful format.
     */
    private class EasyCamSdFormatCommand extends ECSdFormatCommand {

        EasyCamSdFormatCommand(int handle, ECSdFormatParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECSdFormatCommand cmd, ECSdFormatParam params) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                // A callback that succeeds can still carry a non-success format result, which
                // takes the failure toast in the else branch.
                if (params.getFormatRet() == ECSdFormatParam.SD_FORMAT_RESULT_SUCCESS) {
                    mTfErrorLayout.setVisibility(View.GONE);
                    mSdWaterWaveView.setVisibility(View.VISIBLE);
                    ActivtyUtil.openToast(StationAndVthreeFormatSdCardActivity.this, getString(R.string.remote_sd_card_format_success));
                    //格式化TF卡成功后,初始化UI
                    int totalSize = params.getSdTotalMB();//总内存
                    // Used size is computed from the sizes in the format reply, with the same 1024
                    // MB switch between gigabyte and megabyte text as toGetSdTotal.
                    int useSize = totalSize - params.getSdFreeMB();
                    Log.e("jdoe", "\u5269\u4f59\u5185\u5b58" + params.getSdFreeMB() + "---\u7e02\u5185\u5b58" + totalSize);
                    String sdTotalSize, sdTempSize;
                    if (totalSize >= 1024) {
                        float sdTotalFloat = ((float) totalSize) / 1024;
                        sdTotalSize = String.format(Locale.getDefault(), "%.1fG", sdTotalFloat);
                    } else {
                        sdTotalSize = String.format(Locale.getDefault(), "%dM", totalSize);
                    }

                    if (useSize >= 1024) {
                        float sdTempFloat = ((float) useSize) / 1024;
                        sdTempSize = String.format(Locale.getDefault(), "%.1fG/", sdTempFloat);
                    } else {
                        sdTempSize = String.format(Locale.getDefault(), "%dM/", useSize);
                    }
                    mSdWaterWaveView.setFlowNum(sdTempSize + sdTotalSize, getString(R.string.station_sd_card_used));
                    // The level is set to 0 rather than computed from the reply, so the wave shows
                    // an empty card while the label shows the reported sizes.
                    mSdWaterWaveView.setmWaterLevel(0.0F);
                    mSdWaterWaveView.startWave();
                } else {
                    ActivtyUtil.openToast(StationAndVthreeFormatSdCardActivity.this, getString(R.string.remote_sd_card_format_fail));
                }
            }
        }

        /**
         * A failed command only shows the failure toast; the current layout, error or wave, stays
         * as it was.
         */
        @Override
        protected void onCommandFail(int errorId) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                ActivtyUtil.openToast(StationAndVthreeFormatSdCardActivity.this, getString(R.string.remote_sd_card_format_fail));
            }
        }
    }
}
