/*
 * Lets the user change a device's password over a peer connection, then keeps the local device row
 * and its push subscription in step with the new password. On each resume it reads the stored
 * password for the UID from DevListDatabaseHelper and opens a connection through one of two
 * connector classes chosen by DEV_TYPE. The returned handle is kept in mHandle, and onStop logs
 * that handle out again. The save button checks the three fields and sends a change-password
 * command on mHandle, and the command's success callback calls onChangePasswordSuccess. That
 * method writes the new password into the row and, when the device reports a new event channel,
 * moves the subscription on a worker thread whose outcome returns to the UI through MyHandler.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECChangePasswordCommand;
import com.rallaria.easycamsdk.ECChangePasswordParam;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.ESchangePassswordCommand;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.ImmersionBarUtil;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * A DEV_TYPE of 14 selects the Station connector, command and logout call everywhere below. Every
 * other value, including the default 0, selects the EasyCam ones.
 */
public class ChangePasswordActivity extends SwipeBackBaseActivity {

    /**
     * Message codes sent from the subscribe worker threads to MyHandler. Success closes the screen
     * with a toast, and failure opens the subscribe retry dialog.
     */
    private final static  int MSG_ID_SUBSCRIBE_MESSAGE_SUCCESS = 0;
    private final static  int MSG_ID_SUBSCRIBE_MESSAGE_FAIL = 1;
    /**
     * Type values passed to ECTerminateTask. TERMINATE_TYPE_FINISH is the only one that makes the
     * task finish the activity after logout.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;
    private static final int TERMINATE_TYPE_RECONNECT = 3;

    /**
     * onCreate creates only one of these two, depending on mDevType, and the other stays null.
     * Each use checks mDevType first, so the null one is not reached.
     */
    private StationPeerConnector mStationPeerConnector;
    private EasyCamPeerConnector mECPeerConnector;

    private int mDevType;
    /**
     * Handle of the current connection, or -1 when there is none. It is set from start and retry,
     * reset by terminateConnection, and compared in onConnectResult to drop results from attempts
     * that were replaced.
     */
    private int mHandle = -1;
    private String mUid;
    /**
     * Stored by onChangePasswordSuccess so the subscribe retry dialog can reuse the same channel
     * and password after the first worker thread has ended.
     */
    private int mNewEventChannel;
    private String mNewPassword;

    private LoadingDialog mLoadingDialog;
    private AlertDialog mConnectFailDialog;
    private CustomAlertDialog mCustomAlertDialog;
    private DevListDatabaseHelper mDBHelper;
    private MyHandler myHandler;

    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private EditText mEditOldPassword;
    private EditText mEditNewPassword;
    private EditText mEditConfirmPassword;
    private Button mBtnSave;
    /**
     * Both password watchers share this flag, so it holds the verdict for whichever of the new or
     * confirm fields changed last. It starts true, but an untouched field is empty and is caught
     * by the emptiness check in the save handler.
     */
    private boolean mIsPasswordValid = true;

    /**
     * The no-argument Handler constructor binds MyHandler to the looper of the thread that creates
     * the activity. That is the main thread, so handleMsg runs where UI calls are allowed.
     */
    public ChangePasswordActivity() {
        myHandler = new MyHandler(this);
    }

