/*
 * Drives the pairing of a device to a base station over a peer connection while a 40-second
 * countdown runs on screen, then saves the station's paired device list. The line is first opened
 * with no MAC. A start-setup command with the device serial returns the MAC, then the paired name
 * and type are set and setup is stopped. The line is then logged out and reopened with that MAC so
 * a device-list query can confirm the serial. Each command callback triggers the next, and every
 * logout goes through ECTerminateTask, whose main-thread completion clears mLineId and may reopen
 * the line. A background timer thread posts ticks and a timeout to MyHandler, which updates the
 * progress circle, shows the timeout dialog and writes the list to the device database.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ESDevListParam;
import com.rallaria.easycamsdk.ESGetDevListCommand;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.ESSetPairedDevNameCommand;
import com.rallaria.easycamsdk.ESStartSetupDevCommand;
import com.rallaria.easycamsdk.ESStartSetupDevParam;
import com.rallaria.easycamsdk.ESStopSetupDevCommand;
import com.rallaria.easycamsdk.ESStopSetupDevParam;
import com.rallaria.easycamsdk.ESsetPairedDevNameParam;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.LinkBellSdk;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.CircleProgressView;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

public class AddStationStepActivity extends SwipeBackBaseActivity {

    /**
     * Message ids handled by handleMsg; they share MyHandler with MSG_ID_UPDATE_REMAIN_TIME and
     * MSG_ID_TIMEOUT, so they must stay distinct from 0 and 1.
     */
    private static final int MSG_ID_CONFIG_NETWORK_SUCCESS = 5;
    private static final int MSG_ID_CONFIG_NETWORK_FAIL = 6;
    /**
     * Action codes passed to ECTerminateTask and acted on after the logout. SUCCESSED and FAIL
     * only clear mLineId, RETRY and RETRY_STATION reopen the line, AUTH_FAIL shows the password
     * dialog, and FINISH opens the completion screen.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;
    private static final int TERMINATE_TYPE_RETRY = 3;
    private static final int TERMINATE_TYPE_SUCCESSED = 4;
    private static final int TERMINATE_TYPE_AUTH_FAIL = 5;
    private static final int TERMINATE_TYPE_RETRY_STATION = 14;
    /**
     * Dialogs that could not be shown while the activity was stopped; they are stored in
     * DialogType and replayed by onResume.
     */
    private static final int DIALOG_ID_CONNECT_OUT = 1;
    private static final int DIALOG_ID_PASSWORD_ERROR = 2;

    /**
     * Milliseconds left in the countdown. toConnect sets it to 40000 and the timer thread lowers
     * it; the main thread reads it for the label and the progress.
     */
    private int mRemainMSecs = 0;
    /**
     * Volatile so that the write in stopConnectTimer is seen by the timer thread's loop condition.
     */
    private volatile boolean mIsTimerThreadRun = false;

    private String mUID = "";
    private String mDevSN = "";
    /**
     * Read from column 5 of the stored row for mUID in onCreate; it stays empty when there is no
     * UID or the lookup throws.
     */
    private String mPassword = "";

    private CircleProgressView mCircleProgreeView;
    /**
     * Elapsed whole seconds of the countdown, used as the start point of the success animation.
     */
    private int mProgress;
    private Thread mConnectThread;
    private TextView mTxConnectState;
    private Button mBtnFinish;

    private Toolbar mToolbar;

    /**
     * Type code set by toChangeDeviceType and sent with the paired name; it stays 0 for an
     * unmapped DEV_TYPE.
     */
    private int mDevType;

    private final int MSG_ID_UPDATE_REMAIN_TIME = 0;
    private final int MSG_ID_TIMEOUT = 1;

    /**
     * Handle of the open station line, or -1 when none. It is set from StationPeerConnector.start
     * and reset to -1 by every ECTerminateTask completion, so connect results for any other handle
     * are ignored.
     */
    private int mLineId = -1;
    private StationPeerConnector mStationPeerConnector;
    /**
     * True from start-setup success until stop-setup returns; it tells the cancel dialog that
     * setup must be stopped before the line is dropped.
     */
    private boolean isStopSetup;
    private String mDevName = "";
    /**
     * True once the device list confirms the serial; from then on back presses only show a hint
     * instead of the cancel dialog.
     */
    private boolean isConnectSuccess = false;

    /**
     * MAC returned by start-setup. A non-empty value makes the next connection query the device
     * list instead of starting setup, and it is cleared once that query is sent.
     */
    private String mMac = "";

    private DevListDatabaseHelper mDBHelper;

    /**
     * First command on a fresh line. On success it records the MAC and chains to setting the
     * paired name; on failure it logs the line out with no retry, leaving the countdown to end in
     * the timeout dialog.
     */
    class StationStartSteupDevCommand extends ESStartSetupDevCommand {

        public StationStartSteupDevCommand(int lineId, ESStartSetupDevParam param) {
            super(lineId, param);
        }

        @Override
        protected void onCommandSuccess(ESStartSetupDevCommand cmd, ESStartSetupDevParam param) {
            super.onCommandSuccess(cmd, param);
            isStopSetup = true;
            if (isFinishing()) {
                return;
            }
            Log.d("TAN", "发送配网命令成功" + "mDevSN," + param.getDevSn() + "DevMac," + param.getDevMac() + "mDevType," + mDevType);
            // Kept so that toRetryStationConnect reconnects with this MAC after setup is stopped.
            mMac = param.getDevMac();
            ESsetPairedDevNameParam esStartSetupDevParam = new ESsetPairedDevNameParam();
            esStartSetupDevParam.setDevName(mDevName);
            esStartSetupDevParam.setDevType(mDevType);
            esStartSetupDevParam.setDevMac(param.getDevMac());
            ECCommander.getInstance().send(new StationEsSetPairedDevNameCommand(mLineId, esStartSetupDevParam));

        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            Log.d("TAN", "发送配网命令失败" + errorCode);
            terminateConnection(mLineId, TERMINATE_TYPE_FAIL);
        }

    }

    /**
     * Second step: on success it stops setup, and on failure it logs out without retry.
     */
    class StationEsSetPairedDevNameCommand extends ESSetPairedDevNameCommand {

        public StationEsSetPairedDevNameCommand(int lineId, ESsetPairedDevNameParam param) {
            super(lineId, param);
        }

        @Override
        protected void onCommandSuccess(ESSetPairedDevNameCommand cmd, ESsetPairedDevNameParam param) {
            super.onCommandSuccess(cmd, param);
            if (isFinishing()) {
                return;
            }

            ECCommander.getInstance().send(new StationStopSetupDevCommand(mLineId, new ESStopSetupDevParam()));


        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            Log.d("TAN", "设置设备名称失败" + errorCode);
            terminateConnection(mLineId, TERMINATE_TYPE_FAIL);
        }

    }

    /**
     * Third step. Success and failure both log out with RETRY_STATION, whose completion reconnects
     * with mMac and so reaches the device-list query.
     */
    class StationStopSetupDevCommand extends ESStopSetupDevCommand {

        public StationStopSetupDevCommand(int nlineId, ESStopSetupDevParam param) {
            super(nlineId, param);
        }

        @Override
        protected void onCommandSuccess(ESStopSetupDevCommand cmd, ESStopSetupDevParam param) {
            super.onCommandSuccess(cmd, param);
            // Cleared before the finishing check so a later cancel does not send stop-setup again.
            isStopSetup = false;
            Log.d("TAN", "停止配网成功");
            if (isFinishing())
                return;
            terminateConnection(mLineId, TERMINATE_TYPE_RETRY_STATION);

        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            Log.d("TAN", "停止配网失败");
            if (isFinishing())
                return;
            terminateConnection(mLineId, TERMINATE_TYPE_RETRY_STATION);

        }

    }

    /**
     * Last step: serialises the station's list to JSON with Gson and looks for the serial as a
     * substring. For example, with mDevSN "A1" and a list whose JSON contains "A1", the line is
     * logged out and the JSON is posted as MSG_ID_CONFIG_NETWORK_SUCCESS; otherwise nothing
     * happens and the countdown runs on to its timeout.
     */
    private class GetDevListCommand extends ESGetDevListCommand {

        public GetDevListCommand(int lineId, ESDevListParam param) {
            super(lineId, param);
        }

        @Override
        protected void onCommandSuccess(ESGetDevListCommand cmd, ESDevListParam param) {
            Log.d("LinkBell", param.getDevList().size() + "---ESDevListParam");
            String json = "";
            Message msg;
            if (isFinishing()) {
                return;
            }
            // Only a non-empty list is serialised; an empty list or a failed serialisation leaves
            // json empty.
            if (param.getDevList() != null && param.getDevList().size() > 0) {
                List<ESDevListParam.ESDevListInfo> locList = param.getDevList();
                Gson gson = new Gson();
                try {
                    json = gson.toJson(locList);
                    Log.d("TAN", "json" + json);

                } catch (Exception e) {
                    Log.d("LinkBell", e.getMessage());
                }
            }
            if (json.contains(mDevSN)) {
                // The logout is started before posting so the line is released; its completion
                // only clears mLineId.
                terminateConnection(mLineId, TERMINATE_TYPE_SUCCESSED);
                msg = mHandler.obtainMessage();
                msg.obj = json;
                msg.what = MSG_ID_CONFIG_NETWORK_SUCCESS;
                mHandler.sendMessage(msg);
            }

        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("TAN", "获取基站设备失败 " + errorCode);
            // Logs out without retry; the countdown keeps running and ends in the timeout dialog.
            terminateConnection(mLineId, TERMINATE_TYPE_FAIL);

        }
    }


    /**
     * Opens the station line with the stored UID and password. It routes a successful result to
     * start-setup when no MAC was given, or to the device-list query when one was.
     */
    private class StationPeerConnector extends ESPeerConnector {
        /**
         * Passed to ESPeerConnector.start as its connect timeout argument.
         */
        static final int CONNECT_TIMEOUT = 30000;
        private String mUid;
        private String mPassword;
        private String mDevMac;

        /**
         * Stores the arguments for onConnectResult and returns the handle that the callers save in
         * mLineId.
         */
        public int start(String uid, String password, String mac) {
            Log.d("LinkBell", "Start station connect to peer:" + uid + "---" + mDevSN + "---mac" + mac);
            mUid = uid;
            mPassword = password;
            mDevMac = mac;

            //建立P2P连接
            return super.start(7, uid, mac, password, CONNECT_TIMEOUT, 0, 0);
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            if (isFinishing()) {
                return;
            }
            // Drops results from a line replaced by a later start, or from one already terminated,
            // where mLineId is -1.
            if (mLineId != handle) {
                Log.d("LinkBell", "Ignore old connect result");
                return;
            }
            Log.d("LinkBell", "station connect success" + errorCode);
            if (errorCode == 0) {
                mLineId = handle;
                //获取列表
                if (!TextUtils.isEmpty(mDevMac)) {
                    Log.e("TAN", "连接成功 获取设备列表" + mDevMac);
                    ESDevListParam param = new ESDevListParam();
                    ECCommander.getInstance().send(new GetDevListCommand(mLineId, param));
                    // Both MACs are cleared so any later reconnect on this screen starts with
                    // setup again.
                    mDevMac = "";
                    mMac = "";

                } else {
                    ESStartSetupDevParam param = new ESStartSetupDevParam();
                    param.setDevSn(mDevSN);
                    ECCommander.getInstance().send(new StationStartSteupDevCommand(mLineId, param));
                }
            } else {
                Log.d("LinkBell", "station errorCode:" + errorCode);
                // A non-zero code goes to onConnectFail, which logs the line out and, for -2,
                // shows the password dialog.
                onConnectFail(errorCode, uid);
            }
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {

        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            // A cancel that is not a timeout closes the screen; a timeout is reported as error -6.
            if (!timeout) {
                finish();
            } else {
                onConnectFail(-6, uid);
            }

        }
    }

    /**
     * Holds the activity weakly so queued timer messages do not keep a destroyed activity alive;
     * messages that arrive after it is collected are dropped.
     */
    private static class MyHandler extends Handler {

        private WeakReference<AddStationStepActivity> reference;

        public MyHandler(AddStationStepActivity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AddStationStepActivity activity = reference.get();
            if (activity != null) {
                activity.handleMsg(msg);
            }
        }

    }

    /**
     * Created during field initialisation on the main thread, so handleMsg runs there.
     */
    private MyHandler mHandler = new MyHandler(this);


    /**
     * Tick length in milliseconds that the timer thread subtracts per tick; a local of the same
     * name shadows it inside handleMsg.
     */
    private int time = 100;

    /**
     * Runs on the main thread for each timer tick, the timeout and a confirmed device list.
     */
    private void handleMsg(Message msg) {
        switch (msg.what) {
            case MSG_ID_UPDATE_REMAIN_TIME: //更新剩余时间
                // Example: with 25000 ms left, progress is 15 and the label reads "25 s".
                mProgress = (40000 - mRemainMSecs) / 1000;
                String view = mRemainMSecs / 1000 + "";
                String time = view + " s";
                if (mRemainMSecs / 1000 >= 0) {
                    mCircleProgreeView.setLabelText(time);
                    mCircleProgreeView.setProgress(mProgress);
                }

                break;
            case MSG_ID_TIMEOUT: //连接超时
                stopConnectTimer();
                isConnectSuccess = false;
                // An open line is logged out, so Retry can connect again from the start.
                if (mLineId != -1 && !mStationPeerConnector.isConnecting()) {
                    terminateConnection(mLineId, TERMINATE_TYPE_FAIL);
                }
                // While the activity is stopped, the dialog is deferred to onResume.
                if (isStoping) {
                    DialogType = DIALOG_ID_CONNECT_OUT;
                } else {
                    showConnectOutTimeDialog();
                }
                break;
            case MSG_ID_CONFIG_NETWORK_SUCCESS: //连接成功 获取到设备列表
                stopConnectTimer();

                // Plays the circle from the elapsed seconds to its maximum. The listener counts
                // the label down and enables the finish button only when the animation reaches the
                // maximum.
                mCircleProgreeView.setShowTick(true);
                mCircleProgreeView.setOnChangeListener(new CircleProgressView.OnChangeListener() {
                    @Override
                    public void onProgressChanged(float progress, float maxProgress) {
                        String view = (int) (maxProgress - progress) + "";

                        String time = view + " s";
                        mCircleProgreeView.setLabelText(time);
                        if (progress == maxProgress) {
                            mBtnFinish.getBackground().setAlpha(255);
                            mBtnFinish.setClickable(true);
                            mBtnFinish.setEnabled(true);
                        }
                    }
                });
                mCircleProgreeView.showAnimation(mProgress, mCircleProgreeView.getMax(), 500);
                isConnectSuccess = true;

                String devList = (String) msg.obj;
                Log.d("TAN", "DevList," + devList);

                //更新DBHelper
                Cursor cursor = null;
                // Rewrites the stored row for mUID with columns 1 to 12 copied unchanged plus the
                // new pairedDevList JSON. The indexes assume the table's column order, and any
                // exception, such as reading an empty cursor, is logged and leaves the row as it
                // was.
                try {
                    cursor = mDBHelper.query(mUID);
                    cursor.moveToFirst();
                    ContentValues values = new ContentValues();
                    values.put("devType", cursor.getInt(1));
                    values.put("devName", cursor.getString(2));
                    values.put("uid", cursor.getString(3));
                    values.put("userName", cursor.getString(4));
                    values.put("password", cursor.getString(5));
                    values.put("notification", cursor.getString(6));
                    values.put("lockId", cursor.getString(7));
                    values.put("reserve2", cursor.getString(8));
                    values.put("msgToken", cursor.getString(9));
                    values.put("reserve3", cursor.getInt(10));
                    values.put("productName", cursor.getString(11));
                    values.put("modelName", cursor.getString(12));
                    values.put("pairedDevList", devList);
                    mDBHelper.update(values, mUID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Closed outside the try so the cursor is released whether or not the update
                // threw.
                if (cursor != null) {
                    cursor.close();
                }

                mTxConnectState.setText(getString(R.string.Device_Connecting_finish));
                break;
            case MSG_ID_CONFIG_NETWORK_FAIL: //连接基站失败
                break;
            default:
                break;
        }
    }

    /**
     * Shows a non-cancelable timeout dialog. Cancel goes to the completion screen with CLEAR_TOP.
     * Retry reconnects, restarts the 40-second countdown and dims and disables the finish button
     * again.
     */
    private void showConnectOutTimeDialog() {

        if (!isFinishing()) {
            View view = LayoutInflater.from(this).inflate(R.layout.custom_alert_dialog, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(view);
            final Dialog mDialog = builder.show();
            Button mBtnCancel = (Button) view.findViewById(R.id.cancel_btn);
            view.findViewById(R.id.neutral_btn).setVisibility(View.GONE);
            mBtnCancel.setText(getString(R.string.btn_cancel));
            mBtnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    Intent intent = new Intent(AddStationStepActivity.this, LinkBellSdk.getInstance().getDevAddCompleteActivityCls());
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
            Button mBtnOk = (Button) view.findViewById(R.id.confirm_btn);
            mBtnOk.setText(getString(R.string.btn_retry));
            mBtnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    // toConnectStation starts a line only when no connect is in progress and
                    // mLineId is below 0; otherwise only the countdown restarts.
                    toConnectStation();
                    toConnect();
                    mBtnFinish.getBackground().setAlpha(100);
                    mBtnFinish.setClickable(false);
                    mBtnFinish.setEnabled(false);
                    mTxConnectState.setText(getString(R.string.Device_Connecting_title));
                }
            });
            TextView titleTextView = (TextView) view.findViewById(R.id.title);
            TextView messageTextView = (TextView) view.findViewById(R.id.message);
            String errorResaon = getString(R.string.add_device_step2_2_wifi_setup_fail_reason_6);
            titleTextView.setText(R.string.add_device_step2_2_wifi_setup_fail_title);
            // The message template gets the fixed reason string as its argument.
            messageTextView.setText(String.format(Locale.getDefault(), getString(R.string.add_device_step2_2_wifi_setup_fail_message), errorResaon));
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();
        }
    }

    /**
     * Reads UID, DEV_SN, DEV_NAME and DEV_TYPE from the intent and looks up the stored password.
     * It then starts the countdown and the first station connection, and dims the finish button.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_station);
        mDBHelper = new DevListDatabaseHelper(this);
        //1.实例化mToolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView tv = (TextView) findViewById(R.id.toolbar_title);
        int type = getIntent().getIntExtra("DEV_TYPE", 0);
        mCircleProgreeView = (CircleProgressView) this.findViewById(R.id.activity_add_station_Connect_CircleProgressView);
        mTxConnectState = (TextView) findViewById(R.id.activity_add_station_Tx_connect_state);
        mBtnFinish = (Button) findViewById(R.id.activity_add_station_Btn_finish);
        mBtnFinish.getBackground().setAlpha(100);
        mUID = getIntent().getStringExtra("UID");
        mDevSN = getIntent().getStringExtra("DEV_SN");
        mDevName = getIntent().getStringExtra("DEV_NAME");
        toChangeDeviceType(type);
        // Without a UID no lookup is done and mPassword stays empty.
        if (mUID != null) {

            Cursor cursor = null;
            try {
                cursor = mDBHelper.query(mUID);
                cursor.moveToFirst();

                // Column 5 is the same index that handleMsg copies back as password.
                mPassword = cursor.getString(5);

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                cursor.close();
            }

        }

        //2.将Toolbar设置为ActionBar
        mToolbar.setTitle("");
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
            tv.setText(R.string.add_device_step2_title_ylt);
        } else {
            tv.setText(R.string.add_device_step2_title);
        }

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        // The connector must exist before toConnectStation, which calls isConnecting on it.
        mStationPeerConnector = new StationPeerConnector();
        toConnect();
        toConnectStation();
        mBtnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(AddStationStepActivity.this, getString(R.string.add_device_step3_add_success), Toast.LENGTH_SHORT).show();
                Class activity = LinkBellSdk.getInstance().getDevAddCompleteActivityCls();
                Intent intent = new Intent(AddStationStepActivity.this, activity);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // For device type 771, a broadcast is also sent after the completion screen is
                // opened.
                if (mDevType == 771) {
                    Intent mIntent = new Intent();
                    mIntent.setAction("action.show_solar_panel_installation");
                    sendBroadcast(mIntent);
                }
            }
        });
    }

    /**
     * Maps the intent DEV_TYPE to the code sent with the paired name: 11 to 771, 12 to 772, 0 to
     * 770, 1 to 768, 2 to 769 and 18 to 773. Any other value leaves mDevType unchanged.
     */
    private void toChangeDeviceType(int type) {
        switch (type) {
            case 11:
                mDevType = 771;
                break;
            case 12:
                mDevType = 772;
                break;
            case 0:
                mDevType = 770;
                break;
            case 1:
                mDevType = 768;
                break;
            case 2:
                mDevType = 769;
                break;
            case 18:
                mDevType = 773;
                break;
            default:
                break;
        }
        Log.e("TAN", "转换设备类型type " + type + "mDevType" + mDevType);
    }

    /**
     * 开始定时连接
     */
    private void toConnect() {
        // Starts a new countdown thread that, every 100 ms, subtracts 100 from mRemainMSecs and
        // posts a tick. Once fewer than 100 ms remain, it posts one timeout and exits, so 40000
        // gives 400 ticks, about 40 seconds. An interrupt is only logged and the loop goes on.
        mRemainMSecs = 40000;
        mIsTimerThreadRun = true;
        mConnectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mIsTimerThreadRun) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (mRemainMSecs < time) {
                        mHandler.sendEmptyMessage(MSG_ID_TIMEOUT);
                        break;
                    } else {
                        mRemainMSecs -= time;
                        mHandler.sendEmptyMessage(MSG_ID_UPDATE_REMAIN_TIME);
                    }
                }
            }
        });
        mConnectThread.start();
    }

    /**
     * Starts a connection with an empty MAC, so the result goes to start-setup. It does nothing if
     * a connect is running or a line is still recorded.
     */
    private void toConnectStation() {
        if (!mStationPeerConnector.isConnecting() && mLineId < 0) {
            Log.d("LinkBell", "Start station connect to peer");
            mMac = "";
            mLineId = mStationPeerConnector.start(mUID, mPassword, mMac);
        }
    }

    /**
     * The reason string is only logged, and -3 leaves it empty. Only -2 leads to the password
     * dialog; every other code logs out without retry.
     */
    private void onConnectFail(int errorCode, String uid) {
        String reason = "";
        switch (errorCode) {

            case -6:
                reason = getString(R.string.Timeout);
                break;
            case -5:
                reason = getString(R.string.Unknown_Reason);
                break;
            case -4:
                reason = getString(R.string.Unknown_Reason);
                break;
            case -3:
                break;
            case -2:
                reason = getString(R.string.Unauthorized);
                break;
            case -1:
                reason = getString(R.string.Camera_Offline);
                break;
            default:
                reason = getString(R.string.Unknown_Reason);
                break;
        }
        Log.d("LinkBell", "Connect fail:" + reason);

        if (errorCode == -2) {
            terminateConnection(mLineId, TERMINATE_TYPE_AUTH_FAIL);
        } else {
            terminateConnection(mLineId, TERMINATE_TYPE_FAIL);
        }
    }

    /**
     * 结束设备连接
     * type 结束连接指令后的执行动作类型
     */
    private synchronized void terminateConnection(int lid, int type) {
        // Runs each logout on a newly created cached thread pool instead of the AsyncTask default
        // executor.
        Log.d("LinkBell", "Terminate connection, lineId:" + lid);
        new ECTerminateTask(lid).executeOnExecutor(Executors.newCachedThreadPool(), type);
    }

    /**
     * Calls logoutStation off the main thread, then on the main thread clears mLineId and acts on
     * the type passed to execute.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mHandle = -1;
        private int mType = 0;

        public ECTerminateTask(int handle) {
            mHandle = handle;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            mType = params[0];
            Log.d("LinkBell", "start logout, handle:" + mHandle);
            int ret = EasyCamApi.getInstance().logoutStation(mHandle);
            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mHandle);

            return null;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Void v) {
            // Cleared for every type, whatever handle was logged out, so the retry branches below
            // always see mLineId below 0 and reuse the current connector.
            mLineId = -1;
            switch (mType) {
                case TERMINATE_TYPE_AUTH_FAIL:
                    stopConnectTimer();
                    if (!isFinishing()) {
                        if (isStoping) {
                            DialogType = DIALOG_ID_PASSWORD_ERROR;
                        } else {
                            showPasswordErrorDialog();
                        }
                    }
                    break;
                case TERMINATE_TYPE_FINISH:
                    Intent intent = new Intent(AddStationStepActivity.this, LinkBellSdk.getInstance().getDevAddCompleteActivityCls());
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    break;
                case TERMINATE_TYPE_RETRY:
                    toRetryStationConnect();
                    break;
                case TERMINATE_TYPE_SUCCESSED:
                    break;
                case TERMINATE_TYPE_FAIL:
                    break;
                case TERMINATE_TYPE_RETRY_STATION:
                    Log.e("TAN", "开始连接配套设备" + mMac);
                    toRetryStationConnect();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows a non-cancelable dialog whose OK button closes this screen.
     */
    private void showPasswordErrorDialog() {
        //如果密码错误，则显示密码错误dialog
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle(R.string.add_device_step2_2_auth_fail_title);
        builder.setMessage(R.string.add_device_step2_2_auth_fail_msg);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AddStationStepActivity.this.finish();
            }
        });
        CustomAlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Reconnects with the saved mMac; a non-empty MAC makes onConnectResult query the device list.
     * If a line is still recorded, a new connector replaces the old one before starting.
     */
    private void toRetryStationConnect() {
        if (mStationPeerConnector != null && mLineId < 0) {
            mLineId = mStationPeerConnector.start(mUID, mPassword, mMac);
        } else {
            mStationPeerConnector = new StationPeerConnector();
            mLineId = mStationPeerConnector.start(mUID, mPassword, mMac);
        }
    }

    @Override
    protected void onDestroy() {
        // Logs out any open line, stops and joins the timer, and drops queued messages. The logout
        // completion still runs later with FAIL and only clears mLineId.
        super.onDestroy();
        if (mLineId != -1) {
            terminateConnection(mLineId, TERMINATE_TYPE_FAIL);
        }
        stopConnectTimer();
        if (mDBHelper != null) {
            mDBHelper.close();
        }
        mHandler.removeMessages(MSG_ID_TIMEOUT);
        mHandler.removeMessages(MSG_ID_UPDATE_REMAIN_TIME);
        mHandler.removeMessages(MSG_ID_CONFIG_NETWORK_SUCCESS);
        isConnectSuccess = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // 点击返回上一个界面
            case android.R.id.home:
                // After a confirmed list only a hint is shown; before it, the cancel dialog asks
                // before dropping the line.
                if (isConnectSuccess) {
                    ActivtyUtil.openToast(this, getString(R.string.station_dev_connect_success_next_tips));
                } else {
                    showCancelDialog();
                }
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    //再次拦截返回按钮,这里有两个方法实现拦截
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so it never closes the screen directly.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (isConnectSuccess) {
                ActivtyUtil.openToast(this, getString(R.string.station_dev_connect_success_next_tips));
            } else {
                showCancelDialog();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clears the run flag and joins the timer thread, which wakes within one 100 ms sleep. Because
     * callers run on the main thread, this can block it for up to one tick, and it returns at once
     * if the thread has already ended.
     */
    private void stopConnectTimer() {
        mIsTimerThreadRun = false;
        Log.d("LinkBell", "Start station wait connect timer stop");
        if (mConnectThread != null) {
            try {
                mConnectThread.join();
                Log.d("LinkBell", "Wait station connect timer stop success");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void showCancelDialog() {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle(R.string.add_device_step2_2_cancel_title);
        builder.setMessage(R.string.add_device_step2_2_cancel_message);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                stopConnectTimer();
                // Stop-setup is sent only between start-setup success and stop-setup completion,
                // and it goes out before the logout starts.
                if (isStopSetup && mLineId != -1) {
                    ECCommander.getInstance().send(new StationStopSetupDevCommand(mLineId, new ESStopSetupDevParam()));
                }
                if (mLineId != -1) {
                    terminateConnection(mLineId, TERMINATE_TYPE_FAIL);
                }
                Class activity = LinkBellSdk.getInstance().getDevAddCompleteActivityCls();
                Intent intent = new Intent(AddStationStepActivity.this, activity);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Set in onStop and cleared in onResume; while true, the timeout and password dialogs are
     * deferred through DialogType.
     */
    private boolean isStoping;

    @Override
    protected void onStop() {
        isStoping = true;
        super.onStop();
    }

    private int DialogType = -1;


    @Override
    protected void onResume() {

        isStoping = false;
        // Replays a dialog deferred while stopped, then DialogType is cleared so it shows only
        // once.
        switch (DialogType) {
            case DIALOG_ID_CONNECT_OUT:
                showConnectOutTimeDialog();
                break;
            case DIALOG_ID_PASSWORD_ERROR:
                showPasswordErrorDialog();
                break;

        }

        DialogType = -1;
        super.onResume();
    }
}
