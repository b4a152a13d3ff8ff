/*
 * Shows and edits a device's time zone and daylight-saving offset over a peer connection. onCreate
 * picks a station connector (device type 14) or an EasyCam connector and fills the zone and DST
 * lists, and onResume reads the password from the device database and starts connecting when no
 * handle is held. A successful connect result sends a get command into the shared mECDevInfoParam,
 * and toGetInfoSuccess turns its values into label text and picker positions. Confirming either
 * picker rewrites zone and DST in that same param and sends a set command, whose success
 * redisplays the values. onStop logs out on a background task and resets mHandle to -1, so the
 * next onResume connects again.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDevInfoGetCommand;
import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ECDevInfoSetCommand;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ESDevInfoGetCommand;
import com.rallaria.easycamsdk.ESDevInfoSetCommand;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.model.TimeZoneInfo;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.ImmersionBarUtil;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * All connection, command and dialog callbacks below report back through this activity's fields,
 * so the handle, the shared param and the loading dialog are the state every path reads and
 * writes.
 */
public class TimeSettingActivity extends SwipeBackBaseActivity {

    /**
     * Passed to ECTerminateTask: FINISH makes it call finish() once logout returns, FAIL leaves
     * the activity open. Both callers of terminateConnection in this class pass FAIL.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;

    private Toolbar mToolbar;
    private TextView mToolbarTile;
    private AlertDialog mConnectFailDialog;
    private LoadingDialog mLoadingDialog;
    private CustomAlertDialog mCustomAlertDialog;

    /**
     * Only one of these two connectors is created, chosen by mDevType in onCreate; the other stays
     * null, so every use sits behind the same mDevType == 14 test.
     */
    private StationPeerConnector mStationPeerConnector;
    private EasyCamPeerConnector mECPeerConnector;

    private Spinner mTimeZoneSpinner;
    private Spinner mDstSpinner;
    private RelativeLayout mLayoutTimeZone;
    private RelativeLayout mLayoutDst;
    private Button mBtnSave;

    private TextView mTimeZoneContent;
    private TextView mTimeDstContent;

    private OptionsPickerView mPickerViewTimeZone;
    private OptionsPickerView mPickerViewDst;

    /**
     * -1 means no connection. It holds the value returned by a connector's start or retry, is
     * compared in onConnectResult to drop results of older attempts, and is reset to -1 by
     * terminateConnection.
     */
    private int mHandle = -1;
    private String mUid;
    /**
     * Overwritten in onCreate by the intent extra, which is null when the caller did not put one.
     */
    private String mDevMac = "";
    private int mDevType;

    private DevListDatabaseHelper mDBHelper;

    /**
     * Index in this list is the zone picker's option position; mOffsetMin is minutes from GMT and
     * is multiplied by 60 wherever it meets the device value.
     */
    private List<TimeZoneInfo> mTimeZones = new ArrayList<>();
    /**
     * Positions 0, 1 and 2 stand for DST values 60, 0 and -60 in both the DST picker handler and
     * toGetInfoSuccess, so reordering these labels would break both mappings.
     */
    private ArrayList<String> mTimeDst = new ArrayList<>();

