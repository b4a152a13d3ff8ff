/*
 * Shows a countdown while a device installs new firmware, then connects to the device and compares
 * its reported firmware version code with the one passed in the intent. A background timer ticks
 * every 100 ms and posts the remaining time to MyHandler. The handler redraws the progress ring,
 * opens the connection five seconds in, and handles the version-check and timeout messages.
 * Connection results and device-info replies arrive on peer-connector and command callbacks. These
 * post messages back to the handler, or log the connection out and retry through ECTerminateTask.
 * The shared AppConstants.fwUpgradeWaitingInfo record is reset on creation, and its status and
 * errCode are read later to choose the final message.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDevInfoGetCommand;
import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ESDevInfoGetCommand;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.CircleTextProgressbar;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.Executors;

public class FWUpgradeWaittingActivity extends SwipeBackBaseActivity{
    private static final int MSG_ID_UPDATE_REMAIN_TIME = 0;
    private static final int MSG_ID_TIMEOUT = 1;
    private static final int MSG_ID_REMOTE_CONNECTED = 2;
    private static final int MSG_ID_VER_CHECK_FAILED = 3;

    private static final int TERMINATE_TYPE_TERMINATE = 0;
    private static final int TERMINATE_TYPE_RETRY = 1;
    /**
     * Holds 150000, which the timer counts down in milliseconds, so the full wait is 150 seconds.
     */
    private static final int FW_UPGRADE_TIMEOUT_SECS = 1000*150;

    private MyHandler mHandler;

    private CircleTextProgressbar mTimeCounterProgressBar;
    /**
     * Remaining wait in milliseconds; both the timer thread and the version-check case write it
     * inside a block synchronized on the activity.
     */
    private int mRemainMSecs = FW_UPGRADE_TIMEOUT_SECS;
    private Thread mTimerThread;
    /**
     * Volatile so the timer thread sees the stop request that stopConnectTimer makes on the main
     * thread.
     */
    private volatile boolean mIsTimerThreadRun = true;

    private Toolbar mToolbar;
    private TextView mToolbarTitle;

    private int mDesiredFWVerCode; // 需要检查的目标固件版本号
    /**
     * Handle of the current connection attempt, -1 when there is none; connector callbacks act
     * only on results whose handle equals it, and terminateConnection resets it.
     */
    private int mHandle = -1;
    private int mDevType;
    private String mUid, mPassword;
    private EasyCamPeerConnector mECPeerConnector;
    private StationPeerConnector mStationPeerConnector;
    private ECDevInfoParam mECDevInfoParam;

    private ImageView mIvFWUpgradeResultIcon;
    private TextView mTvFWUpgradeAlert;
    /**
     * Once true, back and home leave for the main screen instead of showing the wait dialog.
     */
    private boolean mHasUpgradeComplete = false;

    private String mDevMac = ""; // 基站升级等待时的基站的mac地址


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fwupgrade_waitting);
        mHandler = new MyHandler(this);
        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        mToolbarTitle = (TextView)findViewById(R.id.toolbar_title);
        mTimeCounterProgressBar = (CircleTextProgressbar)findViewById(R.id.circleTextProgressbar);
        mIvFWUpgradeResultIcon = (ImageView)findViewById(R.id.iv_fw_upgrade_result_icon);
        mTvFWUpgradeAlert = (TextView)findViewById(R.id.tv_fw_upgrade_alert);

        mToolbar.setTitle("");
        mToolbarTitle.setText(R.string.doorbell_setting_dev_info_fw_upgrade_alert_title);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back); //设置自定义的ToolBar的返回图标
        mTimeCounterProgressBar.setProgressType(CircleTextProgressbar.ProgressType.COUNT);

        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mUid = getIntent().getStringExtra("UID");
        mPassword = getIntent().getStringExtra("PASSWORD");
        mDesiredFWVerCode = getIntent().getIntExtra("NEW_VER_CODE",0);
        mDevMac = getIntent().getStringExtra("DEV_MAC");

        // 设备类型768~773及14通过基站方式连接
        if ((mDevType >= 768 && mDevType <= 773) || (mDevType == 14)) {
            // Only one of the two connector fields is created, and every later branch repeats the
            // same type test to pick it.
            mStationPeerConnector = new StationPeerConnector();
        } else {
            mECPeerConnector = new EasyCamPeerConnector();
        }
        mECDevInfoParam = new ECDevInfoParam();

        // Resets the shared waiting record for this uid; handleMsg later reads status 1 as a
        // recorded result and then shows its errCode.
        AppConstants.fwUpgradeWaitingInfo.uid = mUid;
        AppConstants.fwUpgradeWaitingInfo.status = 0;
        AppConstants.fwUpgradeWaitingInfo.errCode = 0xff;

        // No connection is opened here; the timer's handler starts it once five seconds have
        // passed.
        startConnectTimer();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // While still waiting, leaving is answered with an explanatory dialog; after a
                // result it opens DoorBellMainActivity, and CLEAR_TOP removes the activities above
                // it.
                if (!mHasUpgradeComplete) {
                    showWaitCompleteAlertDialog();
                }else {
                    Intent intent = new Intent(this, DoorBellMainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (!mHasUpgradeComplete) {
            showWaitCompleteAlertDialog();
        }else {
            Intent intent = new Intent(this, DoorBellMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // The timer is stopped and joined first so that no later tick can open a connection after
        // the logout below; the terminate type logs out without reconnecting.
        stopConnectTimer();
        terminateConnection(true, TERMINATE_TYPE_TERMINATE);
        super.onDestroy();
    }


    private void showWaitCompleteAlertDialog() {
        if (!this.isFinishing()) {
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
            builder.setTitle(R.string.doorbell_setting_dev_info_fw_upgrade_alert_title);
            builder.setMessage(R.string.fw_update_wait_need_wait);
            builder.setPositiveButton(R.string.btn_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
    }

    private void showFWUpgradeResult(int result, String newVerName) {
        // Set even when the activity is finishing, so navigation treats the wait as over.
        mHasUpgradeComplete = true;
        if (!this.isFinishing()) {
            mTimeCounterProgressBar.setVisibility(View.GONE);
            mIvFWUpgradeResultIcon.setVisibility(View.VISIBLE);
            if (result == 0) {
                mIvFWUpgradeResultIcon.setImageResource(R.drawable.update_result_success_icon);
                mTvFWUpgradeAlert.setText(String.format(Locale.getDefault(), getString(R.string.fw_update_wait_update_success), newVerName));
                mTvFWUpgradeAlert.setTextColor(Color.rgb(42,165,21));
            }else {
                String devUid = "";
                // Types 768 to 773 are named by MAC in the error text; every other type, including
                // 14, is named by uid.
                if ((mDevType >= 768 && mDevType <= 773)) {
                    devUid = mDevMac;
                } else {
                    devUid = mUid;
                }
                String errCodeStr;
                // Codes -1 to -6 map to specific messages that carry the device id, -200 is this
                // activity's own timeout code, and any other nonzero code gets the generic failure
                // text.
                if (result == -1) {
                    errCodeStr = String.format(Locale.getDefault(), getString(R.string.UPGRADE_CREATE_TASK_FAIL_LOC),devUid);
                }else if (result == -2) {
                    errCodeStr = String.format(Locale.getDefault(), getString(R.string.UPGRADE_DOWNLOAD_FAIL_LOC),devUid);
                }else if (result == -3) {
                    errCodeStr = String.format(Locale.getDefault(), getString(R.string.UPGRADE_READ_FIRMWARE_FAIL_LOC),devUid);
                }else if (result == -4) {
                    errCodeStr = String.format(Locale.getDefault(), getString(R.string.UPGRADE_NO_NEED_UPGRADE_LOC),devUid);
                }else if (result == -5) {
                    errCodeStr = String.format(Locale.getDefault(), getString(R.string.UPGRADE_MD5_CHECK_FAIL_LOC),devUid);
                }else if (result == -6) {
                    errCodeStr = String.format(Locale.getDefault(), getString(R.string.UPGRADE_BATTERY_IS_LOW_LOC),devUid);
                }else if (result == -200) {
                    errCodeStr = getString(R.string.fw_update_wait_timeout);
                }else {
                    errCodeStr = getString(R.string.fw_update_wait_update_failed);
                }
                mIvFWUpgradeResultIcon.setImageResource(R.drawable.update_result_failed_icon);
                mTvFWUpgradeAlert.setText(errCodeStr);
                mTvFWUpgradeAlert.setTextColor(Color.rgb(112,112,112));
            }
        }
    }

    private void startConnectTimer() {
        // Resets the countdown to the full 150000 ms before a new thread starts.
        mRemainMSecs = FW_UPGRADE_TIMEOUT_SECS;
        mIsTimerThreadRun = true;
        mTimeCounterProgressBar.reStart();
        mTimerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass sleeps 100 ms and subtracts 100, so from 150000 the count reaches
                // exactly 0 after 1500 ticks; one timeout message is then sent and the loop exits.
                while (mIsTimerThreadRun) {
                    try {
                        Thread.sleep(100);
                    }catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (mRemainMSecs <= 0) {
                        mHandler.sendEmptyMessage(MSG_ID_TIMEOUT);
                        break;
                    }else {
                        int remain;
                        // Locked on the activity because the version-check case in handleMsg can
                        // lower the same field.
                        synchronized (FWUpgradeWaittingActivity.this) {
                            mRemainMSecs = mRemainMSecs - 100;
                            remain = mRemainMSecs;
                        }
                        // The decremented value travels in arg1, so the handler tests this tick's
                        // value instead of rereading the field.
                        mHandler.obtainMessage(MSG_ID_UPDATE_REMAIN_TIME, remain, 0).sendToTarget();
                    }
                }
            }
        });
        mTimerThread.start();
    }

    private void stopConnectTimer() {
        mIsTimerThreadRun = false;
        Log.d("LinkBell","Start wait connect timer stop");
        if (mTimerThread != null) {
            try {
                // join waits for the thread to finish its current 100 ms sleep, so the main thread
                // can block briefly. After a timeout the thread has already exited and join
                // returns at once.
                mTimerThread.join();
                Log.d("LinkBell","Wait connect timer stop success");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void onConnectFail(int errorCode, String uid) {
        String msg = "";
        // The message is only logged. Every code, including -3, which leaves it empty, ends in the
        // same logout and retry.
        switch (errorCode) {
            case -1:
                msg = getString(R.string.Camera_Offline);
                break;
            case -2:
                msg = getString(R.string.Unauthorized);
                break;
            case -3:
                break;
            case -4:
                msg = getString(R.string.Unknown_Reason);
                break;
            case -5:
                msg = getString(R.string.Unknown_Reason);
                break;
            case -6:
                msg = getString(R.string.Timeout);
                break;
            default:
                msg = getString(R.string.Unknown_Reason);
                break;
        }
        Log.d("LinkBell", "Connect fail:" + msg);
        terminateConnection(true, TERMINATE_TYPE_RETRY);
    }

    private synchronized void terminateConnection(boolean clearStatusInfo, int terminateType) {
        // The task captures the current handle before the reset below and logs it out off the main
        // thread. For the retry type it then reconnects in onPostExecute and stores the new
        // handle.
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), terminateType);
        // Resetting at once makes any late result for the old handle fail the handle check in the
        // connector callbacks.
        mHandle = -1;
    }

    /**
     * Holds the activity weakly so queued timer messages do not keep it alive; messages that
     * arrive after it is collected are dropped.
     */
    private static class MyHandler extends Handler {
        private WeakReference<FWUpgradeWaittingActivity> reference;
        public MyHandler(FWUpgradeWaittingActivity activity) {
            reference = new WeakReference<FWUpgradeWaittingActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FWUpgradeWaittingActivity activity = reference.get();
            if (activity != null) {
                activity.handleMsg(msg);
            }
        }
    }

    public void handleMsg(Message msg) {
        switch(msg.what) {
            case MSG_ID_UPDATE_REMAIN_TIME:
                // Integer math: with 145000 remaining, 145000*100/150000 = 96, so the ring shows
                // 100 - 96 = 4%.
                int progress = mRemainMSecs*100/FW_UPGRADE_TIMEOUT_SECS;
                int paintPercent = 100 - progress;
                mTimeCounterProgressBar.setProgress(paintPercent);
                mTimeCounterProgressBar.setText(String.format(Locale.getDefault(), "%d%%", paintPercent));
                // 剩余145秒时开始连接设备
                if (msg.arg1 == 1000*145) {
                    // Only one tick matches, since the count steps by 100 from 150000; the guards
                    // skip starting when a connection is pending or a handle is already held.
                    if ((mDevType >= 768 && mDevType <= 773) || mDevType == 14) {
                        if (!mStationPeerConnector.isConnecting() && (mHandle < 0)) {
                            mHandle = mStationPeerConnector.start(mUid, mPassword, mDevMac);
                        }
                    }else {
                        if (mHandle < 0) {
                            mHandle = mECPeerConnector.start(mUid, mPassword);
                        }
                    }
                }
                break;
            case MSG_ID_TIMEOUT:
                // Status 1 means a result was recorded, so its errCode is shown with no version
                // name.
                stopConnectTimer();
                if (!this.isFinishing()) {
                    if (AppConstants.fwUpgradeWaitingInfo.status != 1) {
                        // 未收到固件升级结果
                        showFWUpgradeResult(-200,mECDevInfoParam.getFWVerName());
                    }else {
                        showFWUpgradeResult(AppConstants.fwUpgradeWaitingInfo.errCode,"");
                    }
                }
                break;
            case MSG_ID_REMOTE_CONNECTED:
                // A matching version ends the wait early with success and the version name read
                // from the device.
                stopConnectTimer();
                showFWUpgradeResult(0,mECDevInfoParam.getFWVerName());
                break;
            case MSG_ID_VER_CHECK_FAILED:
                // A mismatch with no recorded result shortens the wait: any remaining time above
                // 15000 ms is cut to 15000 (for example, 120000 becomes 15000), and the timer's
                // timeout message then decides the outcome.
                if (AppConstants.fwUpgradeWaitingInfo.status != 1) {
                    synchronized (this) {
                        if (mRemainMSecs > 1000*15) {
                            mRemainMSecs = 1000*15;
                        }
                    }
                }else {
                    showFWUpgradeResult(AppConstants.fwUpgradeWaitingInfo.errCode,"");
                }
                break;
        }
    }


    /**
     * Runs the logout on a background thread. For the retry type it then starts a new connection
     * on the main thread in onPostExecute.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mLocalHandle = -1;
        private int mType = TERMINATE_TYPE_TERMINATE;

        private ECTerminateTask(int handle) {
            mLocalHandle = handle;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected Void doInBackground(Integer... params) {
            // The terminate type arrives as the single execute argument.
            mType = params[0];
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            int nRet = 0;
            if ((mDevType >= 768 && mDevType <= 773) || (mDevType == 14)) {
                nRet = EasyCamApi.getInstance().logoutStation(mLocalHandle);
            }else {
                nRet = EasyCamApi.getInstance().logOut(mLocalHandle);
            }
            Log.d("LinkBell", "logout complete, return = " + nRet + ", handle = " + mLocalHandle);
            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            // Retry reconnects with the credentials saved by the last start; the returned handle
            // becomes current, so only that attempt's result is accepted.
            if (mType == TERMINATE_TYPE_RETRY) {
                if ((mDevType >= 768 && mDevType <= 773) || mDevType == 14) {
                    mHandle = mStationPeerConnector.retry();
                }else {
                    mHandle = mECPeerConnector.retry();
                }
            }
        }
    }

    private class EasyCamPeerConnector extends ECPeerConnector {
        private String mUid;
        private String mPassword;

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            mUid = uid;
            mPassword = password;
            // uid and password are saved so retry can repeat the same call; BroastAddr supplies an
            // address taken from the application context.
            int handle = super.start(7, uid, password, BroastAddr.getAddr(getApplicationContext()), 15 * 1000, 0, 0);
            return handle;
        }

        public int retry() {
            int handle = start(mUid, mPassword);
            return handle;
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            if (!isFinishing()) {
                // Results for any handle other than the current one come from an abandoned attempt
                // and are ignored.
                if (mHandle == handle) {
                    if (errorCode == 0) {
                        mHandle = handle;
                        // On success the device info is requested over the same handle, and
                        // EasyCamDevInfoGetCommand checks the reply.
                        EasyCamDevInfoGetCommand dicInfoGetCommand = new EasyCamDevInfoGetCommand(mHandle, mECDevInfoParam);
                        ECCommander.getInstance().send(dicInfoGetCommand);
                    } else {
                        onConnectFail(errorCode, uid);
                    }
                }else {
                    Log.d("LinkBell","Ignore old connect result, handle:" + handle + ",needHandle:" + mHandle);
                }
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            // A cancel that is not a timeout closes the screen; a timeout is passed on as code -1,
            // which logs out and retries.
            if (!timeout) {
                finish();
            } else {
                onConnectFail(-1, uid);
            }
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {}
    }

    private class StationPeerConnector extends ESPeerConnector {
        static final int CONNECT_TIMEOUT = 30000;

        String mUid, mPassword, mMac;

        public int start(String uid, String password, String mac) {
            Log.d("LinkBell", "Start station connect to peer:" + uid+"---"+mac);
            mUid = uid;
            mPassword = password;
            mMac = mac;
            // The station call takes the mac before the password.
            int handle = super.start(7, uid, mac, password, CONNECT_TIMEOUT, 0, 0);
            return handle;
        }

        public int retry() {
            // Starts again only when no station connection is in progress; otherwise it returns 0,
            // which onPostExecute stores as the handle.
            if(!mStationPeerConnector.isConnecting())
            {
                int handle = start(mUid, mPassword, mMac);
                return handle;
            }
            return 0;
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {

        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            if (!isFinishing()) {
                if (mHandle == handle) {
                    Log.d("LinkBell", "station connect success"+errorCode);
                    if (errorCode == 0) {
                        mHandle = handle;
                        // Type 14 is queried with the station info command; types 768 to 773 use
                        // the camera info command over the station connection.
                        if(mDevType == 14) {
                            StationDevInfoGetCommand station = new StationDevInfoGetCommand(mHandle, mECDevInfoParam);
                            ECCommander.getInstance().send(station);
                        }
                        else {
                            EasyCamDevInfoGetCommand dicInfoGetCommand = new EasyCamDevInfoGetCommand(mHandle, mECDevInfoParam);
                            ECCommander.getInstance().send(dicInfoGetCommand);
                        }
                    } else {
                        Log.d("LinkBell", "station errorCode:"+errorCode);
                        onConnectFail(errorCode, uid);
                    }
                } else {
                    Log.d("LinkBell","Ignore old connect result");
                }
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!timeout) {
                finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }

    private class EasyCamDevInfoGetCommand extends ECDevInfoGetCommand {
        EasyCamDevInfoGetCommand(int handle, ECDevInfoParam value) {
            super(handle, value);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoGetCommand command, ECDevInfoParam param) {
            Log.d("LinkBell", "ECDevInfoGetCommand onCommandSuccess");
            // The connection is logged out before the version is checked, whether or not it
            // matches, so no reconnect follows a version reply.
            terminateConnection(true, TERMINATE_TYPE_TERMINATE);
            if (!isFinishing()) {
                // The comparison result is posted to mHandler, so handleMsg does all the view
                // updates.
                int verCode = param.getFWVerCode();
                // 检查固件版本号
                if (verCode == mDesiredFWVerCode) {
                    mHandler.sendEmptyMessage(MSG_ID_REMOTE_CONNECTED);
                }else {
                    Log.e("LinkBell","FW upgrade failed, need version:" + mDesiredFWVerCode + ",actually:" + verCode);
                    mHandler.sendEmptyMessage(MSG_ID_VER_CHECK_FAILED);
                }
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "ECDevInfoGetCommand onCommandFail, errorCode:" + errorCode);
            terminateConnection(true, TERMINATE_TYPE_RETRY);
        }
    }

    private class StationDevInfoGetCommand extends ESDevInfoGetCommand {

        public StationDevInfoGetCommand(int handle, ECDevInfoParam value) {
            super(handle, value);
        }

        @Override
        protected void onCommandSuccess(ESDevInfoGetCommand command, ECDevInfoParam param) {
            // Calls the base handler first, then runs the same version comparison as the camera
            // command.
            super.onCommandSuccess(command, param);
            if (!isFinishing()) {
                Log.e("Station", "获取基站自身信息成功");
                int verCode = param.getFWVerCode();
                // 检查固件版本号
                if (verCode == mDesiredFWVerCode) {
                    mHandler.sendEmptyMessage(MSG_ID_REMOTE_CONNECTED);
                } else {
                    Log.e("LinkBell", "FW upgrade failed, need version:" + mDesiredFWVerCode + ",actually:" + verCode);
                    mHandler.sendEmptyMessage(MSG_ID_VER_CHECK_FAILED);
                }
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            Log.e("LinkBell", "StationDevInfoGetCommand onCommandFail, errorCode:" + errorCode);
            // A failed station query logs out and reconnects through the retry path.
            terminateConnection(true, TERMINATE_TYPE_RETRY);
        }
    }
}
