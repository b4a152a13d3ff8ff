/*
 * Lets the user read and change a doorbell device's power-frequency setting over a peer
 * connection. On each resume it looks up the device password for the UID passed in the intent and
 * starts a connection. A successful connect result sends a device-info get command, whose reply
 * selects the spinner entry, and pressing save sends a set command with the chosen value. The
 * shared mHandle ties these steps together: it holds the current connection request id, filters
 * stale connect results and is used by both commands. It is reset to -1 when the connection is
 * logged out on stop or on failure, and failures are shown in dialogs that either retry or close
 * the activity.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDevInfoGetCommand;
import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ECDevInfoSetCommand;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

public class PwrFreqActivity extends SwipeBackBaseActivity {

    /**
     * Terminate types passed to ECTerminateTask; only TERMINATE_TYPE_FINISH makes the task close
     * the activity after logout.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;

    /**
     * Spinner entries, filled in onCreate so that position 0 is the 60 Hz label and position 1 the
     * 50 Hz label; these positions match the pwrFreq values 0 and 1 sent to and read from the
     * device.
     */
    private List<String> mPwrFreqList = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private ECDevInfoParam mECDevInfoParam;
    private EasyCamPeerConnector mECPeerConnector;
    /**
     * Id of the current connection request, or -1 when none is held; onResume only starts a new
     * connection while it is negative.
     */
    private int mHandle = -1;
    private Toolbar mToolbar;
    private Spinner mSpinner;
    private Button mBtnSave;
    private LoadingDialog mLoadingDialog;
    private DevListDatabaseHelper mDBHelper;
    private String mUid;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The loading dialog is made non-cancelable so it stays up while the set command is
            // pending. If send returns a negative value no callback follows, so the dialog is
            // dismissed here and the failure dialog is shown directly.
            if (v == mBtnSave) {
                mLoadingDialog.setCancelable(false);
                mLoadingDialog.toShow();
                // Maps the spinner position to the device value: position 1 gives 1, and any other
                // position, including 0, gives 0.
                int pwrFreq = 0;
                if (mSpinner.getSelectedItemPosition() != 0) {
                    if (mSpinner.getSelectedItemPosition() == 1) {
                        pwrFreq = 1;
                    }
                }

                // A new param object is built rather than reusing mECDevInfoParam, and only
                // setPwrFreq is called on it.
                ECDevInfoParam param = new ECDevInfoParam();
                param.setPwrFreq(pwrFreq);
                EasyCamDevInfoSetCommand cmd = new EasyCamDevInfoSetCommand(mHandle, param);
                if (ECCommander.getInstance().send(cmd) < 0) {
                    mLoadingDialog.toDismiss();
                    showSetParamFailDialog();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwr_freq);
        mToolbar = findViewById(R.id.toolbar);
        mSpinner = findViewById(R.id.sp_power_freq);
        mBtnSave = findViewById(R.id.btn_pwr_freq_save);

        mToolbar.setTitle(R.string.doorbell_setting_pwr_freq);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // In right-to-left locales the spinner text is aligned to its end so it follows the
        // reading direction.
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
            mSpinner.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        }
        mLoadingDialog = new LoadingDialog.Builder(this)
                .setCancelable(false)
                .create();

        mBtnSave.setOnClickListener(mOnClickListener);

        mPwrFreqList.add(getString(R.string.doorbell_setting_pwr_freq_60HZ));
        mPwrFreqList.add(getString(R.string.doorbell_setting_pwr_freq_50HZ));

        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                mPwrFreqList);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(mAdapter);
        mDBHelper = new DevListDatabaseHelper(this);
        // The UID extra identifies the device and is used both for the password lookup and for the
        // connection in onResume.
        mUid = getIntent().getStringExtra("UID");
        mECPeerConnector = new EasyCamPeerConnector();
        mECDevInfoParam = new ECDevInfoParam();
    }

    @Override
    protected void onResume() {
        super.onResume();
        String uid = mUid, pwd = null;

        // Reads the password from column 5 of the device's database row. Any exception, such as
        // one from an empty cursor, is swallowed and pwd stays null, and the connection is still
        // attempted with that null password.
        if (uid != null) {
            Cursor cursor = null;
            try {
                cursor = mDBHelper.query(uid);
                cursor.moveToFirst();
                pwd = cursor.getString(5);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (cursor != null) {
                cursor.close();
            }
        }
        // A connection starts only when isConnecting reports false and no handle is held.
        // Returning after onStop, which resets mHandle, therefore reconnects, while a resume
        // during a pending request does not start a second one.
        if (!mECPeerConnector.isConnecting()) {
            if (mHandle < 0) {
                mHandle = mECPeerConnector.start(mUid, pwd);
            }
        }
    }

    @Override
    protected void onStop() {
        // Type 2 is TERMINATE_TYPE_FAIL, so the logout runs without finishing the activity; the
        // handle reset lets the next onResume reconnect.
        terminateConnection(true, 2);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The helper is closed here rather than in onStop because onResume queries it on every
        // return to the activity.
        if (mDBHelper != null) {
            mDBHelper.close();
            mDBHelper = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Reading the current value is needed to use this screen, so OK closes the activity.
     */
    private void showGetParamFailDialog() {
        if (!isFinishing()) {
            new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.doorbell_setting_get_param_fail))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            PwrFreqActivity.this.finish();
                        }
                    }).create().show();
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
                        PwrFreqActivity.this.finish();
                    }
                }).create().show();
    }


    /**
     * Logs out the current handle on a background thread and immediately clears mHandle. The task
     * captures the old value before it is cleared, and later connect results carrying that id are
     * then ignored by onConnectResult.
     */
    private synchronized void terminateConnection(boolean onActivityStop, int type) {
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), type);
        mHandle = -1;
    }

    private class EasyCamPeerConnector extends ECPeerConnector {
        /**
         * Connect timeout in milliseconds
         */
        static final int CONNECT_TIMEOUT = 30 * 1000;
        /**
         * Last uid and password passed to start, kept so that retry repeats the same request.
         */
        private String mUid;
        private String mPassword;

        /**
         * Start connect the peer
         * @param uid
         * @param pwd
         * @return Connect request id, it will return in onConnectResult()
         */
        public int start(String uid, String pwd) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            mUid = uid;
            mPassword = pwd;
            return super.start(7, uid, pwd,
                    BroastAddr.getAddr(getApplicationContext()),
                    CONNECT_TIMEOUT, 0, 0);
        }

        /**
         * Retry connect, the uid and pwd is same as the last time
         * @return Connect request id, it will return in onConnectResult()
         */
        public int retry() {
            return start(mUid, mPassword);
        }

        /**
         * Maps an error code to a reason string and offers retry or cancel. Code -3 leaves the
         * reason empty, while -4, -5 and unlisted codes all use the unknown-reason text. For -6
         * the message is the connect-fail text, then " (-6)", a newline and the timeout text. The
         * connection is terminated before the dialog appears, so a retry starts from a cleared
         * handle.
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
            terminateConnection(true, TERMINATE_TYPE_FAIL);

            if (!isFinishing()) {
                new AlertDialog.Builder(PwrFreqActivity.this, R.style.CustomAlertDialogStyle)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.Unfortunately)
                        .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode
                                + ")\n" + reason)
                        .setCancelable(false)
                        .setPositiveButton(R.string.btn_retry, new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry starts a new request and stores its id, so its result
                                // passes the handle check in onConnectResult.
                                mHandle = mECPeerConnector.retry();
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel, new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PwrFreqActivity.this.finish();
                            }
                        })
                        .show();
            }
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            // Set the loading dialog can be canceled before connect is complete
            mLoadingDialog.setCancelable(true);
            // Cancelling the dialog while connecting closes the activity instead of leaving it
            // open without a connection.
            mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    PwrFreqActivity.this.finish();
                }
            });
            mLoadingDialog.toShow();
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging,
                                       int batPercent, int errorCode) {

            if (!isFinishing()) {
                if (mHandle != handle) {
                    // Result of an earlier connect request
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }

                // On success the current settings are requested, and the reply arrives in
                // EasyCamDevInfoGetCommand.onCommandSuccess, which dismisses the loading dialog. A
                // negative send result means no reply will come, so that failure is handled here.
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
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }

            // When timeout is false, the activity closes directly. When it is true, the
            // cancel is reported as error -1 with the retry dialog.
            if (!timeout) {
                PwrFreqActivity.this.finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }

    /**
     * Reads device info for the connected handle and reflects the power frequency in the spinner.
     */
    private class EasyCamDevInfoGetCommand extends ECDevInfoGetCommand {

        public EasyCamDevInfoGetCommand(int localHandle, ECDevInfoParam param) {
            super(localHandle, param);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoGetCommand iCommand, ECDevInfoParam iNewParam) {

            Log.d("LinkBell", "ECDevInfoGetCommand onCommandSuccess");
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                // Values other than 0 and 1 leave the spinner at its current selection.
                if (iNewParam.getPwrFreq() == 0) {
                    mSpinner.setSelection(0);
                } else if (iNewParam.getPwrFreq() == 1) {
                    mSpinner.setSelection(1);
                }
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "ECDevInfoGetCommand onCommandFail, errorCode:" +
                    errorCode);

            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showGetParamFailDialog();
            }
        }
    }

    /**
     * Writes the new power frequency. Success shows a toast and keeps the activity open, while
     * failure shows a dialog whose OK closes it.
     */
    private class EasyCamDevInfoSetCommand extends ECDevInfoSetCommand {

        public EasyCamDevInfoSetCommand(int localHandle, ECDevInfoParam param) {
            super(localHandle, param);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoSetCommand iCommand,
                                        ECDevInfoParam iParam) {
            Log.d("LinkBell", "EasyCamDevInfoSet onCommandSuccess");
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                ActivtyUtil.openToast(PwrFreqActivity.this, getString(R.string.doorbell_setting_pwr_freq_saved_success));
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "ECDevInfoSet onCommandFail, errorCode:" +
                    errorCode);

            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showSetParamFailDialog();
            }
        }
    }

    /**
     * Logs out a handle off the main thread. The type arrives as the execute argument, is read in
     * doInBackground and is checked on the main thread in onPostExecute.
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
        protected Void doInBackground(final Integer... param) {
            // mType is written here in the background and read later in onPostExecute, which
            // AsyncTask runs after this method returns.
            mType = param[0];
            // Logout device
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            int ret = EasyCamApi.getInstance().logOut(mLocalHandle);
            Log.d("LinkBell", "logout complete, return = " + ret
                    + ", handle = " + mLocalHandle);

            return null;
        }

        @Override
        protected void onPostExecute(Void arg) {
            // Both terminateConnection calls in this activity pass type 2, so only the logout
            // happens here and the activity stays open.
            if (mType == TERMINATE_TYPE_FINISH) {
                PwrFreqActivity.this.finish();
            }
        }
    }
}
