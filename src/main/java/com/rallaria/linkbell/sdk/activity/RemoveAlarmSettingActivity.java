/*
 * Shows and edits a device's remove-alarm on/off flag over a peer session. onCreate picks one of
 * two connectors by device type: types 768 to 773 use the station connector with a MAC, and all
 * others use the camera connector. onResume reads the stored password and opens a session whose
 * handle is kept in mHandle. A successful connect result sends a get command that sets the switch;
 * the switch writes 1 or 0 into the shared ECDevInfoParam, and Save sends that param in a set
 * command. onStop and connection failures log out in the background and reset mHandle to -1, so
 * the next onResume or retry opens a new session.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDevInfoGetCommand;
import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ECDevInfoSetCommand;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.ImmersionBarUtil;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;
import com.rallaria.linkbell.sdk.widget.SwitchView;

import java.util.concurrent.Executors;

public class RemoveAlarmSettingActivity extends AppCompatActivity {

    /**
     * Passed to ECTerminateTask. Only FINISH (0) makes onPostExecute close the screen; FAIL (2)
     * leaves it open.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;

    private LoadingDialog mLoadingDialog;
    private DevListDatabaseHelper mDBHelper;

    private Toolbar mToolbar;
    private TextView mToobarTitle;
    private SwitchView mRemoveAlarmEnableSwitch;
    private Button mBtnSave;

    private CustomAlertDialog mCustomAlertDialog;

    private AlertDialog mConnectFailDialog;

    private EasyCamPeerConnector mECPeerConnector;
    private StationPeerConnector mStationPeerConnector;

    /**
     * One param object is shared by the switch handler, the get command after connect and the set
     * command on Save.
     */
    private ECDevInfoParam mECDevInfoParam;

    /**
     * Current session handle. A negative value means no session, which onResume checks before
     * connecting, and the connectors ignore results for any other handle.
     */
    private int     mHandle   = -1;
    private String  mUid;
    private int mDevType;
    /**
     * Stays empty for camera devices; it is read from the intent only for station types.
     */
    private String  mDevMac   = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_alarm_setting);

        ImmersionBarUtil.setTopBar(this, R.id.toolbar_layout);

        mToolbar = findViewById(R.id.toolbar);
        mToobarTitle = findViewById(R.id.toolbar_title);
        mRemoveAlarmEnableSwitch = findViewById(R.id.sw_remove_alarm_setting_enable);
        mBtnSave = findViewById(R.id.btn_remove_alarm_setting_save);


        mToolbar.setTitle("");
        mToobarTitle.setText(R.string.dev_setting_remove_alarm_setting);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        // Starts non-cancelable; onPrepared makes it cancelable once a connection is being
        // prepared.
        mLoadingDialog = new LoadingDialog.Builder(this)
                .setCancelable(false)
                .create();

        mDBHelper = new DevListDatabaseHelper(this);
        mUid = getIntent().getStringExtra("UID");
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        // The inclusive range 768..773 selects the station path. The same check recurs in
        // onResume, the retry handler and the logout task, so all four must agree.
        if (mDevType >= 768 && mDevType <= 773) {
            mDevMac = getIntent().getStringExtra("DEV_MAC");
            mStationPeerConnector = new StationPeerConnector();
        } else {
            mECPeerConnector = new EasyCamPeerConnector();
        }
        mECDevInfoParam = new ECDevInfoParam();

        mRemoveAlarmEnableSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the remove-alarm field is changed here; Save sends whatever the param holds
                // at that moment.
                if (mRemoveAlarmEnableSwitch.isOpened()) {
                    mECDevInfoParam.setRemoveAlarmEnable(1);
                } else {
                    mECDevInfoParam.setRemoveAlarmEnable(0);
                }
            }
        });

        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoadingDialog.setCancelable(false);
                mLoadingDialog.toShow();

                // Uses the current mHandle, which is -1 if the session was terminated. A negative
                // send result dismisses the loader and shows the failure dialog, whose OK closes
                // the screen.
                EasyCamDevInfoSetCommand ec = new EasyCamDevInfoSetCommand(mHandle, mECDevInfoParam);
                if (ECCommander.getInstance().send(ec) < 0) {
                    mLoadingDialog.toDismiss();
                    showSetParamFailDialog();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The password comes from column 5 of the device's database row and stays null if the
        // lookup fails.
        String password = null;
        if (mUid != null) {
            Cursor cursor = null;
            try{
                cursor = mDBHelper.query(mUid);
                // If there is no row, getString throws; the catch logs it and the connection is
                // still attempted with a null password.
                cursor.moveToFirst();
                password = cursor.getString(5);
            }catch (Exception e){
                e.printStackTrace();
            }
            // Closing outside the try releases the cursor after both success and exception.
            if(cursor != null) cursor.close();
        }

        // Dialogs from an earlier session are cleared before reconnecting, since onStop already
        // logged that session out.
        if (mConnectFailDialog != null && mConnectFailDialog.isShowing()) {
            mConnectFailDialog.dismiss();
        }

        if (mCustomAlertDialog != null && mCustomAlertDialog.isShowing()) {
            mCustomAlertDialog.dismiss();
        }

        // Connects only when no attempt is running and no handle is held. The value returned by
        // start becomes mHandle, which onConnectResult compares with the handle it reports.
        if (mDevType >= 768 && mDevType <= 773) {
            //睡眠设备
            if (!mStationPeerConnector.isConnecting() && mHandle < 0) {
                mHandle = mStationPeerConnector.start(mUid, password, mDevMac);
            }
        } else {
            //网络摄像机
            if (!mECPeerConnector.isConnecting() && mHandle < 0) {
                mHandle = mECPeerConnector.start(mUid, password);
            }
        }
    }

    @Override
    protected void onStop() {
        // Logging out here resets mHandle to -1, so returning to the screen makes onResume connect
        // again. The FAIL type keeps the task from calling finish.
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mDBHelper != null) {
            mDBHelper.close();
            mDBHelper = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar back arrow closes the screen; onStop then logs the session out.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private class EasyCamDevInfoGetCommand extends ECDevInfoGetCommand {

        EasyCamDevInfoGetCommand(int handle, ECDevInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoGetCommand comm, ECDevInfoParam param) {
            Log.d("LinkBell", "ECDevInfoGetCommand onCommandSuccess");

            // The isFinishing guard keeps late callbacks from touching the dialogs and views after
            // the screen has started closing.
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                // Any value other than 1 or 0, for example -1, is treated as firmware without this
                // setting and shows the too-old dialog, whose OK closes the screen.
                if (param.getRemoveAlarmEnable() == 1) {
                    mRemoveAlarmEnableSwitch.setOpened(true);
                } else if(param.getRemoveAlarmEnable() == 0)  {
                    mRemoveAlarmEnableSwitch.setOpened(false);
                } else {
                    //FW版本太低
                    showFWVersionTooOldAlertDialog();
                }
            }
        }

        @Override
        protected void onCommandFail(int error) {
            Log.e("LinkBell", "ECDevInfoGetCommand onCommandFail, errorCode:" + error);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                // A failed read leaves nothing to edit, so this dialog's OK closes the screen.
                showGetParamFailDialog();
            }
        }
    }

    /**
     * On success it only shows a toast and keeps the screen open. On failure it shows the set-fail
     * dialog, whose OK closes the screen.
     */
    private class EasyCamDevInfoSetCommand extends ECDevInfoSetCommand {

        EasyCamDevInfoSetCommand(int handle, ECDevInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoSetCommand comm, ECDevInfoParam param) {
            Log.d("LinkBell", "ECDevInfoGetCommand onCommandSuccess");

            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                ActivtyUtil.openToast(RemoveAlarmSettingActivity.this, getString(R.string.dev_setting_remove_alarm_setting_saved));
            }
        }

        @Override
        protected void onCommandFail(int error) {
            Log.e("LinkBell", "ECDevInfoGetCommand onCommandFail, errorCode:" + error);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showSetParamFailDialog();
            }
        }
    }

    private void showGetParamFailDialog() {
        if (!isFinishing()) {
            // Not cancelable, so OK, which also finishes the activity, is the only way out.
            mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.doorbell_setting_get_param_fail))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .create();

            mCustomAlertDialog.setCancelable(false);
            mCustomAlertDialog.show();
        }
    }

    private void showSetParamFailDialog() {
        mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                .setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.doorbell_setting_set_param_fail))
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .create();

        mCustomAlertDialog.setCancelable(false);
        mCustomAlertDialog.show();
    }

    private class EasyCamPeerConnector extends ECPeerConnector {

        /**
         * Timeout in milliseconds passed to start.
         */
        static final int CONNECT_TIMEOUT = 30000; /* 30s */
        private String mUid;
        private String mPassword;

        public EasyCamPeerConnector(){
        }

        public int start(String uid, String pass) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            // uid and password are kept so retry can repeat the same attempt.
            mUid = uid;
            mPassword = pass;
            // Also passes the address from BroastAddr.getAddr together with the 30 s timeout.
            return super.start(7, uid, pass, BroastAddr.getAddr(getApplicationContext()), CONNECT_TIMEOUT, 0, 0);
        }

        /**
         * Unlike the station retry, this starts without checking isConnecting.
         */
        public int retry() {
            return start(mUid, mPassword);
        }

        @Override
        protected void onPreparedConnection(final int handle, String uid) {
            // Both connectors route here, so the cancelable loading dialog appears while a
            // connection is prepared.
            onPrepared();
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, final int errorCode) {
            if (!isFinishing()) {
                // A result whose handle differs from mHandle belongs to an attempt that was
                // terminated or replaced. For example, after onStop sets mHandle to -1 and
                // onResume starts handle 5, a late result for the old handle is dropped.
                if (mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }
                // Code 0 is success, and the device settings are then read to fill the switch.
                if (errorCode == 0) {
                    mHandle = handle;

                    EasyCamDevInfoGetCommand ec = new EasyCamDevInfoGetCommand(mHandle, mECDevInfoParam);
                    if (ECCommander.getInstance().send(ec) < 0) {
                        mLoadingDialog.toDismiss();
                        showGetParamFailDialog();
                    }
                } else {
                    mLoadingDialog.toDismiss();
                    // Non-zero codes go to onConnectFail, which logs out and offers a retry.
                    onConnectFail(errorCode,uid);
                }
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }

            // A cancel() closes the screen. A timeout is reported as error -1, which is the
            // offline message, with a retry option.
            if (!timeout) {
                finish();
            } else {
                onConnectFail(-1,uid);
            }
        }
    }

    private class StationPeerConnector extends ESPeerConnector {

        static final int CONNECT_TIMEOUT = 30000; /* 30S */

        String mUid;
        String mPassword;
        String mMac;

        public StationPeerConnector() {
            super();
        }

        public int start(String uid,String password,String mac){
            Log.d("LinkBell", "Start station connect to peer:" + uid +"---"+mac);
            mUid = uid;
            mPassword =password;
            mMac = mac;
            // Arguments reach ESPeerConnector.start in the order uid, mac, password, unlike this
            // method's own parameter order; no address is passed.
            return super.start(7,uid,mac,password,CONNECT_TIMEOUT,0,0);
        }

        public int retry() {
            // Returns -1 (no session) without starting when an attempt is already in progress.
            if (!mStationPeerConnector.isConnecting()) {
                return start(mUid, mPassword,mMac);
            } else {
                return -1;
            }
        }

        @Override
        protected void onPreparedConnection(final int handle, String uid) {
            onPrepared();
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, final int errorCode) {
            if (!isFinishing()) {
                if (mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }

                Log.d("LinkBell", "station connect success"+errorCode);
                // Here the loader is dismissed before the error check, so a failed get send only
                // needs to show the dialog.
                mLoadingDialog.toDismiss();
                if(errorCode == 0) {
                    mHandle = handle;

                    EasyCamDevInfoGetCommand ec = new EasyCamDevInfoGetCommand(mHandle, mECDevInfoParam);
                    if (ECCommander.getInstance().send(ec) < 0) {
                        showGetParamFailDialog();
                    }
                }else{
                    Log.d("LinkBell", "station errorCode:"+errorCode);
                    onConnectFail(errorCode,uid);
                }
            }
        }

        @Override
        protected void onConnectCancelled(String uid,boolean timeout) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }

            // Same rule as the camera connector: a plain cancel finishes, and a timeout shows the
            // offline failure with a retry.
            if (!timeout) {
                finish();
            } else {
                onConnectFail(-1,uid);
            }
        }
    }

    /**
     * Cancelling the loader finishes the screen, and onStop then logs the session out.
     */
    private void onPrepared() {
        mLoadingDialog.setCancelable(true);
        mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });
        mLoadingDialog.toShow();
    }

    private void onConnectFail(final int errorCode,String uid) {
        // Maps codes to a reason line: -6 timeout, -5 and -4 unknown, -3 no reason text, -2
        // unauthorized, -1 offline, any other code unknown. For example, -2 gives the Connect_Fail
        // text, then " (-2)", then a new line with the Unauthorized text.
        String error = "";
        switch (errorCode){
            case -6:
                error = getString(R.string.Timeout);
                break;
            case -5:
            case -4:
                error = getString(R.string.Unknown_Reason);
                break;
            case -3:
                break;
            case -2:
                error = getString(R.string.Unauthorized);
                break;
            case -1:
                error = getString(R.string.Camera_Offline);
                break;
            default:
                error = getString(R.string.Unknown_Reason);
                break;
        }
        Log.d("LinkBell", "Connect fail:" + error);
        // Logs the failed session out and sets mHandle to -1 before the dialog appears, so retry
        // starts from no session.
        terminateConnection(true, TERMINATE_TYPE_FAIL);

        if (!isFinishing()) {
            mConnectFailDialog = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")\n" + error)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mDevType >= 768 && mDevType <= 773) {
                                // The returned handle replaces mHandle so the new attempt's result
                                // passes the handle check in onConnectResult.
                                mHandle = mStationPeerConnector.retry();
                            } else {
                                mHandle = mECPeerConnector.retry();
                            }
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel closes the screen without another attempt.
                            finish();
                        }
                    })
                    .create();
            mConnectFailDialog.show();
        }
    }

    /**
     * Captures the current handle in the task before resetting mHandle to -1, so the background
     * logout uses the old session while later results for it are ignored. Each call creates a new
     * cached thread pool to run the task.
     */
    private synchronized void terminateConnection(boolean connectFailed, int type) {
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), type);
        mHandle = -1;
    }

    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {

        private int mLocalHandle = -1;
        private int mType = 0;

        private ECTerminateTask(final int handle) {
            mLocalHandle = handle;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // params[0] is the terminate type, kept for onPostExecute on the UI thread.
            mType = params[0];
            //logout
            int ret = 0;
            // Logout runs off the UI thread. Station types 768..773 use logoutStation and all
            // others use logOut; the return value is only logged.
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            //如果是睡眠设备使用不同的logout方法
            if (mDevType >= 768 && mDevType <= 773) {
                //睡眠设备
                ret = EasyCamApi.getInstance().logoutStation(mLocalHandle);
            } else {
                //网络摄像机
                ret = EasyCamApi.getInstance().logOut(mLocalHandle);
            }
            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Both callers pass TERMINATE_TYPE_FAIL, so for now the logout never closes the screen
            // by itself.
            if (TERMINATE_TYPE_FINISH == mType) {
                finish();
            }
        }
    }

    private void showFWVersionTooOldAlertDialog() {
        if (!isFinishing()) {
            // Shown when the device reports a remove-alarm value other than 0 or 1. It is not
            // cancelable, and OK closes the screen.
            mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.fw_version_too_old_alert_title)
                    .setMessage(getString(R.string.fw_version_too_old_alert_msg))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .create();

            mCustomAlertDialog.setCancelable(false);
            mCustomAlertDialog.show();
        }
    }
}
