/*
 * Lets the user choose whether a device runs on non-rechargeable (0) or rechargeable (1)
 * batteries, by reading the current value from the device and writing the chosen one back.
 * onResume opens a peer connection using the UID, type and MAC from the intent and a password read
 * from the local device database. Types 768–773 go through the station connector and all others
 * through the EasyCam connector. A successful connect result sends a device-info get command whose
 * callback checks a radio button, and Save sends a set command. mHandle holds the live connection
 * handle, or -1, and onStop/onDestroy log it out on a background task.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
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
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.ImmersionBarUtil;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;

import java.util.concurrent.Executors;

public class BatSelectActivity extends SwipeBackBaseActivity {
    /**
     * Terminate types read by ECTerminateTask.onPostExecute: FINISH makes the task call finish()
     * after logout, while FAIL only logs out and leaves the screen open.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;
    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private RelativeLayout mLayoutBatTypeUnRechargeable;
    private RadioButton mRbBatTypeUnRechargeable;
    private RelativeLayout mLayoutBatTypeRechargeable;
    private RadioButton mRbBatTypeRechargeable;
    private Button mBtnSave;
    private ImageButton mBtnUnRechargeableBatInfo;
    private ImageButton mBtnRechargeableBatInfo;
    private String mUid;
    /**
     * Only one of the two connectors is created in onCreate, chosen by mDevType, so every later
     * use repeats the same 768–773 range check before touching either field.
     */
    private StationPeerConnector mStationPeerConnector;
    private EasyCamPeerConnector mECPeerConnector;
    private CustomAlertDialog mCustomAlertDialog;
    private DevListDatabaseHelper mDBHelper;
    private int mDevType;
    private String mDevMac;
    /**
     * -1 means no connection. It is set from the connector's start()/retry() return value and
     * compared against the handle in connect results to drop stale ones.
     */
    private int mHandle = -1;
    private LoadingDialog mLoadingDialog;
    /**
     * The same instance is passed to both the get command and the set command; Save only changes
     * its battery type before sending it.
     */
    private ECDevInfoParam mECDevInfoParam;
    private AlertDialog mConnectFailDialog;
    private CustomAlertDialog mBatteryRecognizeTipsDlg;

    /**
     * Each row toggles both radio buttons by hand, so exactly one stays checked; the info buttons
     * open the tip dialog for their battery type.
     */
    private View.OnClickListener mOnClickListener = v -> {
        if (v == mLayoutBatTypeUnRechargeable) {
            mRbBatTypeUnRechargeable.setChecked(true);
            mRbBatTypeRechargeable.setChecked(false);
        } else if (v == mLayoutBatTypeRechargeable) {
            mRbBatTypeUnRechargeable.setChecked(false);
            mRbBatTypeRechargeable.setChecked(true);
        } else if (v == mBtnUnRechargeableBatInfo) {
            showBatterySelectionTipDlg(0);
        } else if (v == mBtnRechargeableBatInfo) {
            showBatterySelectionTipDlg(1);
        } else if (v == mBtnSave) {
            // 0 is non-rechargeable and 1 rechargeable; if neither button is checked (e.g. the
            // device reported a value other than -1, 0 or 1) Save sends 0.
            int batType = 0;
            if (mRbBatTypeUnRechargeable.isChecked())
                batType = 0;
            else if (mRbBatTypeRechargeable.isChecked())
                batType = 1;
            else
                batType = 0;

            // Made non-cancelable so the user can't back out while the set command is pending; the
            // set command's success or fail callback dismisses it.
            mLoadingDialog.setCancelable(false);
            mLoadingDialog.toShow();
            mECDevInfoParam.setBatType(batType);
            EasyCamDevInfoSetCommand cmd = new EasyCamDevInfoSetCommand(mHandle, mECDevInfoParam);
            // A negative return means the command was not sent, so the loading dialog is closed
            // and the failure dialog shown right away.
            if (ECCommander.getInstance().send(cmd) < 0) {
                mLoadingDialog.toDismiss();
                showSetParamFailDialog();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bat_select);
        ImmersionBarUtil.setTopBar(this, R.id.toolbar_layout);
        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mLayoutBatTypeUnRechargeable = findViewById(R.id.layout_bat_type_unrechargeable);
        mLayoutBatTypeRechargeable = findViewById(R.id.layout_bat_type_rechargeable);
        mRbBatTypeUnRechargeable = findViewById(R.id.rb_bat_type_unrechargeable);
        mRbBatTypeRechargeable = findViewById(R.id.rb_bat_type_rechargeable);
        mBtnUnRechargeableBatInfo = findViewById(R.id.btn_battery_type_unrechargeable_info);
        mBtnRechargeableBatInfo = findViewById(R.id.btn_battery_type_rechargeable_info);
        mBtnSave = findViewById(R.id.btn_bat_type_save);
        mLoadingDialog = new LoadingDialog.Builder(this).setCancelable(false).create();
        // For this vendor configuration the info buttons are hidden with INVISIBLE, which keeps
        // their layout space so the rows don't shift.
        if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_THINK_PROTECTION)){
            mBtnUnRechargeableBatInfo.setVisibility(View.INVISIBLE);
            mBtnRechargeableBatInfo.setVisibility(View.INVISIBLE);
        }

        mDBHelper = new DevListDatabaseHelper(this);
        mUid = getIntent().getStringExtra("UID");
        // A missing DEV_TYPE defaults to 0, which falls outside 768–773 and so selects the EasyCam
        // connector.
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mDevMac = getIntent().getStringExtra("DEV_MAC");
        mToolbar.setTitle("");
        mToolbarTitle.setText(getString(R.string.battery_type_setting));
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);
        mLayoutBatTypeUnRechargeable.setOnClickListener(mOnClickListener);
        mLayoutBatTypeRechargeable.setOnClickListener(mOnClickListener);
        mBtnUnRechargeableBatInfo.setOnClickListener(mOnClickListener);
        mBtnRechargeableBatInfo.setOnClickListener(mOnClickListener);
        mBtnSave.setOnClickListener(mOnClickListener);
        // Device types 768-773 are stations
        if (mDevType >= 768 && mDevType <= 773)
            mStationPeerConnector = new StationPeerConnector();
        else
            mECPeerConnector = new EasyCamPeerConnector();
        // Created empty here; it is handed to the get command once a connection succeeds.
        mECDevInfoParam = new ECDevInfoParam();
    }

    /**
     * type 0 shows the non-rechargeable tips and diagram; any other value shows the rechargeable
     * ones.
     */
    private void showBatterySelectionTipDlg(int type) {
        if (isFinishing())
            return;
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return;
        View view = inflater.inflate(R.layout.battery_selection_tips_dlg, null);
        TextView tipText1 = view.findViewById(R.id.tv_battery_type_recognize_tips_1);
        TextView tipText2 = view.findViewById(R.id.tv_battery_type_recognize_tips_2);
        TextView tipText3 = view.findViewById(R.id.tv_battery_type_recognize_tips_3);
        ImageView diagram = view.findViewById(R.id.tv_battery_type_recognize_diagram);
        if (type == 0) {
            builder.setTitle(R.string.battery_type_how_to_recognize_unrechargeable_bat);
            tipText1.setText(R.string.battery_type_recognize_unrechargeable_bat_1);
            tipText2.setText(R.string.battery_type_recognize_unrechargeable_bat_2);
            tipText3.setText(R.string.battery_type_recognize_unrechargeable_bat_3);
            diagram.setImageResource(R.drawable.battery_type_unrechargeable);
        } else {
            builder.setTitle(R.string.battery_type_how_to_recognize_rechargeable_bat);
            tipText1.setText(R.string.battery_type_recognize_rechargeable_bat_1);
            tipText2.setText(R.string.battery_type_recognize_rechargeable_bat_2);
            tipText3.setText(R.string.battery_type_recognize_rechargeable_bat_3);
            diagram.setImageResource(R.drawable.battery_type_rechargeable);
        }
        builder.setContentView(view);
        builder.setPositiveButton(R.string.battery_type_select_got_it, (dialog, which) -> dialog.dismiss());
        mBatteryRecognizeTipsDlg = builder.create();
        // Unlike the error dialogs, this tip dialog can be dismissed by touching outside it.
        mBatteryRecognizeTipsDlg.setCanceledOnTouchOutside(true);
        mBatteryRecognizeTipsDlg.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stays null if there is no UID or the lookup throws, and the connector is then started
        // with a null password.
        String password = null;
        if (null != mUid) {
            Cursor cursor = null;
            try {
                cursor = mDBHelper.query(mUid);
                cursor.moveToFirst();
                // Reads column index 5 of the first row returned for this UID.
                password = cursor.getString(5);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Closed outside the try so the cursor is released even when moveToFirst or getString
            // threw.
            if (null != cursor)
                cursor.close();
        }
        // Connects only when there is no live handle. Because onStop resets mHandle to -1, coming
        // back to the screen starts a fresh connection; the station path also skips the start
        // while a connect is still running.
        if (mDevType >= 768 && mDevType <= 773) {
            if (!mStationPeerConnector.isConnecting() && mHandle < 0)
                mHandle = mStationPeerConnector.start(mUid, password, mDevMac);
        } else {
            if (mHandle < 0)
                mHandle = mECPeerConnector.start(mUid, password);
        }
    }

    @Override
    protected void onStop() {
        // All dialogs are closed before the connection is dropped. The FAIL type keeps the
        // activity alive so onResume can reconnect.
        if (null != mBatteryRecognizeTipsDlg && mBatteryRecognizeTipsDlg.isShowing())
            mBatteryRecognizeTipsDlg.dismiss();
        if (null != mCustomAlertDialog && mCustomAlertDialog.isShowing())
            mCustomAlertDialog.dismiss();
        if (null != mConnectFailDialog && mConnectFailDialog.isShowing())
            mConnectFailDialog.dismiss();
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The FINISH type makes the logout task call finish() once logout returns.
        terminateConnection(true, TERMINATE_TYPE_FINISH);
        if (null != mDBHelper) {
            mDBHelper.close();
            mDBHelper = null;
        }
    }

    @Override
    protected boolean isShowWhiteBar() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar back arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Non-cancelable, and OK closes the screen, because the setting can't be edited without the
     * current value from the device.
     */
    private void showGetParamFailDialog() {
        if (isFinishing())
            return;
        mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                .setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.doorbell_setting_get_param_fail))
                .setPositiveButton(R.string.btn_ok, (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                })
                .create();
        mCustomAlertDialog.setCancelable(false);
        mCustomAlertDialog.show();
    }

    /**
     * OK also closes the screen after a failed save.
     */
    private void showSetParamFailDialog() {
        mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                .setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.doorbell_setting_set_param_fail))
                .setPositiveButton(R.string.btn_ok, (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                })
                .create();
        mCustomAlertDialog.setCancelable(false);
        mCustomAlertDialog.show();
    }

    /**
     * Maps the connect error code to reason text. For example -6 gives Connect_Fail + " (-6)" +
     * newline + Timeout. -3 leaves the reason empty, while -4, -5 and any unlisted code all give
     * Unknown_Reason.
     */
    private void onConnectFail(int errorCode, String uid) {
        String reason = "";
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
        // The failed connection is logged out and mHandle reset to -1 before the dialog appears,
        // so Retry starts from a clean handle.
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        if (isFinishing())
            return;
        mConnectFailDialog = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")" + "\n" + reason)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_retry, (dialog, which) -> {
                    // Retry stores the connector's new handle so its connect result passes the
                    // handle check. The station retry returns -1 while a connect is still in
                    // progress.
                    if (mDevType >= 768 && mDevType <= 773)
                        mHandle = mStationPeerConnector.retry();
                    else
                        mHandle = mECPeerConnector.retry();
                })
                .setNegativeButton(R.string.btn_cancel, (dialog, which) -> finish()).create();
        mConnectFailDialog.show();
    }

    /**
     * The current handle is captured in the task before mHandle is reset, so a reconnect started
     * right after can't change which handle gets logged out. Each call runs the task on a new
     * cached thread pool.
     */
    private synchronized void terminateConnection(boolean closeAll, int type) {
        ECTerminateTask task = new ECTerminateTask(mHandle);
        task.executeOnExecutor(Executors.newCachedThreadPool(), type);
        mHandle = -1;
    }

    /**
     * Logs out one handle off the UI thread, using the station or non-station API according to
     * mDevType, then acts on the terminate type.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mType = TERMINATE_TYPE_FINISH;
        private int mLocalHandle = -1;

        private ECTerminateTask(int handle) {
            mLocalHandle = handle;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // The terminate type comes from the single argument passed to executeOnExecutor.
            mType = params[0];
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            int ret = -1;
            if (mDevType >= 768 && mDevType <= 773) {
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
            if (mType == TERMINATE_TYPE_FINISH)
                finish();
        }
    }

    /**
     * Get-command callbacks set the radio buttons from the device's battery type. -1 means the
     * firmware is too old, and values other than -1, 0 or 1 leave both buttons unchanged.
     */
    private class EasyCamDevInfoGetCommand extends ECDevInfoGetCommand {
        EasyCamDevInfoGetCommand(int handle, ECDevInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(final ECDevInfoGetCommand cmd, final ECDevInfoParam param) {
            Log.d("LinkBell", "ECDevInfoGetCommand onCommandSuccess");
            if (isFinishing())
                return;

            // The loading dialog was shown by onPreparedConnection when the connection started and
            // stays up through the get command until here.
            mLoadingDialog.toDismiss();
            int batType = param.getBatType();
            if (batType == -1) {
                showFWVersionTooOldAlertDialog();
            } else if (batType == 0) {
                mRbBatTypeUnRechargeable.setChecked(true);
                mRbBatTypeRechargeable.setChecked(false);
            } else if (batType == 1) {
                mRbBatTypeUnRechargeable.setChecked(false);
                mRbBatTypeRechargeable.setChecked(true);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "ECDevInfoGetCommand onCommandFail, errorCode:" + errorCode);
            if (isFinishing())
                return;
            mLoadingDialog.toDismiss();
            showGetParamFailDialog();
        }
    }

    /**
     * Set-command callbacks: on success the screen stays open and a toast confirms the save; on
     * failure the failure dialog closes the screen.
     */
    private class EasyCamDevInfoSetCommand extends ECDevInfoSetCommand {
        EasyCamDevInfoSetCommand(int handle, ECDevInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(final ECDevInfoSetCommand cmd, final ECDevInfoParam param) {
            Log.d("LinkBell", "EasyCamDevInfoSet onCommandSuccess");
            if (isFinishing())
                return;

            mLoadingDialog.toDismiss();
            ActivtyUtil.openToast(BatSelectActivity.this, getString(R.string.battery_type_saved));
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "ECDevInfoSet onCommandFail, errorCode:" + errorCode);
            if (isFinishing())
                return;
            mLoadingDialog.toDismiss();
            showSetParamFailDialog();
        }
    }

    /**
     * Non-cancelable, and OK closes the screen, since this device reported -1 and cannot take a
     * battery type.
     */
    private void showFWVersionTooOldAlertDialog() {
        if (isFinishing())
            return;
        mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                .setTitle(R.string.fw_version_too_old_alert_title)
                .setMessage(getString(R.string.fw_version_too_old_alert_msg))
                .setPositiveButton(R.string.btn_ok, (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                })
                .create();
        mCustomAlertDialog.setCancelable(false);
        mCustomAlertDialog.show();
    }

    /**
     * Station connector: remembers the UID, password and MAC from the last start() so retry() can
     * reuse them.
     */
    private class StationPeerConnector extends ESPeerConnector {
        /**
         * 30 * 1000 = 30000, passed as the timeout argument of the base start().
         */
        static final int CONNECT_TIMEOUT = 30 * 1000;
        String mUid;
        String mPassword;
        String mMac;

        public int start(String uid, String password, String mac) {
            Log.d("LinkBell", "Start station connect to peer:" + uid + "---" + mac);
            mUid = uid;
            mPassword = password;
            mMac = mac;
            return super.start(7, uid, mac, password, CONNECT_TIMEOUT, 0, 0);
        }

        /**
         * Restarts with the values saved by the last start(). It returns -1 without connecting
         * while a connect is still in progress.
         */
        public int retry() {
            if (!mStationPeerConnector.isConnecting())
                return start(mUid, mPassword, mMac);
            else
                return -1;
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            // The connect is cancelable, and cancelling the loading dialog closes the screen; the
            // same cancel listener stays attached later when Save makes the dialog non-cancelable.
            mLoadingDialog.setCancelable(true);
            mLoadingDialog.setOnCancelListener(dialog -> finish());
            mLoadingDialog.toShow();
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            if (isFinishing())
                return;
            // Drops results for handles that are no longer current. For example, if onStop logged
            // out handle 3 and onResume started handle 5, a late result for 3 is ignored here.
            if (mHandle != handle) {
                Log.d("LinkBell", "Ignore old connect result");
                return;
            }
            Log.d("LinkBell", "station connect success" + errorCode);
            if (errorCode == 0) {
                mHandle = handle;
                // The device-info get is sent only after a successful connect, on the handle just
                // confirmed.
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

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!isFinishing())
                mLoadingDialog.toDismiss();
            // A cancel() closes the screen. A timeout is reported as a connect failure with code
            // -1.
            if (!timeout) {
                finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }

    /**
     * EasyCam connector: starts with the address from BroastAddr for the app context. Unlike the
     * station connector, its retry() does not check whether a connect is already running.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {
        static final int CONNECT_TIMEOUT = 30 * 1000;
        private String mUid;
        private String mPassword;

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            mUid = uid;
            mPassword = password;
            return super.start(7, uid, password, BroastAddr.getAddr(getApplicationContext()), CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            return start(mUid, mPassword);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            // Unlike the station version, this skips showing the loading dialog when the activity
            // is already finishing.
            if (isFinishing())
                return;
            mLoadingDialog.setCancelable(true);
            mLoadingDialog.setOnCancelListener(dialog -> finish());
            mLoadingDialog.toShow();
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            if (isFinishing())
                return;
            // Same stale-handle check as the station connector, since both assign mHandle from
            // start()/retry().
            if (mHandle != handle) {
                Log.d("LinkBell", "Ignore old connect result");
                return;
            }
            if (errorCode == 0) {
                mHandle = handle;
                EasyCamDevInfoGetCommand cmd = new EasyCamDevInfoGetCommand(mHandle, mECDevInfoParam);
                if (ECCommander.getInstance().send(cmd) < 0) {
                    mLoadingDialog.toDismiss();
                    showGetParamFailDialog();
                }
            } else {
                mLoadingDialog.toDismiss();
                onConnectFail(errorCode, uid);
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!isFinishing())
                mLoadingDialog.toDismiss();
            // As with the station connector, a manual cancel closes the screen, while a timeout is
            // reported through onConnectFail with code -1.
            if (!timeout) {
                finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }
}