    /**
     * One instance for the whole screen: get commands receive it, the picker handlers overwrite
     * its zone, DST and blink fields, and set commands send it.
     */
    private ECDevInfoParam mECDevInfoParam;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_setting);
        ImmersionBarUtil.setTopBar(TimeSettingActivity.this, R.id.time_setting_top_view);
        mToolbar = findViewById(R.id.toolbar);
        mToolbarTile = findViewById(R.id.toolbar_title);
        mTimeZoneSpinner = findViewById(R.id.sp_time_setting_timezone);
        mDstSpinner = findViewById(R.id.sp_time_setting_dst);
        mLayoutTimeZone = findViewById(R.id.layout_time_setting_timezone);
        mLayoutDst = findViewById(R.id.layout_time_setting_dst);
        mBtnSave = findViewById(R.id.btn_time_setting_save);
        mTimeZoneContent = findViewById(R.id.tv_time_setting_timezone_content);
        mTimeDstContent = findViewById(R.id.tv_time_setting_timeDst_content);
        mToolbar.setTitle("");
        mToolbarTile.setText(R.string.doorbell_setting_time);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);
        // Starts non-cancelable; onPrepared later makes it cancelable with a listener that
        // finishes the activity.
        mLoadingDialog = new LoadingDialog.Builder(this).setCancelable(false).create();
        mUid = getIntent().getStringExtra("UID");
        mDevMac = getIntent().getStringExtra("DEV_MAC");
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        // Opened here, queried in onResume for the device password, closed and nulled in
        // onDestroy.
        mDBHelper = new DevListDatabaseHelper(this);
        // Device type 14 is a station and uses the station connector and commands
        if (mDevType == 14) {
            mStationPeerConnector = new StationPeerConnector();
        } else {
            mECPeerConnector = new EasyCamPeerConnector();
        }
        mECDevInfoParam = new ECDevInfoParam();
        // Offsets are whole minutes, e.g. GMT-09:30 is -9 * 60 - 30 = -570 and GMT+05:45 is 345;
        // these become seconds (345 * 60 = 20700) before being sent or compared.
        mTimeZones.add(new TimeZoneInfo("GMT-12:00", -12 * 60));
        mTimeZones.add(new TimeZoneInfo("GMT-11:00", -11 * 60));
        mTimeZones.add(new TimeZoneInfo("GMT-10:00", -10 * 60));
        mTimeZones.add(new TimeZoneInfo("GMT-09:30", -9 * 60 - 30));
        mTimeZones.add(new TimeZoneInfo("GMT-09:00", -9 * 60));
        mTimeZones.add(new TimeZoneInfo("GMT-08:00", -8 * 60));
        mTimeZones.add(new TimeZoneInfo("GMT-07:00", -7 * 60));
        mTimeZones.add(new TimeZoneInfo("GMT-06:00", -6 * 60));
        mTimeZones.add(new TimeZoneInfo("GMT-05:00", -5 * 60));
        mTimeZones.add(new TimeZoneInfo("GMT-04:00", -4 * 60));
        mTimeZones.add(new TimeZoneInfo("GMT-03:30", -3 * 60 - 30));
        mTimeZones.add(new TimeZoneInfo("GMT-03:00", -3 * 60));
        mTimeZones.add(new TimeZoneInfo("GMT-02:00", -2 * 60));
        mTimeZones.add(new TimeZoneInfo("GMT-01:00", -1 * 60));
        mTimeZones.add(new TimeZoneInfo("GMT+00:00", 0 * 60));
        mTimeZones.add(new TimeZoneInfo("GMT+01:00", 1 * 60));
        mTimeZones.add(new TimeZoneInfo("GMT+02:00", 2 * 60));
        mTimeZones.add(new TimeZoneInfo("GMT+03:00", 3 * 60));
        mTimeZones.add(new TimeZoneInfo("GMT+03:30", 3 * 60 + 30));
        mTimeZones.add(new TimeZoneInfo("GMT+04:00", 4 * 60));
        mTimeZones.add(new TimeZoneInfo("GMT+04:30", 4 * 60 + 30));
        mTimeZones.add(new TimeZoneInfo("GMT+05:00", 5 * 60));
        mTimeZones.add(new TimeZoneInfo("GMT+05:30", 5 * 60 + 30));
        mTimeZones.add(new TimeZoneInfo("GMT+05:45", 5 * 60 + 45));
        mTimeZones.add(new TimeZoneInfo("GMT+06:00", 6 * 60));
        mTimeZones.add(new TimeZoneInfo("GMT+06:30", 6 * 60 + 30));
        mTimeZones.add(new TimeZoneInfo("GMT+07:00", 7 * 60));
        mTimeZones.add(new TimeZoneInfo("GMT+08:00", 8 * 60));
        mTimeZones.add(new TimeZoneInfo("GMT+09:00", 9 * 60));
        mTimeZones.add(new TimeZoneInfo("GMT+09:30", 9 * 60 + 30));
        mTimeZones.add(new TimeZoneInfo("GMT+10:00", 10 * 60));
        mTimeZones.add(new TimeZoneInfo("GMT+10:30", 10 * 60 + 30));
        mTimeZones.add(new TimeZoneInfo("GMT+11:00", 11 * 60));
        mTimeZones.add(new TimeZoneInfo("GMT+12:00", 12 * 60));
        mTimeZones.add(new TimeZoneInfo("GMT+12:45", 12 * 60 + 45));
        mTimeZones.add(new TimeZoneInfo("GMT+13:00", 13 * 60));
        mTimeZones.add(new TimeZoneInfo("GMT+14:00", 14 * 60));
        // Labels in the same order as mTimeZones so spinner positions line up with list indices.
        List<String> strings = new ArrayList<>();
        for (TimeZoneInfo timeZoneInfo : mTimeZones) {
            strings.add(timeZoneInfo.mTimeZoneName);
        }
        ArrayAdapter<String> timeZoneAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, strings);
        mTimeZoneSpinner.setAdapter(timeZoneAdapter);
        // Cleared first so the list holds exactly the three DST labels; the array below repeats
        // them for the spinner adapter.
        mTimeDst.clear();
        mTimeDst.add("1H");
        mTimeDst.add("0");
        mTimeDst.add("-1H");
        String list[] = new String[] {"1H", "0", "-1H"};
        ArrayAdapter<String> mArrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, list);
        mDstSpinner.setAdapter(mArrayAdapter);
        // The save button and both rows share one listener, which branches on the clicked view.
        mBtnSave.setOnClickListener(mOnClickListener);
        mLayoutTimeZone.setOnClickListener(mOnClickListener);
        mLayoutDst.setOnClickListener(mOnClickListener);
        // Built after both lists are filled, since the DST picker is handed mTimeDst at the end of
        // initPickView.
        initPickView();
    }

    /**
     * Builds the zone and DST pickers inside the activity's content view with a shared custom
     * layout. In each, the OK text calls returnData, which fires the builder's select listener
     * with the current positions, and then dismisses; the cancel text only dismisses, so nothing
     * is sent.
     */
    private void initPickView () {
        mPickerViewTimeZone = new OptionsPickerBuilder(TimeSettingActivity.this,
                new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect (int options1, int options2, int options3, View v) {
                // options1 indexes mTimeZones; the minute offset becomes seconds, e.g. GMT+08:00
                // gives 480 * 60 = 28800.
                int timeOffset = mTimeZones.get(options1).mOffsetMin * 60;
                mECDevInfoParam.setTimeZone(timeOffset);
                // DST is read back from the displayed DST label, not from the DST picker; an empty
                // or unexpected label falls to the last branch and sends 0.
                if (mTimeDstContent.getText().toString().equals("1H")) {
                    mECDevInfoParam.setTimeDst(60);
                } else if (mTimeDstContent.getText().toString().equals("0")) {
                    mECDevInfoParam.setTimeDst(0);
                } else if (mTimeDstContent.getText().toString().equals("-1H")){
                    mECDevInfoParam.setTimeDst(-60);
                } else {
                    mECDevInfoParam.setTimeDst(0);
                }
                // Written as 0 on every save from either picker, alongside zone and DST.
                mECDevInfoParam.setDisableChargingBlink(0);
                // Sends the whole param, so the zone and DST values set just above go to the
                // device together.
                toSetInfoCommand();
            }
        }).setLayoutRes(R.layout.pickerview_layout, new CustomListener() {
            @Override
            public void customLayout(View v) {
                final TextView tv_cancel = (TextView) v.findViewById(R.id.tx_pick_cancel);
                final TextView tv_finish = (TextView) v.findViewById(R.id.tx_pick_ok);
                tv_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPickerViewTimeZone.dismiss();
                    }
                });
                tv_finish.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // returnData triggers onOptionsSelect above, which sends the set command
                        // before the picker closes.
                        mPickerViewTimeZone.returnData();
                        mPickerViewTimeZone.dismiss();
                    }
                });
            }
        }).isDialog(false)
                .setTextColorCenter(Color.parseColor("#12B7F5"))
                .setContentTextSize(14)
                .setBgColor(getResources().getColor(R.color.Universal_white_background_dark_black))
                .setOutSideCancelable(false)
                .setDividerColor(getResources().getColor(R.color.Universal_line_setting_color))
                .setItemVisibleCount(5)
                .setLineSpacingMultiplier(4)
                .setDecorView((ViewGroup) getWindow().getDecorView()
                        .findViewById(android.R.id.content))
                .build();

        mPickerViewDst = new OptionsPickerBuilder(TimeSettingActivity.this,
                new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect (int options1, int options2, int options3, View v) {
                String dstTime = mTimeDst.get(options1);
                // Position 0 ("1H") sends 60, position 1 ("0") sends 0, position 2 ("-1H") sends
                // -60.
                if (options1 == 0) {
                    mECDevInfoParam.setTimeDst(60);
                } else if (options1 == 1) {
                    mECDevInfoParam.setTimeDst(0);
                } else if (options1 == 2){
                    mECDevInfoParam.setTimeDst(-60);
                } else {
                    mECDevInfoParam.setTimeDst(0);
                }
                // Zone is found by matching the displayed label to a zone name; if the label is
                // empty or matches nothing, setTimeZone is not called and the param keeps whatever
                // zone it last held.
                if (!TextUtils.isEmpty(mTimeZoneContent.getText().toString())) {
                    for (TimeZoneInfo timeZoneInfo : mTimeZones) {
                        if (mTimeZoneContent.getText().toString().equals(timeZoneInfo.mTimeZoneName)) {
                            int timeOffset = timeZoneInfo.mOffsetMin * 60;
                            mECDevInfoParam.setTimeZone(timeOffset);
                        }
                    }
                }
                mECDevInfoParam.setDisableChargingBlink(0);
                toSetInfoCommand();
            }
        }).setLayoutRes(R.layout.pickerview_layout, new CustomListener() {
            @Override
            public void customLayout(View v) {
                final TextView tv_cancel = (TextView) v.findViewById(R.id.tx_pick_cancel);
                final TextView tv_finish = (TextView) v.findViewById(R.id.tx_pick_ok);
                tv_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPickerViewDst.dismiss();
                    }
                });
                tv_finish.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPickerViewDst.returnData();
                        mPickerViewDst.dismiss();
                    }
                });
            }
        }).isDialog(false)
                .setTextColorCenter(Color.parseColor("#12B7F5"))
                .setContentTextSize(14)
                .setOutSideCancelable(false)
                .setItemVisibleCount(5)
                .setBgColor(getResources().getColor(R.color.Universal_white_background_dark_black))
                .setDividerColor(getResources().getColor(R.color.Universal_line_setting_color))
                .setLineSpacingMultiplier(4)
                .setDecorView((ViewGroup) getWindow().getDecorView()
                .findViewById(android.R.id.content))
                .build();
        // The DST picker gets its items here and again before every show; the zone picker only
        // gets them in the click listener.
        mPickerViewDst.setPicker(mTimeDst);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == mBtnSave){
                return;
            } else if (view == mLayoutTimeZone) {
                if (mPickerViewTimeZone != null) {
                    // Rebinds the items on every open before showing the picker.
                    mPickerViewTimeZone.setPicker(mTimeZones);
                    mPickerViewTimeZone.show();
                }
            } else if (view == mLayoutDst) {
                if (mPickerViewDst != null) {
                    mPickerViewDst.setPicker(mTimeDst);
                    mPickerViewDst.show();
                }
            }
        }
    };

    /**
     * Shows a non-cancelable loading dialog, then sends the set command that matches the device
     * type on the current handle. A negative send result shows the set-fail dialog right away;
     * otherwise the command's success or fail callback dismisses the loader and reports.
     */
    private void toSetInfoCommand(){
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.toShow();
        int ret;
        if (mDevType == 14) {
            StationInfoSetCommand stationInfoSetCommand = new StationInfoSetCommand(mHandle, mECDevInfoParam);
            ret = ECCommander.getInstance().send(stationInfoSetCommand);
        } else {
            EasyCamDevInfoSetCommand easyCamDevInfoSetCommand = new EasyCamDevInfoSetCommand(mHandle, mECDevInfoParam);
            ret = ECCommander.getInstance().send(easyCamDevInfoSetCommand);
        }
        if (ret < 0) {
            showSetParamFailDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // pwd stays null when there is no UID or when the query or read throws, for example when
        // moveToFirst finds no row and reading column 5 then throws; the exception is only
        // printed.
        String pwd = null;
        if (mUid != null) {
            Cursor cursor = null;
            try {
                cursor = mDBHelper.query(mUid);
                cursor.moveToFirst();
                pwd = cursor.getString(5);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Closed after the try whether or not the password was read.
            if (cursor != null) {
                cursor.close();
            }
        }
        // Dialogs left from an earlier failure are dismissed before a new connection attempt.
        if (mConnectFailDialog != null && mConnectFailDialog.isShowing()) {
            mConnectFailDialog.dismiss();
        }
        if (mCustomAlertDialog != null && mCustomAlertDialog.isShowing()) {
            mCustomAlertDialog.dismiss();
        }
        // The station path starts only when no attempt is running and no handle is held; the
        // EasyCam path checks the handle only. The returned handle is stored so onConnectResult
        // can match it.
        if (mDevType == 14) {
            if (!mStationPeerConnector.isConnecting() && mHandle < 0) {
                mHandle = mStationPeerConnector.start(this.mUid, pwd, mDevMac);
            }
        } else {
            if (mHandle < 0) {
                mHandle = mECPeerConnector.start(this.mUid, pwd);
            }
        }
    }

    @Override
    protected void onStop() {
        // Logs out whenever the activity stops and resets mHandle to -1; FAIL keeps the activity
        // open, so returning to it runs onResume and reconnects.
        super.onStop();
        terminateConnection(true, TERMINATE_TYPE_FAIL);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loading dialog is dismissed before the DB helper is closed and nulled.
        if(mLoadingDialog != null) {
            mLoadingDialog.toDismiss();
        }
        if (mDBHelper != null) {
            mDBHelper.close();
            mDBHelper = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // The toolbar back arrow closes the screen; super still runs for every item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isShowWhiteBar() {
        return false;
    }

    /**
     * Non-cancelable error dialog whose OK closes the activity; skipped while finishing. Shown for
     * failed get commands and for set failures whose code is not 10.
     */
    private void showGetParamFailDialog() {
        if (!isFinishing()) {
            mCustomAlertDialog = new CustomAlertDialog.Builder(TimeSettingActivity.this)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.doorbell_setting_get_param_fail))
                    .setPositiveButton(R.string.btn_ok,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            TimeSettingActivity.this.finish();
                        }
                    }).create();
            mCustomAlertDialog.setCancelable(false);
            mCustomAlertDialog.show();
        }
    }

    /**
     * Same shape as the get-fail dialog with the set-fail message, shown whenever called: from a
     * failed send in toSetInfoCommand and from set failures with code 10.
     */
    private void showSetParamFailDialog() {
        mCustomAlertDialog = new CustomAlertDialog.Builder(TimeSettingActivity.this)
                .setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.doorbell_setting_set_param_fail))
                .setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        TimeSettingActivity.this.finish();
                    }
                }).create();
        mCustomAlertDialog.setCancelable(false);
        mCustomAlertDialog.show();
    }

    /**
     * Called when a connector reports a prepared connection; while connecting the user may cancel
     * the loader, which finishes the activity.
     */
    private void onPrepared() {
        mLoadingDialog.setCancelable(true);
        mLoadingDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        TimeSettingActivity.this.finish();
                    }
                });
        mLoadingDialog.toShow();
    }

    /**
     * Maps the connect error code to a reason string: -6 Timeout, -2 Unauthorized, -1
     * Camera_Offline, while -4, -5 and any unlisted code give Unknown_Reason and -3 leaves the
     * reason empty. For -2 the message is the Connect_Fail text, then " (-2)", a newline and the
     * Unauthorized text.
     */
    private void onConnectFail(int errorCode, String uid) {
        String errorStr = "";
        switch (errorCode) {
            case -6: {
                errorStr = getString(R.string.Timeout);
                break;
            }
            case -5: {
                errorStr = getString(R.string.Unknown_Reason);
                break;
            }
            case -4: {
                errorStr = getString(R.string.Unknown_Reason);
                break;
            }
            case -3: {
                break;
            }
            case -2: {
                errorStr = getString(R.string.Unauthorized);
                break;
            }
            case -1: {
                errorStr = getString(R.string.Camera_Offline);
                break;
            }
            default:
                errorStr = getString(R.string.Unknown_Reason);
        }
        Log.d("LinkBell", "Connect fail:" + errorStr);
        // The failed handle is logged out and mHandle becomes -1 before the dialog appears, so
        // Retry stores a fresh handle.
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        if (!isFinishing()) {
            mConnectFailDialog = new AlertDialog.Builder(TimeSettingActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode
                            + ")\n" + errorStr)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // A station retry returns -1 while an attempt is still running, and
                            // that -1 becomes mHandle.
                            if (mDevType == 14) {
                                mHandle = mStationPeerConnector.retry();
                            } else {
                                mHandle = mECPeerConnector.retry();
                            }
                        }
                    }).setNegativeButton(R.string.btn_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    TimeSettingActivity.this.finish();
                                }
                            })
                    .create();
            mConnectFailDialog.show();
        }
    }

    /**
     * The current handle is copied into the task before mHandle is reset, so logout acts on the
     * old connection while later starts see -1.
     */
    private synchronized void terminateConnection(boolean isCommandTerminate, int terminateType) {
        new ECTerminateTask(this.mHandle).executeOnExecutor(Executors.newCachedThreadPool(),
                terminateType);
        this.mHandle = -1;
    }

    /**
     * Logs a handle out off the main thread; the terminate type arrives as the execute argument
     * and decides in onPostExecute whether the activity finishes.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mLocalHandle = -1;
        private int mType = TERMINATE_TYPE_FINISH;

        private ECTerminateTask(int handle) {
            this.mLocalHandle = handle;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Integer... types) {
            // Only the first argument is read, as the terminate type for onPostExecute.
            mType = types[0];
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            int result = 0;
            // Station handles use logoutStation, others logOut; the result is only logged.
            if (mDevType == 14) {
                result = EasyCamApi.getInstance().logoutStation(mLocalHandle);
            } else {
                result = EasyCamApi.getInstance().logOut(mLocalHandle);
            }
            Log.d("LinkBell", "logout complete, return = " + result
                    + ", handle = " + mLocalHandle);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the main thread; only FINISH closes the activity, FAIL leaves
            // it as is.
            if (mType == TERMINATE_TYPE_FINISH) {
                finish();
            }
        }
    }

    /**
     * Keeps the last UID, password and MAC so retry can repeat the same start.
     */
    private class StationPeerConnector extends ESPeerConnector {
        /**
         * 30 * 1000 = 30000, passed as the timeout argument of the base start.
         */
        static final int CONNECT_TIMEOUT = 30 * 1000;
        String mUid;
        String mPassword;
        String mMac;

        public int start(String uid, String pwd, String mac) {
            Log.d("LinkBell", "Start station connect to peer:" + uid + "---" + mac);
            this.mUid = uid;
            this.mPassword = pwd;
            this.mMac = mac;
            // The base start's return value becomes the activity's mHandle.
            return super.start(7, uid, "", pwd,  CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            // While an attempt is still running, retry starts nothing and returns -1.
            if (!mStationPeerConnector.isConnecting()) {
                return start(this.mUid, this.mPassword, this.mMac);
            }
            return -1;
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            onPrepared();
        }

        /**
         * A result whose handle differs from mHandle is dropped, e.g. one arriving after onStop
         * reset mHandle to -1 or after a retry replaced it. On success the get command is sent and
         * its callbacks fill the screen; a failed send or a non-zero error code closes the loader
         * and shows the matching error dialog.
         */
        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken,
                                       int isCharging, int batPercent, int errorCode) {
            if (!isFinishing()) {
                if (TimeSettingActivity.this.mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                } else {
                    Log.d("LinkBell", "station connect success" + errorCode);
                    if (errorCode == 0) {
                        TimeSettingActivity.this.mHandle = handle;
                        StationInfoGetCommand stationInfoGetCommand = new StationInfoGetCommand(
                                TimeSettingActivity.this.mHandle, mECDevInfoParam);
                        if (ECCommander.getInstance().send(stationInfoGetCommand) < 0) {
                            mLoadingDialog.toDismiss();
                            showGetParamFailDialog();
                        }
                    } else {
                        Log.d("LinkBell","station errorCode:" + errorCode);
                        mLoadingDialog.toDismiss();
                        onConnectFail(errorCode, uid);
                    }
                }
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            // The loader is closed unless finishing; a timeout reaches onConnectFail as -1, which
            // shows the Camera_Offline reason.
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }
            // 如果是中断直接退出activity
            // 如果是超时，弹出dialog提示用户重试或者退出
            if (!timeout) {
                finish();
            } else {
                onConnectFail(-1, uid);
            }

        }
    }

    /**
     * Like the station connector but without a MAC; it passes the address from BroastAddr.getAddr,
     * and its retry restarts without checking for a running attempt.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {
        /**
         * 30 * 1000 = 30000, passed as the timeout argument of the base start.
         */
        static final int CONNECT_TIMEOUT = 30 * 1000;
        private String mUid;
        private String mPassword;
        public int start(String uid, String pwd) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            this.mUid = uid;
            this.mPassword = pwd;
            return super.start(7, uid, pwd, BroastAddr.getAddr(getApplicationContext()),
                    CONNECT_TIMEOUT,0, 0);
        }

        public int retry() {
            return start(this.mUid, this.mPassword);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            // The loader is made cancelable only while the activity is not finishing.
            if (!isFinishing()) {
                onPrepared();
            }
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken,
                                       int isCharging, int batPercent, int errorCode) {
            // Same stale-handle filter and get-then-display flow as the station connector, using
            // the EasyCam get command.
            if (!isFinishing()) {
                if (TimeSettingActivity.this.mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                } else {
                    if (errorCode == 0) {
                        TimeSettingActivity.this.mHandle = handle;
                        EasyCamDevInfoGetCommand easyCamDevInfoGetCommand = new EasyCamDevInfoGetCommand(
                                TimeSettingActivity.this.mHandle, mECDevInfoParam);
                        if (ECCommander.getInstance().send(easyCamDevInfoGetCommand) < 0) {
                            mLoadingDialog.toDismiss();
                            showGetParamFailDialog();
                        }
                    } else {
                        mLoadingDialog.toDismiss();
                        onConnectFail(errorCode, uid);
                    }
                }
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            // Dismissing is skipped once the activity is finishing or destroyed or the loader is
            // gone.
            if (!isFinishing() && !isDestroyed() && mLoadingDialog != null) {
                mLoadingDialog.toDismiss();
            }
            /**
             * 如果是中断直接退出activity,如果是超时，弹出dialog提示用户重试或者退出
             */
            if (!timeout) {
                finish();
            } else {
                // -1 makes onConnectFail show the Camera_Offline reason with a Retry choice.
                onConnectFail(-1, uid);
            }
        }
    }

    /**
     * Station get command: on success closes the loader and shows the returned values; on failure
     * shows the get-fail dialog, whose OK closes the activity. Both do nothing once the activity
     * is finishing.
     */
    private class StationInfoGetCommand extends ESDevInfoGetCommand {

        public StationInfoGetCommand(int handle, ECDevInfoParam ecDevInfoParam) {
            super(handle, ecDevInfoParam);
        }

        @Override
        protected void onCommandSuccess(ESDevInfoGetCommand command, ECDevInfoParam ecDevInfoParam) {
            super.onCommandSuccess(command, ecDevInfoParam);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                toGetInfoSuccess(ecDevInfoParam);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showGetParamFailDialog();
            }
        }
    }

    /**
     * Station set command: success shows a saved toast and redisplays from the returned param;
     * failure code 10 gives the set-fail dialog and any other code the get-fail dialog, both of
     * which close the activity on OK.
     */
    private class StationInfoSetCommand extends ESDevInfoSetCommand {

        public StationInfoSetCommand(int handle, ECDevInfoParam ecDevInfoParam) {
            super(handle, ecDevInfoParam);
        }

        @Override
        protected void onCommandSuccess(ESDevInfoSetCommand command, ECDevInfoParam ecDevInfoParam) {
            super.onCommandSuccess(command, ecDevInfoParam);
            Log.d("LinkBell", "StationInfoSetCommand onCommandSuccess");
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                ActivtyUtil.openToast(TimeSettingActivity.this,
                        getString(R.string.doorbell_setting_time_settings_saved_success));
                toGetInfoSuccess(ecDevInfoParam);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            Log.d("LinkBell",
                    "StationInfoSetCommand error " + errorCode);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                if (errorCode == 10) {
                    showSetParamFailDialog();
                } else {
                    showGetParamFailDialog();
                }
            }
        }
    }

    /**
     * EasyCam set command with the same success toast, redisplay and code 10 split as the station
     * set command.
     */
    private class EasyCamDevInfoSetCommand extends ECDevInfoSetCommand {

        EasyCamDevInfoSetCommand(int handle, ECDevInfoParam ecDevInfoParam) {
            super(handle, ecDevInfoParam);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoSetCommand command, ECDevInfoParam ecDevInfoParam) {
            Log.d("LinkBell", "EasyCamDevInfoSet onCommandSuccess");
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                ActivtyUtil.openToast(TimeSettingActivity.this,
                        getString(R.string.doorbell_setting_time_settings_saved_success));

                toGetInfoSuccess(ecDevInfoParam);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell",
                    "ECDevInfoSet onCommandFail, errorCode:" + errorCode);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                if (errorCode == 10) {
                    showSetParamFailDialog();
                } else {
                    showGetParamFailDialog();
                }
            }
        }
    }

    /**
     * EasyCam get command: success shows the returned values, failure shows the get-fail dialog.
     */
    private class EasyCamDevInfoGetCommand extends ECDevInfoGetCommand {

        EasyCamDevInfoGetCommand(int handle, ECDevInfoParam ecDevInfoParam) {
            super(handle, ecDevInfoParam);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoGetCommand command, ECDevInfoParam ecDevInfoParam) {
            Log.d("LinkBell", "ECDevInfoGetCommand onCommandSuccess");
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                toGetInfoSuccess(ecDevInfoParam);
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell","ECDevInfoGetCommand onCommandFail, errorCode:" + errorCode);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showGetParamFailDialog();
            }
        }
    }

    private void toGetInfoSuccess(ECDevInfoParam ecDevInfoParam) {
        // Linear search by seconds; e.g. a device zone of 19800 equals GMT+05:30 (330 * 60) at
        // index 22, since the list runs from index 0 (GMT-12:00) to 36 (GMT+14:00).
        int i = 0;
        for (TimeZoneInfo timeZoneInfo : mTimeZones) {
            if (ecDevInfoParam.getTimeZone() == timeZoneInfo.mOffsetMin * 60) {
                break;
            } else {
                i++;
            }
        }
        // i is the position of the first entry whose offset in seconds equals the reported zone,
        // or the list size when none matches, in which case the label and picker are left as is.
        if (i < mTimeZones.size()) {
            mTimeZoneContent.setText(mTimeZones.get(i).mTimeZoneName);
            mPickerViewTimeZone.setSelectOptions(i);
        }
        // The zone row is shown even when no zone matched.
        mLayoutTimeZone.setVisibility(View.VISIBLE);
        // A DST of -1 leaves the DST row's visibility and label untouched; any other value shows
        // the row.
        if (ecDevInfoParam.getTimeDst() != -1) {
            mLayoutDst.setVisibility(View.VISIBLE);
            // The inverse of the DST picker mapping: 0 selects position 1, 60 position 0, -60
            // position 2; other values show the row but keep the previous label and position.
            if (ecDevInfoParam.getTimeDst() == 0) {
                mPickerViewDst.setSelectOptions(1);
                mTimeDstContent.setText(mTimeDst.get(1));
            } else if (ecDevInfoParam.getTimeDst() == 60) {
                mPickerViewDst.setSelectOptions(0);
                mTimeDstContent.setText(mTimeDst.get(0));
            } else if (ecDevInfoParam.getTimeDst() == -60) {
                mPickerViewDst.setSelectOptions(2);
                mTimeDstContent.setText(mTimeDst.get(2));
            }
        }
    }
}
