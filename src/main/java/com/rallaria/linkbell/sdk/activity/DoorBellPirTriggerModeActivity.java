/*
 * Lets the user pick how a doorbell's motion sensor triggers: immediately, stored as a loitering
 * detection time of 0, or after a delay of 1 to 10 seconds chosen from a spinner. The launching
 * intent supplies the UID, an optional handle, the PIR parameters, the MAC and the device type. On
 * resume the activity connects through either the station or the camera connector unless it
 * already holds a handle. After a successful connection it fetches the device's PIR info and
 * redraws the screen, and the Save action sends the edited parameters back. Leaving by back or
 * home returns the handle and parameters to the caller, while any other stop logs the handle out
 * in the background.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECGetPIRInfoCommand;
import com.rallaria.easycamsdk.ECPIRInfoParam;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECSetPIRInfoCommand;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.ImmersionBarUtil;
import com.rallaria.linkbell.sdk.widget.CostumSpinner;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Executors;

public class DoorBellPirTriggerModeActivity extends SwipeBackBaseActivity {

    private CostumSpinner mVThreeLoiteringSpinner;
    private LinearLayout mVThreeSettingLoiteringLayout;
    private TextView mTvLoiteringDetTimeExplanation1;
    private TextView mTvLoiteringDetTimeExplanation2;
    private ImageView mVthreePirTriggerLong;
    private ImageView mVthreePirTriggerNow;
    private RelativeLayout mVthreeTriggerNowLayout;
    private RelativeLayout mVthreeTriggerLongLayout;
    /**
     * The first spinner selection callback is ignored, so the initial selection does not switch
     * the screen to delayed mode or overwrite the loitering time that came in the intent.
     */
    private boolean firstSpinner = true;


    /**
     * A value of -1 means no connection is held. onResume connects only while it is negative,
     * terminateConnection sets it back to -1, and connect results for any other handle are
     * dropped.
     */
    private int mHandle = -1;
    private EasyCamPeerConnector mECPeerConnector;
    private StationPeerConnector mStationPeerConnector;
    /**
     * Set to true only on back or home, so onStop keeps the connection that is handed back to the
     * caller. onResume clears it again.
     */
    private boolean mIsBackToPrevious=false;
    private LoadingDialog mLoadingDialog;
    /**
     * A working copy of the PIR settings. The UI edits it, a successful fetch replaces it, Save
     * sends it, and back or home returns it to the caller.
     */
    private ECPIRInfoParam mPIRInfoParam;
    private DevListDatabaseHelper mDBHelper;
    private String mUid;
    private String mDevMac= "";
    private int mDevType;

    private AlertDialog mConnectFailDialog;
    private CustomAlertDialog mCustomAlertDialog;
    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doorbell_pir_trigger_mode_layout);
        ImmersionBarUtil.setTopBar(this, R.id.toolbar_layout);
        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mToolbar.setTitle("");
        mToolbarTitle.setText(R.string.motion_detection_trigger_mode);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);
        mDBHelper = new DevListDatabaseHelper(this);
        mPIRInfoParam=new ECPIRInfoParam();
        mUid = getIntent().getStringExtra("UID");
        mHandle = getIntent().getIntExtra("HANDLE", -1);
        // PIR_PARAM is optional. Without it the freshly constructed parameter object from the line
        // above is kept.
        if (getIntent().getSerializableExtra("PIR_PARAM") != null) {
            mPIRInfoParam = (ECPIRInfoParam)getIntent().getSerializableExtra("PIR_PARAM");
        }
        mDevMac = getIntent().getStringExtra("DEV_MAC");
        mDevType=getIntent().getIntExtra("DEV_TYPE",0);
        // The dialog starts as non-cancelable. A connector's onPreparedConnection later makes it
        // cancelable, and cancelling it finishes the activity.
        mLoadingDialog = new LoadingDialog.Builder(this).setCancelable(false).create();
        // Device types 768..773 are stations and use the station connector
        if(mDevType>=768&&mDevType<=773)
        {
            mStationPeerConnector=new StationPeerConnector();
        }
        else {
            mECPeerConnector=new EasyCamPeerConnector();
        }
        mVthreeTriggerNowLayout  = findViewById(R.id.rl_activity_pir_setting_trigger_now_layout);
        mVthreePirTriggerNow = findViewById(R.id.iv_activity_pir_setting_trigger_now);
        mVthreePirTriggerLong = findViewById(R.id.iv_activity_pir_setting_trigger_long);
        mVThreeSettingLoiteringLayout = findViewById(R.id.layout_pir_setting_loitering_det_time_vThree);
        mVthreeTriggerLongLayout = findViewById(R.id.rl_activity_pir_setting_trigger_long_layout);
        mVThreeLoiteringSpinner = findViewById(R.id.sp_pir_setting_loitering_det_time_vThree);
        mTvLoiteringDetTimeExplanation1 = findViewById(R.id.tv_pir_setting_det_time_explanation1);
        mTvLoiteringDetTimeExplanation2 = findViewById(R.id.tv_pir_setting_det_time_explanation2);
        // Spinner position i stands for i+1 seconds, so position 0 is "1s" and position 9 is
        // "10s". showUi relies on the same mapping when it calls setSelection(time - 1).
        ArrayList<String> firstDataList = new ArrayList<>();
        for (int i=1;i<=10;i++) {
            firstDataList.add(i+"s");
        }
        ArrayAdapter spFirstAdapter = new ArrayAdapter(this,R.layout.pir_spinner_layout,R.id.spinner_content_tx,firstDataList);
        mVThreeLoiteringSpinner.setAdapter(spFirstAdapter);
        mVThreeLoiteringSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (firstSpinner) {
                    firstSpinner = false;
                } else {
                    // Any selection after the first one switches the screen to delayed mode,
                    // showing the delayed row as selected and the immediate row dimmed.
                    mVthreeTriggerNowLayout.setAlpha(0.5f);
                    mVthreeTriggerLongLayout.setAlpha(1.0f);
                    mVThreeSettingLoiteringLayout.setAlpha(1.0f);
                    mVthreePirTriggerLong.setSelected(true);
                    mVthreePirTriggerNow.setSelected(false);
                    String value = "5s";
                    // For example, position 4 gives "5s" and a loitering time of 5. If a position
                    // falls outside 0..9, the text keeps "5s" and the stored time is left
                    // unchanged.
                    if (i >=0 && i <=9) {
                        value = (i+1)+"s";
                        mPIRInfoParam.setLoiteringDetTime(i+1);

                    }
                    mTvLoiteringDetTimeExplanation1.setText(String.format(Locale.getDefault(), getString(R.string.doorbell_setting_pir_detection_time_explanation1), value));
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        mVthreeTriggerNowLayout.setOnClickListener(mOnClickListener);
        mVthreePirTriggerNow.setOnClickListener(mOnClickListener);
        mVthreeTriggerLongLayout.setOnClickListener(mOnClickListener);
        mVthreePirTriggerLong.setOnClickListener(mOnClickListener);
        showUi();
    }


    /**
     * Redraws the selection from mPIRInfoParam. A loitering time of 0 means immediate, and any
     * other value means delayed. Only values 1..10 move the spinner and update the explanation
     * text. A value such as 15 still marks delayed mode but leaves the spinner where it was.
     */
    private void showUi() {
        if (mPIRInfoParam != null) {
            int loitering_det_time = mPIRInfoParam.getLoiteringDetTime();
            if (loitering_det_time == 0) {
                mVthreePirTriggerNow.setSelected(true);
                mVthreePirTriggerLong.setSelected(false);
                mVThreeSettingLoiteringLayout.setAlpha(0.5f);
                mVthreeTriggerLongLayout.setAlpha(0.5f);
                mVthreeTriggerNowLayout.setAlpha(1.0f);
            } else {
                mVthreeTriggerNowLayout.setAlpha(0.5f);
                if (loitering_det_time > 0 && loitering_det_time <= 10) {
                    mTvLoiteringDetTimeExplanation1.setText(String.format(Locale.getDefault(), getString(R.string.doorbell_setting_pir_detection_time_explanation1), loitering_det_time + "s"));
                    mVThreeLoiteringSpinner.setSelection(loitering_det_time - 1, false);
                }
                mVthreePirTriggerLong.setSelected(true);
                mVthreePirTriggerNow.setSelected(false);
            }
        }
    }



    /**
     * The clickable row and its icon are handled alike, so tapping either one selects the same
     * mode.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == mVthreeTriggerNowLayout || view == mVthreePirTriggerNow) {
                //Immediate trigger - dim the loitering time settings and clear the loitering time
                mVthreePirTriggerNow.setSelected(true);
                mVthreePirTriggerLong.setSelected(false);
                mVthreeTriggerLongLayout.setAlpha(0.5f);
                mVThreeSettingLoiteringLayout.setAlpha(0.5f);
                mVthreeTriggerNowLayout.setAlpha(1.0f);
                // Setting the loitering time to 0 is what makes a later Save store immediate mode.
                mPIRInfoParam.setLoiteringDetTime(0);
            } else if (view == mVthreeTriggerLongLayout || view == mVthreePirTriggerLong) {
                // Tapping delayed mode again while it is already selected returns here, so the
                // chosen delay is not reset to the first entry.
                if (mVthreePirTriggerLong.isSelected()) {
                    return;
                }
                mVThreeSettingLoiteringLayout.setAlpha(1.0f);
                mVthreeTriggerNowLayout.setAlpha(0.5f);
                mVthreeTriggerLongLayout.setAlpha(1.0f);
                mVthreePirTriggerLong.setSelected(true);
                mVthreePirTriggerNow.setSelected(false);
                // Switching to delayed mode moves the spinner to its first entry, 1s, without
                // animation.
                mVThreeLoiteringSpinner.setSelection(0,false);
            }
        }
    };







    /**
     * Reads the device password from column 5 of the local database row for this UID. If the query
     * or read throws, the password stays null and the connection is still attempted. When the
     * caller already passed a valid HANDLE, or a connection is in progress, no new connection is
     * started and the screen shows the PIR_PARAM it received.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mIsBackToPrevious = false;
        if (mUid != null)
        {
            String password = null;
            Cursor cursor = null;
            try {
                cursor = mDBHelper.query(mUid);
                cursor.moveToFirst();
                password=cursor.getString(5);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(cursor!=null)
            {
                cursor.close();
            }
            if(mDevType>=768&&mDevType<=773)
            {
                if (!mStationPeerConnector.isConnecting() && mHandle < 0) {
                    mHandle = mStationPeerConnector.start(mUid, password,mDevMac);
                }
            }
            else {
                if (!mECPeerConnector.isConnecting() && mHandle < 0) {
                    mHandle = mECPeerConnector.start(mUid, password);
                }
            }

        }
    }

    /**
     * Unless the user is leaving by back or home, the handle is logged out with the FAIL type,
     * which does not finish the activity. mHandle is then -1, so the next onResume reconnects.
     * Open dialogs are dismissed so they are not left attached to a stopped activity.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(!mIsBackToPrevious)
        {
            terminateConnection(true, TERMINATE_TYPE_FAIL);
        }
        if(mConnectFailDialog!=null ){
            if(mConnectFailDialog.isShowing()){
                mConnectFailDialog.dismiss();
            }
        }
        if(mCustomAlertDialog!=null){
            if(mCustomAlertDialog.isShowing()){
                mCustomAlertDialog.dismiss();
            }
        }
    }

    /**
     * Passed to ECTerminateTask, this type makes it finish the activity once logout completes.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;

    /**
     * With this type ECTerminateTask only logs out and leaves the activity running.
     */
    private static final int TERMINATE_TYPE_FAIL = 2;
    /**
     * Maps the connection error code to a reason text, with -1 meaning offline, -2 unauthorized
     * and -6 timeout. Code -3 leaves the reason empty, and every other code gets the
     * unknown-reason text. The handle is released before the dialog is shown, so Retry starts from
     * a fresh connection.
     */
    private void onConnectFail(int errorCode, String uid) {
        String errInfo = "";
        switch (errorCode) {
            case -1:
                errInfo = getString(R.string.Camera_Offline);
                break;
            case -2:
                errInfo = getString(R.string.Unauthorized);
                break;
            case -6:
                errInfo = getString(R.string.Timeout);
                break;
            case -3:
                break;
            case -4:
                errInfo = getString(R.string.Unknown_Reason);
                break;
            case -5:
                errInfo = getString(R.string.Unknown_Reason);
                break;
            default:
                errInfo = getString(R.string.Unknown_Reason);
                break;
        }
        Log.d("LinkBell", "Connect fail:" + errInfo);
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        if (isFinishing()) {
            return;
        }

        // The message is the connect-fail text followed by the code in parentheses, with the
        // reason on the next line. For example, -6 shows "(-6)" followed by the timeout text. The
        // dialog cannot be dismissed without choosing a button.
        mConnectFailDialog = new AlertDialog.Builder(this,R.style.CustomAlertDialogStyle)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode+ ")\n" + errInfo)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry uses the connector that matches the device type, reusing the
                        // stored credentials, and keeps the new handle so later connect results
                        // are not treated as stale.
                        if(mDevType>=768&&mDevType<=773)
                        {
                            if (mStationPeerConnector != null && !mStationPeerConnector.isConnecting()) {
                                mHandle = mStationPeerConnector.retry();
                            }
                        }
                        else {
                            if (!mECPeerConnector.isConnecting()) {
                                mHandle = mECPeerConnector.retry();
                            }
                        }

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
    /**
     * The current handle is copied into the task before mHandle is reset, so the logout acts on
     * the old connection while the rest of the activity already sees none. The logout runs on a
     * background thread pool rather than the UI thread.
     */
    private synchronized void terminateConnection(boolean isfinish, int terminateType) {
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), terminateType);
        mHandle = -1;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pir_schedule_action_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shows the loading dialog and sends the current parameters on the current handle. A
        // negative return from send is treated as an immediate failure. Otherwise the command's
        // callbacks dismiss the dialog and report the result.
        if (item.getItemId() == R.id.action_save) {
            mLoadingDialog.setCancelable(false);
            mLoadingDialog.toShow();
            EasyCamSetPIRInfoCommand setPIRInfoCommand = new EasyCamSetPIRInfoCommand(mHandle, mPIRInfoParam);
            if (ECCommander.getInstance().send(setPIRInfoCommand) < 0) {
                mLoadingDialog.toDismiss();
                showSetOrGetParamFailDialog(getString(R.string.doorbell_setting_set_param_fail));
            }
        }
        else if (item.getItemId() == android.R.id.home) {
            mIsBackToPrevious=true;
            Intent intent = new Intent();
            intent.putExtra("HANDLE", mHandle);
            intent.putExtra("PIR_PARAM", mPIRInfoParam);
            setResult(RESULT_OK, intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }



    /**
     * The result carries the open handle and the edited parameters so the caller can reuse the
     * connection. Setting the flag first keeps onStop from logging that handle out.
     */
    @Override
    public void onBackPressed() {
        mIsBackToPrevious=true;
        Intent intent = new Intent();
        intent.putExtra("HANDLE", mHandle);
        intent.putExtra("PIR_PARAM", mPIRInfoParam);
        setResult(RESULT_OK, intent);
        finish();
        super.onBackPressed();
    }

    /**
     * Shared by the get and set failure paths. The dialog cannot be cancelled, and its OK button
     * closes the activity as well as the dialog.
     */
    private void showSetOrGetParamFailDialog(String message) {
        mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                .setTitle(R.string.Unfortunately)
                .setMessage(message)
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDBHelper != null) {
            mDBHelper.close();
        }
    }



    /**
     * Logs out a single handle in the background. The handle is held in the task itself because
     * terminateConnection resets mHandle right after scheduling it.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mType = 0;
        private int mLocalHandle = -1;

        private ECTerminateTask(int handle) {
            mLocalHandle = handle;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Integer ... types) {
            // The first execute argument is the terminate type, and onPostExecute finishes the
            // activity only when it is TERMINATE_TYPE_FINISH (0).
            mType = types[0];
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            int ret;
            // Uses the same device-type range as the connectors, so each handle is logged out
            // through the matching station or camera call.
            if(mDevType>=768&&mDevType<=773)
            {
                ret=EasyCamApi.getInstance().logoutStation(mLocalHandle);
            }
            else {
                ret=EasyCamApi.getInstance().logOut(mLocalHandle);
            }
            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mType == 0) {
                finish();
            }
        }
    }


    private class EasyCamSetPIRInfoCommand extends ECSetPIRInfoCommand {
        EasyCamSetPIRInfoCommand(int localHandle, ECPIRInfoParam pirInfoParam) {
            super(localHandle, pirInfoParam);
        }

        /**
         * The UI is touched only while the activity is not finishing, because the result can
         * arrive after the user has left.
         */
        @Override
        protected void onCommandSuccess(ECSetPIRInfoCommand command, ECPIRInfoParam pirInfoParam) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                ActivtyUtil.openToast(DoorBellPirTriggerModeActivity.this,getString(R.string.doorbell_setting_pir_settings_saved_success));
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showSetOrGetParamFailDialog(getString(R.string.doorbell_setting_set_param_fail));
            }
        }
    }

    private class EasyCamGetPIRInfoCommand extends ECGetPIRInfoCommand {
        EasyCamGetPIRInfoCommand(int localHandle, ECPIRInfoParam pirInfoParam) {
            super(localHandle, pirInfoParam);
        }

        /**
         * Replaces the working parameters with the ones read from the device and redraws the
         * screen, so the fetched values override the PIR_PARAM from the intent.
         */
        @Override
        protected void onCommandSuccess(ECGetPIRInfoCommand command, ECPIRInfoParam pirInfoParam) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                mPIRInfoParam = pirInfoParam;
                showUi();
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "ECDevInfoSet onCommandFail, errorCode:" + errorCode);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showSetOrGetParamFailDialog(getString(R.string.doorbell_setting_get_param_fail));
            }
        }
    }
    /**
     * Keeps the UID and password so that retry reconnects with the same credentials. The
     * connection uses the local broadcast address and a 30000 ms timeout.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {
       static final int CONNECT_TIMEOUT = 30 * 1000; // 30s
        private String mUid;
        private String mPassword;

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            mUid = uid;
            mPassword = password;
            return super.start(
                    7,
                    uid,
                    password,
                    BroastAddr.getAddr(getApplicationContext()),
                    CONNECT_TIMEOUT,
                    0, 0);
        }
        public int retry() {
            return start(mUid, mPassword);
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
                mLoadingDialog.toDismiss();
                // A result for any handle other than the current one is stale, for example from
                // before a retry. It is dropped without a dialog.
                if (mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }
                // On success the PIR info is fetched at once on the new handle. A negative send
                // result shows the get-failure dialog, which closes the activity.
                if (errorCode == 0) {
                    mHandle = handle;
                    EasyCamGetPIRInfoCommand getPIRInfoCommand = new EasyCamGetPIRInfoCommand(mHandle, mPIRInfoParam);
                    if (ECCommander.getInstance().send(getPIRInfoCommand) < 0) {
                        mLoadingDialog.toDismiss();
                        showSetOrGetParamFailDialog(getString(R.string.doorbell_setting_get_param_fail));
                    }
                } else {
                    onConnectFail(errorCode, uid);
                }
            }
        }

        /**
         * A timeout is reported like an offline device (-1), which offers Retry. A cancellation
         * without a timeout simply closes the activity.
         */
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

    /**
     * Follows the same flow as the camera connector, but its start takes the device MAC, passes it
     * before the password, and sends no broadcast address.
     */
    private class StationPeerConnector extends ESPeerConnector {

        String mUid;
        String mPassword;
        String mMac;
        static final int CONNECT_TIMEOUT = 30 * 1000; // 30s

        public int start(String uid, String password,String mac) {
            Log.d("LinkBell", "Start station connect to peer:" + uid+ "---"+mac);
            mUid = uid;
            mPassword = password;
            mMac=mac;
            return super.start(
                    7,
                    uid,
                    mac,
                    password,
                    CONNECT_TIMEOUT,
                    0, 0);
        }
        public int retry() {
            return start(mUid, mPassword,mMac);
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
            // Unlike the camera connector, this one does not dismiss the loading dialog on
            // arrival. After a successful connect the dialog stays up until the PIR fetch callback
            // dismisses it, and only the failure paths dismiss it here.
            if (!isFinishing()) {
                if (mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }
                Log.d("LinkBell", "station connect success"+ errorCode);
                if (errorCode == 0) {
                    mHandle = handle;
                    EasyCamGetPIRInfoCommand getPIRInfoCommand = new EasyCamGetPIRInfoCommand(mHandle, mPIRInfoParam);
                    if (ECCommander.getInstance().send(getPIRInfoCommand) < 0) {
                        mLoadingDialog.toDismiss();
                        showSetOrGetParamFailDialog(getString(R.string.doorbell_setting_get_param_fail));
                    }
                } else
                {
                    Log.d("LinkBell", "station errorCode:" + errorCode);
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
    @Override
    protected boolean isShowWhiteBar() {
        return false;
    }
}