    /**
     * Runs on the main thread through MyHandler. Both branches skip UI work once the activity is
     * finishing, because a worker thread can report after the user has left.
     */
    private void handleMsg(Message msg) {
        switch (msg.what) {
            case MSG_ID_SUBSCRIBE_MESSAGE_SUCCESS:
                if (!isFinishing()) {
                    mLoadingDialog.toDismiss();
                    Toast.makeText(ChangePasswordActivity.this, getString(R.string.doorbell_setting_change_password_success), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case MSG_ID_SUBSCRIBE_MESSAGE_FAIL:
                if (!isFinishing()) {
                    mLoadingDialog.toDismiss();
                    // The fail message carries the token and device name that the worker read from
                    // the row, so the retry dialog can subscribe again without a new query.
                    Bundle bundle = msg.getData();
                    String finalMsgToken = bundle.getString("finalMsgToken");
                    String finalDevName = bundle.getString("finalDevName");
                    showSubscribleFailedDialog(finalMsgToken, finalDevName);
                }
                break;
        }
    }

    @Override
    protected boolean isShowWhiteBar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        ImmersionBarUtil.setTopBar(this, R.id.change_password_top_view);

        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mEditOldPassword = findViewById(R.id.et_change_password_old_pwd);
        mEditNewPassword = findViewById(R.id.et_change_password_new_pwd);
        mEditConfirmPassword = findViewById(R.id.et_change_password_new_pwd_confirm);
        mBtnSave = findViewById(R.id.btn_change_password_save);

        // The Toolbar's own title is cleared, and the separate title TextView shows the text
        // instead.
        mToolbar.setTitle("");
        mToolbarTitle.setText(R.string.doorbell_setting_change_password);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        // Only the new and confirm fields get watchers. The old password gets no length or
        // character check here.
        mEditNewPassword.addTextChangedListener(new DevPasswordTextWatcher(mEditNewPassword));
        mEditConfirmPassword.addTextChangedListener(new DevPasswordTextWatcher(mEditConfirmPassword));
        // In right-to-left locales all three fields align text to the end.
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
            mEditOldPassword.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            mEditNewPassword.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            mEditConfirmPassword.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        }

        // Starts non-cancelable. The connectors' onPreparedConnection makes it cancelable while a
        // connection is pending.
        mLoadingDialog = new LoadingDialog.Builder(this)
                .setCancelable(false)
                .create();

        mDBHelper = new DevListDatabaseHelper(ChangePasswordActivity.this);
        // UID and DEV_TYPE come from the launching intent. A missing DEV_TYPE defaults to 0, which
        // takes the EasyCam path.
        mUid = getIntent().getStringExtra("UID");
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        if (mDevType == 14) {
            mStationPeerConnector = new StationPeerConnector();
        } else {
            mECPeerConnector = new EasyCamPeerConnector();
        }

        // Checks run in this order: all three fields non-empty, then the watcher flag, then new
        // equals confirm. Only after all three pass is the command sent on mHandle, and its
        // outcome comes back through the command subclasses' callbacks. Example: old "a1", new
        // "b2", confirm "b3" passes the first two checks and shows the mismatch toast.
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPassword = mEditOldPassword.getText().toString();
                String newPassword = mEditNewPassword.getText().toString();
                String confirmPassword = mEditConfirmPassword.getText().toString();
                if (!oldPassword.isEmpty() && !newPassword.isEmpty() && !confirmPassword.isEmpty()) {
                    if (!mIsPasswordValid) {
                        Toast.makeText(ChangePasswordActivity.this, getString(R.string.add_device_step2_3_password_check_fail_prompt), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (newPassword.equals(confirmPassword)) {
                        // Made non-cancelable again because a connector may have left it
                        // cancelable, with a cancel listener that finishes the screen.
                        mLoadingDialog.setCancelable(false);
                        mLoadingDialog.toShow();
                        // Both device types use the same param type. The device's reply supplies
                        // the change result and the event channel read later.
                        ECChangePasswordParam param = new ECChangePasswordParam();
                        param.setOldPassword(oldPassword);
                        param.setNewPassword(newPassword);
                        int ret = -1;
                        if (mDevType == 14) {
                            StationChangePasswordCommand command = new StationChangePasswordCommand(mHandle, param);
                            ret = ECCommander.getInstance().send(command);
                        } else {
                            EasyCamChangePasswordCommand mEasyCamChangePasswordCommand = new EasyCamChangePasswordCommand(mHandle, param);
                            ret = ECCommander.getInstance().send(mEasyCamChangePasswordCommand);
                        }
                        // A negative return means send did not accept the command, so no callback
                        // is expected. The loading dialog is closed here instead.
                        if (ret < 0) {
                            mLoadingDialog.toDismiss();
                            showGetParamFailDialog();
                        }
                    } else {
                        Toast.makeText(ChangePasswordActivity.this, getString(R.string.doorbell_setting_confirm_password_error), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ChangePasswordActivity.this, getString(R.string.add_device_step2_3_user_pass_cannot_empty), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Shown when the command cannot be sent or reports a command failure. OK closes the screen,
     * and the dialog itself cannot be cancelled.
     */
    private void showGetParamFailDialog() {
        if (!isFinishing()) {
            mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.doorbell_setting_get_param_fail))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .create();
            mCustomAlertDialog.setCancelable(false);
            mCustomAlertDialog.show();
        }
    }

    /**
     * Shown when the device answers with a nonzero change result. OK only dismisses, so the form
     * stays open for another attempt.
     */
    private void showChangePasswordFailDialog() {
        if (!isFinishing()) {
            mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.doorbell_setting_change_password_fail))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            mCustomAlertDialog.setCancelable(false);
            mCustomAlertDialog.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the screen, and the item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reads the stored password from column 5 of the row to authenticate the connection. If
        // the query or read throws, for example on an empty cursor, password stays null and start
        // is still called with null.
        String password = null;
        if (mUid != null) {
            Cursor cursor = null;
            try {
                cursor = mDBHelper.query(mUid);
                cursor.moveToFirst();
                password = cursor.getString(5);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        // Dialogs left over from a previous visit are closed, because a fresh connection attempt
        // follows.
        if (mCustomAlertDialog != null && mCustomAlertDialog.isShowing()) {
            mCustomAlertDialog.dismiss();
        }
        if (mConnectFailDialog != null && mConnectFailDialog.isShowing()) {
            mConnectFailDialog.dismiss();
        }

        // mHandle gets the new attempt's handle before its result arrives. onConnectResult depends
        // on this to recognise the result as current.
        if (mDevType == 14) {
            mHandle = mStationPeerConnector.start(mUid, password);
        } else {
            mHandle = mECPeerConnector.start(mUid, password);
        }
    }

    @Override
    protected void onStop() {
        // Logs out every time the screen leaves the foreground. It uses the FAIL type so the task
        // does not finish the activity, and onResume reconnects when the user returns.
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed and set to null once the activity is destroyed.
        if (mDBHelper != null) {
            mDBHelper.close();
            mDBHelper = null;
        }
    }

    /**
     * The handle is copied into the task before mHandle is reset to -1. The logout therefore
     * targets the old connection, while a late onConnectResult for it no longer matches mHandle
     * and is ignored. startNew is not read, and each call creates a new cached thread pool for its
     * single task.
     */
    private synchronized void terminateConnection(boolean startNew, int type) {
        ECTerminateTask ect = new ECTerminateTask(mHandle);
        ect.executeOnExecutor(Executors.newCachedThreadPool(), type);
        mHandle = -1;
    }

    /**
     * Maps the connector's error code to a reason string for the dialog. Example: -6 gives the
     * Connect_Fail text, then " (-6)", a newline and the Timeout text. -3 leaves the reason empty,
     * so only the code line carries information.
     */
    private void onConnectFail(int errorCode, String uid) {
        String reason = "";
        switch (errorCode) {
            case -1://device offline
                reason = getString(R.string.Camera_Offline);
                break;
            case -2://Password wrong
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
            case -7:
            case -8:
            case -9:
            default:
                reason = getString(R.string.Unknown_Reason);
                break;
        }

        Log.d("LinkBell", "Connect fail:" + reason);
        // The failed attempt is logged out before the dialog appears, so Retry starts a fresh
        // connection rather than reusing this handle.
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        if (!isFinishing()) {
            mConnectFailDialog = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")\n" + reason)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dlg, int sum) {
                            // Retry restarts with the uid and password saved by the last start and
                            // stores the new handle, so its result matches in onConnectResult.
                            if (mDevType == 14) {
                                mHandle = mStationPeerConnector.retry();
                            } else {
                                mHandle = mECPeerConnector.retry();
                            }
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).create();
            mConnectFailDialog.show();
        }
    }

    /**
     * Called from a command success callback when the change result is 0. An event channel of -1
     * means no subscription change is needed: the row is updated on the calling thread and the
     * screen closes at once. Any other value hands the work to a worker thread, and the screen
     * closes only when MSG_ID_SUBSCRIBE_MESSAGE_SUCCESS reaches handleMsg.
     */
    private void onChangePasswordSuccess(ECChangePasswordParam param) {
        mNewPassword = param.getNewPassword();
        mNewEventChannel = param.getEventChannel();
        if (mNewEventChannel != -1) {
            // The event channel changed: move the push subscription to the new channel off the UI thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // These defaults are used if the row cannot be read: a null token and name,
                    // and channel 0.
                    String msgToken = null;
                    String devName = null;
                    int oldEventChannel = 0;
                    if (mUid != null) {
                        Cursor cursor = null;
                        try {
                            cursor = mDBHelper.query(mUid);
                            cursor.moveToFirst();
                            // Column 8 is the column written back as reserve2, the channel the
                            // current subscription uses.
                            devName = cursor.getString(2);
                            oldEventChannel = cursor.getInt(8);
                            msgToken = cursor.getString(9);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    // Order matters. The old subscription is removed and the row gets the new
                    // password with notification 0 on the old channel before subscribing on the
                    // new one. If the subscribe then fails, the row still reflects a state with no
                    // active subscription.
                    EasyCamApi.getInstance().unSubscribe(mUid, AppConstants.getAppName(mUid), AppConstants.getPushArg(mUid), msgToken, oldEventChannel);
                    saveNotificationSubcribeStatus(mUid, 0, oldEventChannel);

                    // Only a return of 0 counts as success. Any other value goes to the fail
                    // branch and the retry dialog.
                    int ret = EasyCamApi.getInstance().subscribeMessage(mUid, AppConstants.getAppName(mUid), AppConstants.getPushArg(mUid), msgToken, devName, mNewEventChannel);

                    // On success the row gets the new password, notification 1, the new channel in
                    // reserve2 and a fresh subscriptionTime. On failure the row keeps what was saved
                    // above, and only a later retry from the dialog moves it to the new channel.
                    if (ret == 0) {
                        Cursor cursor = null;
                        try {
                            cursor = mDBHelper.query(mUid);
                            cursor.moveToFirst();

                            // The update copies every column from the current row and replaces
                            // only password, notification, reserve2 and subscriptionTime.
                            // pairedDevList from column 13 is included only for dev type 14.
                            ContentValues values = new ContentValues();
                            values.put("devType", cursor.getInt(1));
                            values.put("devName", cursor.getString(2));
                            values.put("uid", cursor.getString(3));
                            values.put("userName", cursor.getString(4));
                            values.put("password", param.getNewPassword());
                            values.put("notification", 1);
                            values.put("lockId", cursor.getString(7));
                            values.put("reserve2", mNewEventChannel);
                            values.put("msgToken", cursor.getString(9));
                            values.put("reserve3", cursor.getInt(10));
                            values.put("productName", cursor.getString(11));
                            values.put("modelName", cursor.getString(12));
                            if (mDevType == 14) {
                                values.put("pairedDevList", cursor.getString(13));
                            }
                            // The current time in milliseconds, stored as a string.
                            values.put("subscriptionTime", String.valueOf(System.currentTimeMillis()));
                            mDBHelper.update(values, mUid);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        myHandler.sendEmptyMessage(MSG_ID_SUBSCRIBE_MESSAGE_SUCCESS);
                    } else {
                        // On failure, msgToken and devName travel to the UI thread in the message
                        // bundle for the retry dialog.
                        Message msg = myHandler.obtainMessage();
                        msg.what = MSG_ID_SUBSCRIBE_MESSAGE_FAIL;
                        Bundle bundle = new Bundle();
                        bundle.putString("finalMsgToken", msgToken);
                        bundle.putString("finalDevName", devName);
                        msg.setData(bundle);
                        myHandler.sendMessage(msg);
                    }
                }
            }).start();
        } else {
            // Dismissed first, because this branch finishes the screen directly without a worker
            // thread.
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }

            // This query and update run on the thread that delivers the command callback.
            // notification is set to 1, reserve2 keeps the stored channel from column 8, and
            // subscriptionTime is not written on this path.
            Cursor cursor = null;
            try {
                cursor = mDBHelper.query(mUid);
                cursor.moveToFirst();

                ContentValues values = new ContentValues();
                values.put("devType", cursor.getInt(1));
                values.put("devName", cursor.getString(2));
                values.put("uid", cursor.getString(3));
                values.put("userName", cursor.getString(4));
                values.put("password", param.getNewPassword());
                values.put("notification", 1);
                values.put("lockId", cursor.getString(7));
                values.put("reserve2", cursor.getInt(8));
                values.put("msgToken", cursor.getString(9));
                values.put("reserve3", cursor.getInt(10));
                values.put("productName", cursor.getString(11));
                values.put("modelName", cursor.getString(12));
                if (mDevType == 14) {
                    values.put("pairedDevList", cursor.getString(13));
                }
                mDBHelper.update(values, mUid);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                cursor.close();
            }

            if(!isFinishing()){
                Toast.makeText(ChangePasswordActivity.this, getString(R.string.doorbell_setting_change_password_success), Toast.LENGTH_SHORT).show();
            }
            // finish runs even when the activity is already finishing; only the toast is skipped
            // in that case.
            finish();
        }
    }

    /**
     * Each retry calls subscribeMessage on a thread started by the click handler. On failure it
     * reopens this same dialog, so the user can retry any number of times. Cancel only closes the
     * dialog and leaves the row as saved before the subscribe, with the new password, notification
     * 0 and the old channel.
     */
    private void showSubscribleFailedDialog(String msgToken, String devName) {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle(R.string.add_device_step3_subscribe_notification_fail_title);
        builder.setMessage(R.string.add_device_step3_subscribe_notification_fail_network_err_prompt);
        builder.setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // The subscribe is a network call, so it runs off the UI thread as in
                // onChangePasswordSuccess, and its outcome comes back through myHandler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // msgToken and devName are the values captured by the first worker.
                        // mNewEventChannel still holds the channel from the success callback.
                        int ret = EasyCamApi.getInstance().subscribeMessage(mUid, AppConstants.getAppName(mUid), AppConstants.getPushArg(mUid), msgToken, devName, mNewEventChannel);

                        if (ret == 0) {
                            Cursor cursor = null;
                            try {
                                cursor = mDBHelper.query(mUid);
                                cursor.moveToFirst();
                                ContentValues values = new ContentValues();
                                values.put("devType", cursor.getInt(1));
                                values.put("devName", cursor.getString(2));
                                values.put("uid", cursor.getString(3));
                                values.put("userName", cursor.getString(4));
                                // mNewPassword stands in for the param, which is no longer
                                // available here. Unlike the first worker's success update, this
                                // one leaves subscriptionTime as stored.
                                values.put("password", mNewPassword);
                                values.put("notification", 1);
                                values.put("lockId", cursor.getString(7));
                                values.put("reserve2", mNewEventChannel);
                                values.put("msgToken", cursor.getString(9));
                                values.put("reserve3", cursor.getInt(10));
                                values.put("productName", cursor.getString(11));
                                values.put("modelName", cursor.getString(12));
                                if (mDevType == 14) {
                                    values.put("pairedDevList", cursor.getString(13));
                                }
                                mDBHelper.update(values, mUid);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (cursor != null) {
                                cursor.close();
                            }

                            myHandler.sendEmptyMessage(MSG_ID_SUBSCRIBE_MESSAGE_SUCCESS);
                        } else {
                            Message msg = myHandler.obtainMessage();
                            msg.what = MSG_ID_SUBSCRIBE_MESSAGE_FAIL;
                            Bundle bundle = new Bundle();
                            bundle.putString("finalMsgToken", msgToken);
                            bundle.putString("finalDevName", devName);
                            msg.setData(bundle);
                            myHandler.sendMessage(msg);
                        }
                    }
                }).start();
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Neither the back key nor a tap outside closes it, so the user must choose Retry or
        // Cancel.
        CustomAlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Rewrites the row with notification and reserve2 replaced, and with the new password that the
     * device has already accepted.
     */
    private void saveNotificationSubcribeStatus(String uid, int status, int oldEventChannel) {
        Log.d("LinkBell", "saveNotificationSubcribeStatus, uid:" + uid + ",status:" + status);
        Cursor cursor = null;
        try {
            cursor = mDBHelper.query(uid);
            cursor.moveToFirst();
            ContentValues values = new ContentValues();
            values.put("devType", cursor.getInt(1));
            values.put("devName", cursor.getString(2));
            values.put("uid", cursor.getString(3));
            values.put("userName", cursor.getString(4));
            // Reads mNewPassword, so this must run after onChangePasswordSuccess has set that
            // field.
            values.put("password", mNewPassword);
            values.put("notification", status);
            values.put("lockId", cursor.getString(7));
            values.put("reserve2", oldEventChannel);
            values.put("msgToken", cursor.getString(9));
            values.put("reserve3", cursor.getInt(10));
            values.put("productName", cursor.getString(11));
            values.put("modelName", cursor.getString(12));
            if (mDevType == 14) {
                values.put("pairedDevList", cursor.getString(13));
            }
            mDBHelper.update(values, uid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Holds the activity weakly so pending messages do not keep it alive. If the activity has been
     * collected, the message is dropped.
     */
    private static class MyHandler extends Handler {
        private WeakReference<ChangePasswordActivity> reference;

        private MyHandler(ChangePasswordActivity activity) {
            reference = new WeakReference<ChangePasswordActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ChangePasswordActivity activity = reference.get();
            if (activity != null)
                activity.handleMsg(msg);
        }
    }

    /**
     * Sets mIsPasswordValid and an error hint on its field on every text change. Nothing blocks
     * typing; the flag is only checked when Save is pressed.
     */
    private class DevPasswordTextWatcher implements TextWatcher {

        /**
         * Despite its name, this string lists the allowed characters: a byte found in it passes.
         * It holds ASCII digits, letters and the listed symbols, but not space. Non-ASCII
         * characters encode to negative bytes that indexOf cannot find, so they fail.
         */
        private String invalidPaswordChars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ@_~!#$%^&*,:;./\\[]{}<>|`+-=\"()?\'";
        private EditText mEdit;

        private DevPasswordTextWatcher(EditText editText) {
            this.mEdit = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // More than 16 characters fails at once, before any character scan. Example: 17
            // letters sets the flag to false and shows the length message on this field.
            if (s.length() > 16) {
                mIsPasswordValid = false;
                mEdit.setError(getString(R.string.add_device_step2_3_password_length_error_prompt));
                return;
            }
            // Example: "pass_1" passes. "pass 1" stops at the space byte and shows the format
            // message followed by the allowed symbols. An empty field sets the flag to false
            // without an error hint.
            if (s.length() > 0) {
                boolean tag = true;
                byte[] bytes = s.toString().getBytes();
                for (byte item : bytes) {
                    if (invalidPaswordChars.indexOf(item) == -1) {
                        tag = false;
                        break;
                    }
                }
                if (!tag) {
                    mEdit.setError(getString(R.string.add_device_step2_3_password_format_error_prompt) + "\n@_~!#$%^&*,:;./\\[]{}<>|`+-=\"()?\'");
                    mIsPasswordValid = false;
                } else {
                    mIsPasswordValid = true;
                }
            } else {
                mIsPasswordValid = false;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Station variant of the command. Its outcome handling matches EasyCamChangePasswordCommand,
     * except that it calls the superclass handlers first.
     */
    private class StationChangePasswordCommand extends ESchangePassswordCommand {

        public StationChangePasswordCommand(int handle, ECChangePasswordParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandFail(int errno) {
            super.onCommandFail(errno);
            mLoadingDialog.toDismiss();
            showGetParamFailDialog();
        }

        @Override
        protected void onCommandSuccess(ESchangePassswordCommand command, ECChangePasswordParam param) {
            super.onCommandSuccess(command, param);
            // A change result of 0 means the device accepted the new password. Any other value
            // keeps the screen open and shows the fail dialog.
            int ret = param.getChangeResult();
            if (ret == 0) {
                onChangePasswordSuccess(param);
            } else {
                if (!isFinishing()) {
                    mLoadingDialog.toDismiss();
                }
                if (!isFinishing()) {
                    showChangePasswordFailDialog();
                }
            }
        }
    }


    /**
     * Same result handling as StationChangePasswordCommand, but it does not call the superclass
     * callbacks.
     */
    private class EasyCamChangePasswordCommand extends ECChangePasswordCommand {
        EasyCamChangePasswordCommand(int handle, ECChangePasswordParam params) {
            super(handle, params);
        }

        @Override
        protected void onCommandFail(int errno) {
            mLoadingDialog.toDismiss();
            showGetParamFailDialog();
        }

        @Override
        protected void onCommandSuccess(ECChangePasswordCommand command, ECChangePasswordParam param) {
            int ret = param.getChangeResult();
            if (ret == 0) {
                onChangePasswordSuccess(param);
            } else {
                if (!isFinishing()) {
                    mLoadingDialog.toDismiss();
                }
                if (!isFinishing()) {
                    showChangePasswordFailDialog();
                }
            }
        }
    }

    private class StationPeerConnector extends ESPeerConnector {
        static final int CONNECT_TIMEOUT = 30000;
        String mUid;
        String mPassword;

        /**
         * Saves uid and password for retry, then calls ESPeerConnector.start with an empty string
         * in the third argument. The callers store the returned handle in mHandle.
         */
        public int start(String uid, String password) {
            Log.d("LinkBell", "Start station connect to peer:" + uid);
            mUid = uid;
            mPassword = password;
            return super.start(7, uid, "", password, CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            return this.start(mUid, mPassword);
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
                // mHandle was set from start's return value, so a handle that does not match
                // belongs to an attempt that has since been replaced or terminated.
                if (mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }
                Log.d("LinkBell", "station connect success" + errorCode);
                mLoadingDialog.toDismiss();
                if (errorCode == 0) {
                    mHandle = handle;
                } else {
                    Log.d("LinkBell", "station errorCode:" + errorCode);
                    onConnectFail(errorCode, uid);
                }
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }
            // A cancel() closes the screen. A timeout is reported as error -1 and offers a
            // retry.
            if (!timeout) {
                finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }

    /**
     * Same lifecycle as StationPeerConnector but built on ECPeerConnector. Its start also passes
     * the value from BroastAddr.getAddr for the application context.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {

        static final int CONNECT_TIMEOUT = 30000;
        private String mUid;
        private String mPassword;

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            mUid = uid;
            mPassword = password;
            return super.start(7, uid, password, BroastAddr.getAddr(getApplicationContext()), CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            return this.start(mUid, mPassword);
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
        protected void onConnectResult(int handle, String uid, int notificationToken,
                                       int isCharging, int batPercent, int errorCode) {
            if (!isFinishing()) {
                // As in the Station connector, a handle other than mHandle comes from an attempt
                // that was replaced or terminated, so it is ignored.
                if (mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }

                mLoadingDialog.toDismiss();
                if (errorCode == 0) {
                    mHandle = handle;
                } else {
                    onConnectFail(errorCode, uid);
                }
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }
            // A timeout is passed on as error -1 so the user is offered a retry. Any other cancel
            // closes the screen.
            if (!timeout) {
                finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }

    /**
     * Logs out one handle, captured when the task is constructed. Only the first execute argument
     * is read, as the terminate type.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mLocalHandle = -1;
        private int mType = 0;

        private ECTerminateTask(int handle) {
            mLocalHandle = handle;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Integer... params) {
            mType = params[0];
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);

            int ret = -1;
            // mDevType is read from the activity when the task runs, to choose the station or
            // general logout call. The return value is only logged.
            if (mDevType == 14) {
                ret = EasyCamApi.getInstance().logoutStation(mLocalHandle);
            } else {
                ret = EasyCamApi.getInstance().logOut(mLocalHandle);
            }
            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the main thread, so finishing the activity for
            // TERMINATE_TYPE_FINISH happens there once logout has completed.
            if (mType == TERMINATE_TYPE_FINISH) {
                finish();
            }
        }
    }
}
