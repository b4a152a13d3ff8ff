/*
 * Connects to one device, named by the UID intent extra, and shows the auto-exposure readings
 * fetched from it. onResume reads the password from the local device database and starts a peer
 * connection unless a handle is already held. A successful connect result sends the AE info
 * command at once, and the command callbacks either fill the text views or show a failure dialog;
 * the update button resends the same command on the current handle. mHandle is the shared session
 * state: -1 means no connection, connector callbacks are checked against it, and
 * terminateConnection logs the old handle out on a background task before resetting it.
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECAEInfosGetCommand;
import com.rallaria.easycamsdk.ECAEInfosParam;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;

import java.util.Locale;
import java.util.concurrent.Executors;

public class AEInfosActivity extends AppCompatActivity {
    /**
     * Passed to ECTerminateTask: only TERMINATE_TYPE_FINISH makes it call finish() after logout,
     * while TERMINATE_TYPE_FAIL just logs out.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;

    private Toolbar mToolbar;
    private Button mBtnUpdate;
    private TextView mTvSensorType;
    private TextView mTvLum;
    private TextView mTvExpTime;
    private TextView mTvExpVal;
    private TextView mTvStableTime;
    private TextView mTvRegs;

    private EasyCamPeerConnector mECPeerConnector;
    private ECAEInfosParam mAEInfosParam;
    private LoadingDialog mLoadingDialog;
    private DevListDatabaseHelper mDBHelper;
    private String mUid;
    private int mDevType;
    /**
     * Holds -1 whenever no session exists; onResume starts a connection only while it is negative.
     */
    private int mHandle = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_aeinfos);

        mToolbar = findViewById(R.id.toolbar);
        mBtnUpdate = findViewById(R.id.btn_update_ae_infos);
        mTvSensorType = findViewById(R.id.tv_ae_infos_sensor_type);
        mTvLum = findViewById(R.id.tv_ae_infos_lum);
        mTvExpTime = findViewById(R.id.tv_ae_infos_exp_time);
        mTvExpVal = findViewById(R.id.tv_ae_infos_exp_val);
        mTvStableTime = findViewById(R.id.tv_ae_infos_stable_time);
        mTvRegs = findViewById(R.id.tv_ae_infos_regs);

        mToolbar.setTitle("Remote debug");
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Not cancelable at first; onPreparedConnection later makes it cancelable, with cancelling
        // closing the activity.
        mLoadingDialog = new LoadingDialog.Builder(this).setCancelable(false).create();
        mUid = getIntent().getStringExtra("UID");
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mDBHelper = new DevListDatabaseHelper(this);
        mECPeerConnector = new EasyCamPeerConnector();
        mAEInfosParam = new ECAEInfosParam();

        // Re-sends the AE info command on whatever mHandle holds. A negative send result dismisses
        // the loader and shows the failure dialog, whose OK button finishes the activity.
        mBtnUpdate.setOnClickListener(view -> {
            mLoadingDialog.setCancelable(false);
            mLoadingDialog.toShow();
            EasyCamAEInfosGetCommand cmd = new EasyCamAEInfosGetCommand(mHandle, mAEInfosParam);
            int result = ECCommander.getInstance().send(cmd);
            if (result < 0) {
                mLoadingDialog.dismiss();
                showGetParamFailDialog();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Stays null when there is no UID or the lookup throws, and start is then called with a
        // null password.
        String mPassword = null;

        if (mUid != null) {
            Cursor cursor = null;
            try {
                // Column 5 of the row returned for this UID is read as the password. An empty
                // cursor makes getString throw; the catch logs it and the password stays null.
                cursor = mDBHelper.query(mUid);
                cursor.moveToFirst();
                mPassword = cursor.getString(5);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The cursor is closed outside the try so that it is also released after getString
            // throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        // Returning to the foreground reuses an existing session, and a new one starts only after
        // terminateConnection has reset the handle to -1.
        if (mHandle < 0) {
            // The handle is stored before any connect result arrives, so onConnectResult can match
            // its callback against it.
            mHandle = mECPeerConnector.start(mUid, mPassword);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //finish the connection
        terminateConnection(true, TERMINATE_TYPE_FAIL);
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
           new CustomAlertDialog.Builder(this).setTitle(R.string.Unfortunately)
                   .setMessage(getString(R.string.doorbell_setting_get_param_fail))
                   .setPositiveButton(R.string.btn_ok, (dialog, which) -> {
                       dialog.dismiss();
                       finish();
                   }).create().show();
        }
    }

    /**
     * The handle is handed to the task before mHandle is reset, so the logout runs on the old
     * session. A new cached thread pool is created on each call.
     */
    private synchronized void terminateConnection(boolean abort, int type) {
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), type);
        mHandle = -1;
    }

    private class EasyCamPeerConnector extends ECPeerConnector {
        /**
         * Thirty seconds, expressed in milliseconds.
         */
        static final int CONNECT_TIMEOUT = 30 * 1000;

        private String mUid;
        private String mPassword;

        /**
         * Saves the UID and password so that retry() can reconnect with the same credentials.
         */
        public int start(String peerId, String password) {
            Log.d("LinkBell", "Start connect to peer:" + peerId);
            mUid = peerId;
            mPassword = password;
            return super.start(7, peerId, password, BroastAddr.getAddr(AEInfosActivity.this.getApplicationContext()), CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            return start(mUid, mPassword);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            if (!isFinishing()) {
                mLoadingDialog.setCancelable(true);
                mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        finish();
                    }
                });
                mLoadingDialog.toShow();
            }
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            if (!isFinishing()) {
                // Drops callbacks for handles that are no longer current, such as one replaced by
                // a retry or reset by terminateConnection.
                if (mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }
                if (errorCode == 0) {
                    mHandle = handle;

                    // The loading dialog stays up until the command's success or fail callback
                    // dismisses it.
                    EasyCamAEInfosGetCommand cmd = new EasyCamAEInfosGetCommand(mHandle, mAEInfosParam);
                    int result = ECCommander.getInstance().send(cmd);
                    if (result < 0) {
                        mLoadingDialog.toDismiss();
                        showGetParamFailDialog();
                    }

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
            // A cancellation without timeout just closes the activity. A timeout is reported as
            // error -1, which shows the offline message.
            if (!timeout) {
                finish();
            } else {
                onConnectFail(-1, uid);
            }
        }

        /**
         * Maps the error code to a reason string: -1 offline, -2 unauthorized, -6 timeout, -3 an
         * empty reason, and -4, -5 or any other code the unknown reason. For -2 the dialog shows
         * the Connect_Fail text, then " (-2)", then the Unauthorized text on a new line.
         */
        private void onConnectFail(int errorCode, String uid) {
            String outer_err_msg = "";
            switch (errorCode) {
                case -6:
                    outer_err_msg = getString(R.string.Timeout);
                    break;
                case -5:
                    outer_err_msg = getString(R.string.Unknown_Reason);
                    break;
                case -4:
                    outer_err_msg = getString(R.string.Unknown_Reason);
                    break;
                case -3:
                    break;
                case -2:
                    outer_err_msg = getString(R.string.Unauthorized);
                    break;
                case -1:
                    outer_err_msg = getString(R.string.Camera_Offline);
                    break;
                default:
                    outer_err_msg = getString(R.string.Unknown_Reason);
                    break;
            }

            Log.d("LinkBell", "Connect fail:" + outer_err_msg);
            // The session is torn down before the dialog appears, so mHandle is -1 until Retry
            // stores a new handle.
            terminateConnection(true, TERMINATE_TYPE_FAIL);
            if (!isFinishing()) {
                // Captured so the button lambdas can reach the activity through outerActivity().
                EasyCamPeerConnector connector = this;
                new AlertDialog.Builder(AEInfosActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.Unfortunately)
                        .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")\n" + outer_err_msg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.btn_retry, (dialogInterface, i) -> {
                            // The new handle has to be stored so the next onConnectResult passes
                            // the handle check.
                            connector.outerActivity().mHandle = mECPeerConnector.retry();
                        })
                        .setNegativeButton(R.string.btn_cancel, (dialogInterface, i) -> {
                            connector.outerActivity().finish();
                        }).show();
            }
        }

        private AEInfosActivity outerActivity() {
            return AEInfosActivity.this;
        }
    }

    /**
     * Logs out a single handle off the main thread; the termination type arrives as the execute
     * argument.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mLocalHandle = -1;
        private int mType = 0;

        private ECTerminateTask(int handle) {
            // The handle is copied here, so later changes to mHandle do not affect which session
            // is logged out.
            mLocalHandle = handle;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Integer... params) {
            mType = params[0];
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            int result = EasyCamApi.getInstance().logOut(mLocalHandle);
            Log.d("LinkBell", "logout complete, return = " + result + ", handle = " + mLocalHandle);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after logout; only the FINISH type closes the activity.
            if (mType == TERMINATE_TYPE_FINISH) {
                finish();
            }
        }
    }

    private class EasyCamAEInfosGetCommand extends ECAEInfosGetCommand {

        EasyCamAEInfosGetCommand(int handle, ECAEInfosParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECAEInfosGetCommand cmd, ECAEInfosParam param) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                mTvSensorType.setText(param.getSensorType());
                mTvLum.setText(String.format(Locale.getDefault(), "%d", param.getLum()));
                // "%#X" prints uppercase hex with a 0X prefix, for example 255 becomes "0XFF".
                mTvExpTime.setText(String.format(Locale.getDefault(), "%#X", param.getExpTime()));
                mTvExpVal.setText(String.format(Locale.getDefault(), "%#X", param.getExpVal()));
                // The raw stable time is divided by 1000 and printed with three decimals, for
                // example 12345 gives "12.345 ms" in a locale that uses a dot.
                mTvStableTime.setText(String.format(Locale.getDefault(), "%.3f ms", param.getStableTime() * 1.0f / 1000));
                mTvRegs.setText(param.getRegs());
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            // A failed fetch ends in the same dialog as a failed send, and its OK button closes
            // the activity.
            Log.e("LinkBell", "EasyCamAEInfosGetCommand onCommandFail, errorCode:" + errorCode);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showGetParamFailDialog();
            }
        }
    }
}
