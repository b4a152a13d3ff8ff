/*
 * Runs a factory reset on one camera or station device, picked by the "UID" and "DEV_TYPE" intent
 * extras. After the user confirms in a dialog, the screen connects to the device, using the
 * station connector when the type is 14 and the EasyCam connector otherwise. The device's password
 * is read from the local device database in onResume. On a good connect result, a reset command
 * goes out through ECCommander, and its success or failure callbacks show the result dialog. The
 * shared mHandle field tags the live session: start and retry set it, connect results for any
 * other handle are ignored, and terminateConnection logs the session out on a background thread
 * and resets the field to -1.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECRestoreToFactoryCommand;
import com.rallaria.easycamsdk.ECRestoreToFactoryParam;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.ESRestoreToFactoryCommand;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;

import java.util.concurrent.Executors;

public class RestoreToFactoryActivity extends SwipeBackBaseActivity {
    /**
     * Current connection handle, or -1 when none is held. It is set from the return of start() or
     * retry(), and compared with the handle in each connect result, so a stale result is ignored
     * once terminateConnection has reset it.
     */
    private int mHandle;

    /**
     * Passed to ECTerminateTask: TERMINATE_TYPE_FINISH makes the task finish the activity after
     * logout, while TERMINATE_TYPE_FAIL only logs out. Every caller in this class passes
     * TERMINATE_TYPE_FAIL.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;

    /**
     * Filled from column 5 of the device row in onResume. It stays null if that lookup throws.
     */
    private String mPassword;
    private String mUid;
    private int mDevType;

    /**
     * Both connectors store the uid and password they were started with, so that retry() can reuse
     * them. The station connector stays null unless mDevType is 14, so every station call is
     * guarded by the same type check.
     */
    private EasyCamPeerConnector mECPeerConnector;
    private StationPeerConnector mStationPeerConnector;

    private LoadingDialog mLoadingDialog;

    private Toolbar mToolbar;

    private DevListDatabaseHelper mDBHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting at -1 lets the mHandle < 0 guard in the confirm button's handler pass on the
        // first tap.
        mHandle = -1;
        setContentView(R.layout.activity_restore_to_factory);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.doorbell_setting_restore);
        setSupportActionBar(mToolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Not cancelable while connecting; onPrepared makes it cancelable once the connector
        // reports a prepared connection.
        mLoadingDialog = new LoadingDialog.Builder(this).setCancelable(false).create();

        mDBHelper = new DevListDatabaseHelper(this);
        mUid = getIntent().getStringExtra("UID");
        // A missing extra gives 0, which takes the EasyCam path everywhere the type is checked.
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);

        mECPeerConnector = new EasyCamPeerConnector();
        // device type 14 connects through the station API
        if (mDevType == 14) {
            mStationPeerConnector = new StationPeerConnector();
        }

        // The confirm dialog opens here, but mPassword is only loaded in onResume, which runs
        // after onCreate, so the password is in place by the time OK can be tapped.
        showRestoreAlertDialog();
    }

    private void showRestoreAlertDialog() {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle(R.string.doorbell_setting_restore_title);
        builder.setMessage(R.string.doorbell_setting_restore_message);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (mDevType == 14) {
                    // The connection starts only if the connector is not already connecting and no
                    // handle is held, so a second OK tap cannot open a second session.
                    if (!mStationPeerConnector.isConnecting() && mHandle < 0) {
                        mHandle = mStationPeerConnector.start(mUid, mPassword);
                    }
                }else {
                    if (!mECPeerConnector.isConnecting() && mHandle < 0) {
                        mHandle = mECPeerConnector.start(mUid, mPassword);
                    }
                }
            }
        });

        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        CustomAlertDialog cDialog = builder.create();
        cDialog.show();
        // With cancel disabled, the dialog can only be closed through OK (connect) or Cancel
        // (finish).
        cDialog.setCancelable(false);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The device row is read again on every resume, so a password changed elsewhere is picked
        // up. Only the first matching row is used.
        if (mUid != null) {
            Cursor cursor = null;
            try {
                cursor = mDBHelper.query(mUid);
                cursor.moveToFirst();
                mPassword = cursor.getString(5);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected void onStop() {
        // Each stop logs out the current session and clears mHandle. Because of this, a later OK
        // or retry starts a new connection instead of reusing a handle the device no longer holds.
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The loading dialog is closed while the activity's window still exists.
        if (mLoadingDialog != null)
            mLoadingDialog.toDismiss();
        super.onDestroy();
        if (mDBHelper != null) {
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
     * Called from both connectors' onPreparedConnection. From then on, cancelling the loading
     * dialog closes the whole screen.
     */
    private void onPrepared() {
        mLoadingDialog.setCancelable(true);
        mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                RestoreToFactoryActivity.this.finish();
            }
        });
        mLoadingDialog.toShow();

    }

    /**
     * Maps a connect error code to a hint for the retry dialog: -1 is offline, -6 is timeout, -2
     * is unauthorized, and -3 leaves the hint empty. Every other code, -4 and -5 included, gives
     * the unknown-reason text. For example, -6 shows the Connect_Fail text, then " (-6)" and a new
     * line, then the Timeout text.
     */
    private void onConnectFail(int errorCode, final String uid) {
        String errorHit = "";
        switch (errorCode) {
            case -1:
                errorHit = getString(R.string.Camera_Offline);
                break;
            case -6:
                errorHit = getString(R.string.Timeout);
                break;
            case -2:
                errorHit = getString(R.string.Unauthorized);
                break;
            case -3:
                break;
            case -4:
            case -5:
            default:
                errorHit = getString(R.string.Unknown_Reason);
                break;
        }

        Log.d("LinkBell", "Connect fail:" + errorHit);
        // The session is torn down before the dialog so that mHandle is -1. Retry can then store a
        // fresh handle, and results for the failed one are ignored.
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        if (!this.isFinishing()) {
            new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")\n" + errorHit)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // retry() restarts the connector with its stored uid and password. The
                            // returned handle becomes the one later connect results must match.
                            if (mDevType == 14) {
                                mHandle = mStationPeerConnector.retry();
                            } else {
                                mHandle = mECPeerConnector.retry();
                            }
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            RestoreToFactoryActivity.this.finish();
                        }
                    }).show();
        }
    }

    /**
     * The handle is captured into the task before mHandle is reset, so the background logout
     * targets the old session while the UI thread sees no live handle at once. The waitFinish
     * argument does not change what happens.
     */
    private synchronized void terminateConnection(boolean waitFinish, int finishType) {
        // Each call creates a new cached thread pool, so the logout runs beside any earlier logout
        // instead of queuing behind it.
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), finishType);
        mHandle = -1;
    }

    private void showRestoreToFactorySuccessDialog() {

        if (!this.isFinishing()) {
            CustomAlertDialog dialog = new CustomAlertDialog.Builder(this).setTitle(R.string.doorbell_setting_restore_result)
                    .setMessage(R.string.doorbell_setting_restore_result_success)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }).create();
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    private void showRestoreToFactoryFailDialog() {
        if (!this.isFinishing()) {
            CustomAlertDialog dialog = new CustomAlertDialog.Builder(this).setTitle(R.string.doorbell_setting_restore_result)
                    .setMessage(R.string.doorbell_setting_restore_result_fail)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }).create();
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Used when a reset command fails. It drops the session and the loading dialog, and it offers
     * retry only when ret is 10. For any other code, no dialog appears and the screen stays open
     * with nothing in progress.
     */
    private void toConnectTimeOut(int ret) {
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        mLoadingDialog.toDismiss();
        if (!isFinishing() && ret == 10) {
            new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail))
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (mDevType == 14) {
                                mHandle = mStationPeerConnector.retry();
                            } else {
                                mHandle = mECPeerConnector.retry();
                            }
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            RestoreToFactoryActivity.this.finish();
                        }
                    }).show();
        }
    }

    private class StationPeerConnector extends ESPeerConnector {
        /**
         * 30 * 1000 = 30000, the timeout value passed to ESPeerConnector.start.
         */
        static final int CONNECT_TIMEOUT = 30 * 1000;
        String mUid, mPassword;

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            if (!RestoreToFactoryActivity.this.isFinishing()) {
                // As on the EasyCam path, a result for a handle other than the current one is
                // ignored. It also closes the loading dialog.
                if (RestoreToFactoryActivity.this.mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result" + errorCode);
                    mLoadingDialog.toDismiss();
                    return;
                }
                // This is logged for any result with the current handle, errorCode included,
                // before success or failure is known.
                Log.d("LinkBell", "station connect success" + errorCode);

                if (errorCode == 0) {
                    RestoreToFactoryActivity.this.mHandle = handle;
                    StationRestoreToFactoryCommand command = new StationRestoreToFactoryCommand(RestoreToFactoryActivity.this.mHandle, new ECRestoreToFactoryParam());
                    // A negative return from send means the command was not sent, so failure is
                    // shown at once. Otherwise the outcome arrives later through
                    // StationRestoreToFactoryCommand's success or fail callback.
                    if (ECCommander.getInstance().send(command) < 0) {
                        mLoadingDialog.toDismiss();
                        showRestoreToFactoryFailDialog();
                    }
                } else {
                    Log.d("LinkBell", "station errorCode:" + errorCode);
                    mLoadingDialog.toDismiss();
                    // The loading dialog is closed before onConnectFail, which also logs out the
                    // handle and offers retry.
                    onConnectFail(errorCode, uid);
                }
            }

        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            // 连接取消
            if (!RestoreToFactoryActivity.this.isFinishing()) {
                mLoadingDialog.toDismiss();
            }

            // A cancel() closes the screen. A timeout is reported through onConnectFail as -1,
            // which shows the offline hint.
            if (!timeout) {
                RestoreToFactoryActivity.this.finish();
            } else {
                onConnectFail(-1, uid);
            }
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            RestoreToFactoryActivity.this.onPrepared();
        }

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start station connect to peer:" + uid);
            // The uid and password are kept so that retry() can repeat the same start call.
            mUid = uid;
            mPassword = password;


            // Unlike the EasyCam start, which passes the password and then BroastAddr's address,
            // this passes an empty string and then the password in those positions.
            return super.start(7, uid, "", password, CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            return start(mUid, mPassword);
        }
    }

    private class EasyCamPeerConnector extends ECPeerConnector {
        static final int CONNECT_TIMEOUT = 30 * 1000;
        private String mUid;
        private String mPassword;

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            RestoreToFactoryActivity.this.onPrepared();
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            if (!RestoreToFactoryActivity.this.isFinishing()) {
                // The handle is checked as on the station path, but here the loading dialog stays
                // open when an old result is ignored.
                if (RestoreToFactoryActivity.this.mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }

                if (errorCode == 0) {
                    RestoreToFactoryActivity.this.mHandle = handle;
                    // send restore to factory command
                    EasyCamRestoreToFactoryCommand command = new EasyCamRestoreToFactoryCommand(RestoreToFactoryActivity.this.mHandle, new ECRestoreToFactoryParam());
                    // Success is reported in onCommandSuccess of EasyCamRestoreToFactoryCommand,
                    // once the device has answered.
                    if (ECCommander.getInstance().send(command) < 0) {
                        mLoadingDialog.toDismiss();
                        showRestoreToFactoryFailDialog();
                    }
                } else {
                    // The dialog is closed before onConnectFail so that it does not stay under the
                    // retry dialog.
                    mLoadingDialog.toDismiss();
                    onConnectFail(errorCode, uid);
                }
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            // 连接取消
            if (!RestoreToFactoryActivity.this.isFinishing()) {
                mLoadingDialog.toDismiss();
            }

            if (!timeout) {
                RestoreToFactoryActivity.this.finish();
            } else {
                onConnectFail(-1, uid);
            }

        }

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            mUid = uid;
            mPassword = password;
            // BroastAddr.getAddr is called with the application context and passed along with the
            // password and timeout.
            return super.start(7, uid, password, BroastAddr.getAddr(RestoreToFactoryActivity.this.getApplicationContext()),
                    CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            return start(mUid, mPassword);
        }
    }

    /**
     * Logs out one handle off the UI thread. The handle is fixed at construction, and the
     * terminate type arrives as the first execute argument.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mLocalHandle = -1;
        private int mType = TERMINATE_TYPE_FINISH;

        private ECTerminateTask(int handle) {
            mLocalHandle = handle;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Integer... args) {
            // Only the first argument is read; terminateConnection passes exactly one.
            mType = args[0];
            int ret;

            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);

            // Chooses the logout call by device type, matching the connector that opened the
            // handle: logoutStation for type 14, logOut otherwise.
            ret = (mDevType == 14) ? EasyCamApi.getInstance().logoutStation(mLocalHandle) : EasyCamApi
                    .getInstance().logOut(mLocalHandle);


            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // With TERMINATE_TYPE_FAIL nothing happens here, and the activity stays open for any
            // dialog the caller shows.
            if (mType == TERMINATE_TYPE_FINISH)
                RestoreToFactoryActivity.this.finish();
        }
    }

    /**
     * EasyCam reset command bound to the session handle. Its callbacks close the loading dialog
     * and show the result.
     */
    private class EasyCamRestoreToFactoryCommand extends ECRestoreToFactoryCommand {
        private EasyCamRestoreToFactoryCommand(int session, ECRestoreToFactoryParam param) {
            super(session, param);
        }

        @Override
        protected void onCommandSuccess(ECRestoreToFactoryCommand command, ECRestoreToFactoryParam param) {
            if (!RestoreToFactoryActivity.this.isFinishing()) {
                mLoadingDialog.toDismiss();
                showRestoreToFactorySuccessDialog();
            }
        }

        @Override
        protected void onCommandFail(int err) {
            // A failed command also ends the session, through toConnectTimeOut. The retry dialog
            // appears only for error 10.
            toConnectTimeOut(err);
        }
    }

    /**
     * Station reset command. Unlike the EasyCam one, it calls the parent callbacks first. On
     * success it also updates the local database row.
     */
    private class StationRestoreToFactoryCommand extends ESRestoreToFactoryCommand {
        public StationRestoreToFactoryCommand(int handle, ECRestoreToFactoryParam parameter) {
            super(handle, parameter);
        }

        @Override
        protected void onCommandSuccess(ESRestoreToFactoryCommand command, ECRestoreToFactoryParam parameter) {
            // The parent handler runs before the result dialog is shown.
            super.onCommandSuccess(command, parameter);
            if (!RestoreToFactoryActivity.this.isFinishing()) {
                mLoadingDialog.toDismiss();
                showRestoreToFactorySuccessDialog();
            }
            // rewrite the device record with its paired device list cleared
            if (mUid != null) {
                Cursor cursor = null;
                try {
                    cursor = mDBHelper.query(mUid);
                    cursor.moveToFirst();
                    ContentValues values = new ContentValues();
                    // Each column is copied by position from the query result, in indexes 1
                    // through 12, so this assumes query returns columns in that order. Only
                    // pairedDevList is changed.
                    values.put("devType", cursor.getInt(1));
                    values.put("devName", cursor.getString(2));
                    values.put("uid", cursor.getString(3));
                    values.put("userName", cursor.getString(4));
                    values.put("password", cursor.getString(5));
                    values.put("notification", cursor.getString(6));
                    values.put("lockId", cursor.getString(7));
                    values.put("reserve2", cursor.getInt(8));
                    values.put("msgToken", cursor.getString(9));
                    values.put("reserve3", cursor.getInt(10));
                    values.put("productName", cursor.getString(11));
                    values.put("modelName", cursor.getString(12));
                    // The paired device list is written as an empty string. The other fields keep
                    // the values just read.
                    values.put("pairedDevList", "");
                    mDBHelper.update(values, mUid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (cursor != null)
                    cursor.close();
            }
        }

        @Override
        protected void onCommandFail(int err) {
            super.onCommandFail(err);
            // The parent failure handler runs first, and then the session is dropped as on the
            // EasyCam path.
            toConnectTimeOut(err);
        }
    }

}
