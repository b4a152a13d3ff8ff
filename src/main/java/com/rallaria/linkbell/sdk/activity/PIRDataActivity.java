/*
 * Connects to one camera, chosen by the "UID" intent extra, using a password read from the local
 * device database. Once connected it lets the user send start and stop read-PIR-data commands. A
 * peer connection starts in onResume, and its handle, mHandle, is kept. The connector callbacks
 * enable the buttons on success or show a retry dialog on failure, and each command shows a
 * loading dialog that its success or failure callback dismisses. onStop always tears the
 * connection down through a background logout task. mHandle is reset to -1 then, so the next
 * onResume connects again.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECGetPIRInfoCommand;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECPIRDataParam;
import com.rallaria.easycamsdk.ECPIRInfoParam;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECStartReadPIRDataCommand;
import com.rallaria.easycamsdk.ECStopReadPIRDataCommand;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class PIRDataActivity extends AppCompatActivity {


    private Toolbar mToolbar;
    private Button mBtnStart;
    private Button mBtnStop;

    private EasyCamPeerConnector mECPeerConnector;
    private String mUid;

    /**
     * -1 means no live connection. It is set from the connector's start return value and reset by
     * terminateConnection. onResume uses it to decide whether to connect, and onConnectResult uses
     * it to drop stale results.
     */
    private int mHandle = -1;

    private LoadingDialog mLoadingDialog;

    private int mPIRDataCnt = 0;

    private DevListDatabaseHelper mDBHelper;

    /**
     * Passed to ECTerminateTask; only TERMINATE_TYPE_FINISH makes the task finish the activity
     * after logout, and both calls here pass TERMINATE_TYPE_FAIL.
     */
    private static final int TERMINATE_TYPE_FINISH  = 0;
    private static final int TERMINATE_TYPE_FAIL    = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pirdata);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mBtnStart = (Button) findViewById(R.id.btn_pir_data_start);
        mBtnStop = (Button) findViewById(R.id.btn_pir_data_stop);
        // Both buttons send with the current mHandle; they are enabled only in onConnectResult on
        // success and disabled again by terminateConnection.
        mBtnStart.setOnClickListener(v -> {
            mLoadingDialog.toShow();
            ECCommander.getInstance().send(new EasyCamStartReadPIRDataCommand(mHandle, new ECPIRDataParam()));
        });
        mBtnStop.setOnClickListener(v -> {
            mLoadingDialog.toShow();
            ECCommander.getInstance().send(new EasyCamStopReadPIRDataCommand(mHandle, new ECPIRDataParam()));
        });
        mToolbar.setTitle("PIR data");
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Not cancelable at first; onPreparedConnection makes it cancelable and wires cancel to
        // finish while a connection is pending.
        mLoadingDialog = new LoadingDialog.Builder(this).setCancelable(false).create();
        mDBHelper = new DevListDatabaseHelper(this);
        mUid = getIntent().getStringExtra("UID");
        mECPeerConnector = new EasyCamPeerConnector();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Connects only when no attempt is in progress and no handle is held, so resuming after
        // onStop reconnects, while a quick resume during connecting does not start a second
        // attempt.
        if (!mECPeerConnector.isConnecting() && mHandle < 0) {
            String pass = null;
            if (mUid != null) {
                Cursor c = null;
                try {
                    // The password is read from column index 5 of the first row. If the query or
                    // read throws, pass stays null and the connection is still attempted with a
                    // null password.
                    c = mDBHelper.query(mUid);
                    c.moveToFirst();
                    pass = c.getString(5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (c != null) {
                    c.close();
                }
            }
            // The returned handle is stored before any connect result arrives, so onConnectResult
            // can compare its handle with it.
            mHandle = mECPeerConnector.start(mUid, pass);
        }
    }

    @Override
    protected void onStop() {
        // Runs on every stop. With the FAIL type the activity is not finished, and the handle
        // reset lets onResume reconnect when the user comes back.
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
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showGetParamFailDialog() {
        if (!isFinishing()) {
            new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.doorbell_setting_get_param_fail))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .create()
                    .show();
        }
    }

    private void showSetParamFailDialog() {
        new CustomAlertDialog.Builder(this)
                .setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.doorbell_setting_set_param_fail))
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .create()
                .show();
    }

    /**
     * ECTerminateTask copies mHandle in its constructor before mHandle is cleared, so the logout
     * targets the handle that was live. Each call creates its own cached thread pool for the task.
     */
    private synchronized void terminateConnection(boolean offline, int type) {
        Executor executor = Executors.newCachedThreadPool();
        new ECTerminateTask(mHandle).executeOnExecutor(executor, type);
        mHandle = -1;
        // The buttons stay disabled until a later successful onConnectResult enables them again.
        mBtnStart.setEnabled(false);
        mBtnStop.setEnabled(false);
    }

    private class EasyCamPeerConnector extends ECPeerConnector {
        /**
         * Passed to ECPeerConnector.start as its connect timeout argument.
         */
        private static final int CONNECT_TIMEOUT = 30000;

        private String mUid;
        private String mPassword;

        public EasyCamPeerConnector() {
            super();
        }

        /**
         * The UID and password are saved so that retry can repeat the same attempt; the other
         * numbers are passed through to the base start as they are.
         */
        public int start(String uid, String pwd) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            mUid = uid;
            mPassword = pwd;
            return super.start(
                    7,
                    uid,
                    pwd,
                    BroastAddr.getAddr(getApplicationContext()),
                    CONNECT_TIMEOUT,
                    0,
                    0
            );
        }

        public int retry() {
            return start(mUid, mPassword);
        }

        /**
         * Builds the message from the error code and tears down first, so mHandle is -1 and the
         * buttons are off while the dialog shows. For example, -6 gives the Connect_Fail text,
         * then " (-6)", a line break and the Timeout text.
         */
        private void onConnectFail(int errorCode, String uid) {
            String error = "";
            switch (errorCode) {
                case -1:
                    error = getString(R.string.Camera_Offline);
                    break;

                case -2:
                    error = getString(R.string.Unauthorized);
                    break;

                // -3 leaves error empty, so the dialog shows only the code.
                case -3:
                    break;

                case -4:
                    error = getString(R.string.Unknown_Reason);
                    break;

                case -5:
                    error = getString(R.string.Unknown_Reason);
                    break;

                case -6:
                    error = getString(R.string.Timeout);
                    break;

                default:
                    error = getString(R.string.Unknown_Reason);
                    break;
            }

            Log.d("LinkBell", "Connect fail:" + error);
            terminateConnection(true, TERMINATE_TYPE_FAIL);

            if (!isFinishing()) {
                new AlertDialog.Builder(PIRDataActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.Unfortunately)
                        .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")\n" + error)
                        .setCancelable(false)
                        .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry stores the new handle so that its result passes the
                                // stale-handle check in onConnectResult.
                                mHandle = mECPeerConnector.retry();
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            }
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            mLoadingDialog.setCancelable(true);
            mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            mLoadingDialog.toShow();
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            if (!isFinishing()) {
                // Results for an earlier handle, or any result after terminateConnection has set
                // mHandle to -1, are ignored.
                if (mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }

                if (errorCode == 0) {
                    mHandle = handle;
                    mBtnStart.setEnabled(true);
                    mBtnStop.setEnabled(true);
                    mLoadingDialog.toDismiss();

                } else {
                    mLoadingDialog.toDismiss();
                    onConnectFail(errorCode, uid);
                }
            }
        }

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

    private class EasyCamStartReadPIRDataCommand extends ECStartReadPIRDataCommand {
        public EasyCamStartReadPIRDataCommand(int handle, ECPIRDataParam param) {
            super(handle, param);
        }

        /**
         * Success only dismisses the loading dialog; the returned param is not read here.
         */
        protected void onCommandSuccess(ECStartReadPIRDataCommand command, ECPIRDataParam param) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "ECStartReadPIRDataCommand onCommandFail, errorCode:" + errorCode);
            // On failure the get-param-fail dialog is shown, and its OK button finishes the
            // activity.
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showGetParamFailDialog();
            }
        }
    }

    private class EasyCamStopReadPIRDataCommand extends ECStopReadPIRDataCommand {
        public EasyCamStopReadPIRDataCommand(int handle, ECPIRDataParam param) {
            super(handle, param);
        }

        protected void onCommandSuccess(ECStopReadPIRDataCommand command, ECPIRDataParam param) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "ECStopReadPIRDataCommand onCommandFail, errorCode:" + errorCode);
            // Uses the same get-param-fail dialog as the start command, so a failed stop also
            // closes the screen once it is confirmed.
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showGetParamFailDialog();
            }
        }
    }

    /**
     * Logs out one handle off the UI thread; the task takes the terminate type as its single
     * execute parameter.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {

        private int mLocalHandle = -1;
        private int mType = TERMINATE_TYPE_FINISH;

        private ECTerminateTask(int localHandle) {
            mLocalHandle = localHandle;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // Expects exactly one parameter, the terminate type.
            mType = params[0];

            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);

            // The logOut result is only logged and does not change what onPostExecute does.
            int result = EasyCamApi.getInstance().logOut(mLocalHandle);

            Log.d("LinkBell", "logout complete, return = " +result + ", handle = " + mLocalHandle);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // With TERMINATE_TYPE_FAIL the activity stays open after logout.
            if (mType == TERMINATE_TYPE_FINISH) {
                finish();
            }
        }
    }
}
