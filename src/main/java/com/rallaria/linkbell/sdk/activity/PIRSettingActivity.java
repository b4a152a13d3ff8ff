package com.rallaria.linkbell.sdk.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECGetPIRInfoCommand;
import com.rallaria.easycamsdk.ECPIRInfoParam;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.SettingListAdapter;
import com.rallaria.linkbell.sdk.model.DeviceType;
import com.rallaria.linkbell.sdk.model.SettingItemInfo;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.ImmersionBarUtil;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Motion detection (PIR) hub of one device, started from DoorBellSettingActivity with UID,
 * DEV_TYPE and DEV_MAC. It connects, reads the PIR info (ECGetPIRInfoCommand 517) and lists the
 * PIR screens that fit the device with their current values. Each screen is opened for result
 * with the live handle and the PIR parameters; the handle and PIR_PARAM it hands back are kept, so
 * the next screen starts from the updated values without reconnecting. Leaving the hub logs the
 * connection out.
 * <p>
 * Rows: doorbells get the motion detection range (DoorBellPirSpaceActivity); cameras get the
 * detection area (PIRAreaSettingActivity), which V3 cameras show as their range. V3 devices
 * (isVthreeDevice extra, or isVThreeDevice 300 in tb_device_list) also get the trigger mode
 * (DoorBellPirTriggerModeActivity) and the AI zone (VThreePirZoneSetting). Every device gets the
 * schedule (PIRScheduleActivity).
 */
public class PIRSettingActivity extends SwipeBackBaseActivity {

    private static final int TERMINATE_TYPE_FINISH = 0;

    private static final int TERMINATE_TYPE_FAIL = 2;

    /**
     * Row ids. Each is also the request code of the screen the row opens.
     */
    private static final int PIR_SETTING_ID_RANGE = 1;
    private static final int PIR_SETTING_ID_TRIGGER_MODE = 2;
    private static final int PIR_SETTING_ID_AREA = 3;
    private static final int PIR_SETTING_ID_SCHEDULE = 4;
    private static final int PIR_SETTING_ID_AI_ZONE = 5;

    /**
     * isVThreeDevice column value (DeviceType.DEVICE_TYPE_V_THREE) that marks a V3 device.
     */
    private static final int VTHREE_DEVICE_FLAG = DeviceType.DEVICE_TYPE_V_THREE;

    /**
     * A detection schedule day with every one of its 24 hour bits set.
     */
    private static final int SCHEDULE_FULL_DAY = 0xFFFFFF;

    private Toolbar mToolbar;

    private TextView mToolbarTitle;

    private TextView mTvSummary;

    private ListView mListView;

    private final List<SettingItemInfo> mSettingList = new ArrayList<>();

    private SettingListAdapter mSettingListAdapter;

    private StationPeerConnector mStationPeerConnector;

    private EasyCamPeerConnector mECPeerConnector;

    private ECPIRInfoParam mPIRInfoParam;

    /**
     * -1 means no connection. onResume connects only while this is negative.
     */
    private int mHandle = -1;

    /**
     * True once the connection of mHandle has been reported successful (or a screen handed a
     * handle back).
     */
    private boolean mIsConnected = false;

    /**
     * True once the PIR info has been read, so the rows can be opened.
     */
    private boolean mIsPirInfoLoaded = false;

    /**
     * Set while one of the PIR screens is being opened, so onStop keeps the connection that is
     * handed to it.
     */
    private boolean mIsOpeningChild = false;

    private DevListDatabaseHelper mDBHelper;

    private String mUid;

    private String mDevMac = "";

    private int mDevType;

    private String mPassword;

    private boolean isVthreeDevice;

    private LoadingDialog mLoadingDialog;

    private CustomAlertDialog mConnectFailDialog;

    private CustomAlertDialog mCustomAlertDialog;

    @Override
    protected boolean isShowWhiteBar() {
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pir_setting);
        ImmersionBarUtil.setTopBar(this, R.id.toolbar_layout);
        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mTvSummary = findViewById(R.id.tv_pir_setting_summary);
        mListView = findViewById(R.id.lv_pir_setting);
        mToolbar.setTitle("");
        mToolbarTitle.setText(R.string.doorbell_setting_pir);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        mDBHelper = new DevListDatabaseHelper(this);
        mPIRInfoParam = new ECPIRInfoParam();
        mUid = getIntent().getStringExtra("UID");
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        if (getIntent().getStringExtra("DEV_MAC") != null) {
            mDevMac = getIntent().getStringExtra("DEV_MAC");
        }
        // DoorBellSettingActivity does not pass isVthreeDevice to this screen, so the flag the
        // device list stores (isVThreeDevice 300, column 15) counts as well.
        isVthreeDevice = getIntent().getBooleanExtra("isVthreeDevice", false)
                || readVthreeFlag(mUid);
        Log.d("LinkBell", "PIRSetting uid:" + mUid + ", devType:" + mDevType + ", V3:" + isVthreeDevice);

        mLoadingDialog = new LoadingDialog.Builder(this).setCancelable(false).create();
        // station device types use the station connector
        if (isStationType()) {
            mStationPeerConnector = new StationPeerConnector();
        } else {
            mECPeerConnector = new EasyCamPeerConnector();
        }

        buildSettingList();
        mSettingListAdapter = new SettingListAdapter(this, mSettingList, true);
        mListView.setAdapter(mSettingListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openPirScreen((int) id);
            }
        });
        showUi();
    }

    private boolean isStationType() {
        return mDevType >= DeviceType.ES_STATION_START_DEVICE_TYPE
                && mDevType <= DeviceType.ES_STATION_END_DEVICE_TYPE;
    }

    /**
     * Doorbell types, which use the doorbell range screen (DoorBellPirSpaceActivity). Every other
     * type is treated as a camera.
     */
    private boolean isDoorbellType() {
        return mDevType == DeviceType.DEVICE_TYPE_DOORBELL_M8
                || mDevType == DeviceType.DEVICE_TYPE_DOORBELL_M6
                || mDevType == DeviceType.DEVICE_TYPE_NVDP_DOORBELL
                || mDevType == DeviceType.DEVICE_TYPE_BEST_HOME_DOORBELL
                || mDevType == DeviceType.ES_STATION_DOORBELL_M8
                || mDevType == DeviceType.ES_STATION_DOORBELL_M6;
    }

    private boolean readVthreeFlag(String uid) {
        if (uid == null) {
            return false;
        }
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = mDBHelper.query(uid);
            if (cursor.moveToFirst() && !cursor.isNull(15)) {
                result = cursor.getInt(15) == VTHREE_DEVICE_FLAG;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * The device password, column 5 of the device row. Null when the row cannot be read.
     */
    private String readPassword(String uid) {
        String password = null;
        Cursor cursor = null;
        try {
            cursor = mDBHelper.query(uid);
            cursor.moveToFirst();
            password = cursor.getString(5);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            cursor.close();
        }
        return password;
    }

    private void buildSettingList() {
        mSettingList.clear();
        if (isDoorbellType() || isVthreeDevice) {
            // V3 cameras reach their range through PIRAreaSettingActivity, which relabels itself
            // as the range when isVthreeDevice is set.
            addSettingItem(PIR_SETTING_ID_RANGE, getString(R.string.motion_detection_range));
        } else {
            addSettingItem(PIR_SETTING_ID_AREA, getString(R.string.pir_setting_zone_setting_title));
        }
        // Non-V3 doorbells set the loitering time on the range screen itself.
        if (isVthreeDevice) {
            addSettingItem(PIR_SETTING_ID_TRIGGER_MODE, getString(R.string.motion_detection_trigger_mode));
        }
        addSettingItem(PIR_SETTING_ID_SCHEDULE, getString(R.string.pir_setting_schedule_setting));
        if (isVthreeDevice) {
            addSettingItem(PIR_SETTING_ID_AI_ZONE, getString(R.string.pir_setting_ai_zone));
        }
    }

    private void addSettingItem(int id, String name) {
        SettingItemInfo settingItemInfo = new SettingItemInfo();
        settingItemInfo.id = id;
        settingItemInfo.settingName = name;
        settingItemInfo.type = SettingItemInfo.DOORBELL_SETTING_ITEM_TYPE_SUB_MENU;
        settingItemInfo.showTip = false;
        mSettingList.add(settingItemInfo);
    }

    /**
     * Shows the state of motion detection and each row's current value. Values stay hidden until
     * the PIR info has been read.
     */
    private void showUi() {
        if (!mIsPirInfoLoaded) {
            mTvSummary.setText(R.string.pir_setting_reading);
        } else if (mPIRInfoParam.isEnable()) {
            mTvSummary.setText(R.string.pir_open_state_prompt);
        } else {
            mTvSummary.setText(R.string.pir_close_state_prompt);
        }
        for (SettingItemInfo item : mSettingList) {
            item.value = mIsPirInfoLoaded ? getSettingValue(item.id) : null;
        }
        if (mSettingListAdapter != null) {
            mSettingListAdapter.notifyDataSetChanged();
        }
    }

    private String getSettingValue(int id) {
        switch (id) {
            case PIR_SETTING_ID_RANGE:
                if (isDoorbellType()) {
                    String range = getSensitivityText(false);
                    int loitering = mPIRInfoParam.getLoiteringDetTime();
                    // Non-V3 doorbells keep the loitering time on the range screen.
                    if (range != null && !isVthreeDevice && loitering > 0 && loitering <= 10) {
                        range = getString(R.string.pir_range_with_loitering, range, loitering);
                    }
                    return range;
                }
                return getSensitivityText(true);
            case PIR_SETTING_ID_TRIGGER_MODE:
                return getTriggerModeText();
            case PIR_SETTING_ID_AREA:
                return getAreaText();
            case PIR_SETTING_ID_SCHEDULE:
                return getScheduleText();
            case PIR_SETTING_ID_AI_ZONE:
                return getAiZoneText();
            default:
                return null;
        }
    }

    /**
     * Sensitivity 0, 1 and 2 as the range screens name them: Low, Medium, High, or as distances
     * for the V3 camera range. Any other value gives null.
     */
    private String getSensitivityText(boolean asDistance) {
        int sensitivity = mPIRInfoParam.getSensitivity();
        if (sensitivity == ECPIRInfoParam.PIR_SENS_LOW) {
            return asDistance ? getString(R.string.camera_distance_nearly) : getString(R.string.pir_sens_low);
        } else if (sensitivity == ECPIRInfoParam.PIR_SENS_MIDDLE) {
            return asDistance ? getString(R.string.camera_distance_mid) : getString(R.string.pir_sens_medium);
        } else if (sensitivity == ECPIRInfoParam.PIR_SENS_HIGH) {
            return asDistance ? getString(R.string.camera_distance_far) : getString(R.string.pir_sens_high);
        }
        return null;
    }

    /**
     * Loitering time 0 triggers at once, 1..10 after that many seconds; other values are unknown.
     */
    private String getTriggerModeText() {
        int loitering = mPIRInfoParam.getLoiteringDetTime();
        if (loitering == 0) {
            return getString(R.string.pir_trigger_immediately);
        } else if (loitering > 0 && loitering <= 10) {
            return getString(R.string.pir_trigger_after, loitering);
        }
        return null;
    }

    /**
     * The zones set in the area mask, left to right, followed by the sensitivity. An area of -1
     * (not reported by the device) shows the sensitivity alone.
     */
    private String getAreaText() {
        int area = mPIRInfoParam.getArea();
        if (area < 0) {
            return getSensitivityText(false);
        }
        List<String> zones = new ArrayList<>();
        if ((area & ECPIRInfoParam.PIR_AREA_LEFT) != 0) {
            zones.add(getString(R.string.pir_area_left));
        }
        if ((area & ECPIRInfoParam.PIR_AREA_MIDDLE) != 0) {
            zones.add(getString(R.string.pir_area_middle));
        }
        if ((area & ECPIRInfoParam.PIR_AREA_RIGHT) != 0) {
            zones.add(getString(R.string.pir_area_right));
        }
        StringBuilder builder = new StringBuilder();
        if (zones.isEmpty()) {
            builder.append(getString(R.string.pir_area_none));
        } else {
            for (int i = 0; i < zones.size(); i++) {
                if (i > 0) {
                    builder.append(", ");
                }
                builder.append(zones.get(i));
            }
        }
        String sensitivity = getSensitivityText(false);
        if (sensitivity != null) {
            return getString(R.string.pir_area_with_sensitivity, builder.toString(), sensitivity);
        }
        return builder.toString();
    }

    /**
     * Each day holds 24 hour bits: all days full reads "All day", all days empty "Off", anything
     * else "Custom" with the number of days that have at least one hour.
     */
    private String getScheduleText() {
        int[] days = new int[]{
                mPIRInfoParam.getDetectTimeSun(),
                mPIRInfoParam.getDetectTimeMon(),
                mPIRInfoParam.getDetectTimeTue(),
                mPIRInfoParam.getDetectTimeWed(),
                mPIRInfoParam.getDetectTimeThu(),
                mPIRInfoParam.getDetectTimeFri(),
                mPIRInfoParam.getDetectTimeSat()};
        int activeDays = 0;
        int fullDays = 0;
        for (int day : days) {
            if ((day & SCHEDULE_FULL_DAY) != 0) {
                activeDays++;
            }
            if ((day & SCHEDULE_FULL_DAY) == SCHEDULE_FULL_DAY) {
                fullDays++;
            }
        }
        if (fullDays == days.length) {
            return getString(R.string.pir_schedule_all_day);
        } else if (activeDays == 0) {
            return getString(R.string.pir_schedule_off);
        }
        return getString(R.string.pir_schedule_custom, activeDays);
    }

    /**
     * Counts the cells set in the AI zone rows (32 bits each).
     */
    private String getAiZoneText() {
        List<Long> roi = mPIRInfoParam.getmAiDetRoi();
        int cells = 0;
        if (roi != null) {
            for (Long row : roi) {
                if (row != null) {
                    cells += Long.bitCount(row & 0xFFFFFFFFL);
                }
            }
        }
        return cells > 0 ? getString(R.string.pir_ai_zone_cells, cells) : getString(R.string.pir_ai_zone_not_set);
    }

    /**
     * Opens the screen of one row for result with the handle and the current PIR parameters.
     * Until the PIR info has been read, a tap asks for it again instead.
     */
    private void openPirScreen(int id) {
        if (!mIsPirInfoLoaded) {
            if (mIsConnected && mHandle >= 0) {
                requestPirInfo();
            } else {
                connect();
            }
            return;
        }
        Intent intent;
        switch (id) {
            case PIR_SETTING_ID_RANGE:
                if (isDoorbellType()) {
                    intent = new Intent(this, DoorBellPirSpaceActivity.class);
                    intent.putExtra("isVthreeDevice", isVthreeDevice);
                } else {
                    // Only V3 cameras have this row; the area screen becomes their range screen.
                    intent = new Intent(this, PIRAreaSettingActivity.class);
                    intent.putExtra("isVthreeDevice", true);
                }
                intent.putExtra("HANDLE", mHandle);
                break;
            case PIR_SETTING_ID_TRIGGER_MODE:
                intent = new Intent(this, DoorBellPirTriggerModeActivity.class);
                intent.putExtra("HANDLE", mHandle);
                break;
            case PIR_SETTING_ID_AREA:
                intent = new Intent(this, PIRAreaSettingActivity.class);
                intent.putExtra("isVthreeDevice", isVthreeDevice);
                intent.putExtra("HANDLE", mHandle);
                break;
            case PIR_SETTING_ID_SCHEDULE:
                intent = new Intent(this, PIRScheduleActivity.class);
                intent.putExtra("HANDLE", mHandle);
                break;
            case PIR_SETTING_ID_AI_ZONE:
                // VThreePirZoneSetting opens its own connection with the password, and reads the
                // zone rows from PIR_PARAM without a null check.
                intent = new Intent(this, VThreePirZoneSetting.class);
                if (mPassword == null) {
                    mPassword = readPassword(mUid);
                }
                intent.putExtra("PASSWORD", mPassword);
                if (mPIRInfoParam.getmAiDetRoi() == null) {
                    mPIRInfoParam.setmAiDetRoi(new ArrayList<Long>());
                }
                break;
            default:
                return;
        }
        intent.putExtra("UID", mUid);
        intent.putExtra("DEV_TYPE", mDevType);
        intent.putExtra("DEV_MAC", mDevMac);
        intent.putExtra("PIR_PARAM", mPIRInfoParam);
        // The connection goes with the screen, so onStop must not log it out.
        mIsOpeningChild = true;
        startActivityForResult(intent, id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode < PIR_SETTING_ID_RANGE || requestCode > PIR_SETTING_ID_AI_ZONE) {
            return;
        }
        if (requestCode == PIR_SETTING_ID_AI_ZONE) {
            // The zone screen used its own connection and returns nothing, so the PIR info is read
            // again to show the zone it saved. Without a live handle onResume reconnects and reads.
            if (mIsConnected && mHandle >= 0) {
                requestPirInfo();
            }
            return;
        }
        if (resultCode == RESULT_OK && data != null) {
            int handle = data.getIntExtra("HANDLE", -1);
            // A screen that opened a connection of its own hands that one back; the one this hub
            // held is then closed.
            if (mHandle >= 0 && handle != mHandle) {
                Log.d("LinkBell", "PIRSetting replace handle " + mHandle + " with " + handle);
                new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), TERMINATE_TYPE_FAIL);
            }
            mHandle = handle;
            mIsConnected = handle >= 0;
            if (data.getSerializableExtra("PIR_PARAM") != null) {
                mPIRInfoParam = (ECPIRInfoParam) data.getSerializableExtra("PIR_PARAM");
            }
        } else {
            // A screen that closes without a result has logged its connection out in onStop,
            // and that is the handle it was given. onResume connects again and re-reads.
            Log.d("LinkBell", "PIRSetting no result from " + requestCode + ", handle dropped");
            mHandle = -1;
            mIsConnected = false;
        }
        showUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset so that a later stop, other than opening a PIR screen, logs out again.
        mIsOpeningChild = false;
        if (mHandle < 0) {
            connect();
        }
    }

    /**
     * Starts a connection unless one is held or running. The password is column 5 of the device
     * row; a failed lookup leaves it null and the connection is still attempted.
     */
    private void connect() {
        if (mUid == null || mHandle >= 0) {
            return;
        }
        mPassword = readPassword(mUid);
        if (isStationType()) {
            if (!mStationPeerConnector.isConnecting()) {
                mHandle = mStationPeerConnector.start(mUid, mPassword, mDevMac);
            }
        } else {
            if (!mECPeerConnector.isConnecting()) {
                mHandle = mECPeerConnector.start(mUid, mPassword);
            }
        }
    }

    private void requestPirInfo() {
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.toShow();
        EasyCamGetPIRInfoCommand command = new EasyCamGetPIRInfoCommand(mHandle, mPIRInfoParam);
        if (ECCommander.getInstance().send(command) < 0) {
            //命令发送错误，提示获取数据错误.
            mLoadingDialog.toDismiss();
            showGetParamFailDialog();
        }
    }

    /**
     * Result of a connection attempt of either connector. A result for a handle that is no longer
     * ours is ignored, and a session it opened is closed.
     */
    private void handleConnectResult(int handle, String uid, int errorCode) {
        if (isFinishing()) {
            return;
        }
        if (mHandle != handle) {
            Log.d("LinkBell", "Ignore old connect result, handle:" + handle);
            if (errorCode == 0) {
                new ECTerminateTask(handle).executeOnExecutor(Executors.newCachedThreadPool(), TERMINATE_TYPE_FAIL);
            }
            return;
        }
        mLoadingDialog.toDismiss();
        if (errorCode == 0) {
            mIsConnected = true;
            requestPirInfo();
        } else {
            onConnectFail(errorCode, uid);
        }
    }

    private void handleConnectCancelled(String uid, boolean timeout) {
        if (!isFinishing()) {
            mLoadingDialog.toDismiss();
        }
        if (!timeout) {
            finish();
        } else {
            onConnectFail(-1, uid);
        }
    }

    private void showConnectingDialog() {
        // While connecting, the loading dialog can be cancelled, and cancelling it closes the
        // screen.
        mLoadingDialog.setCancelable(true);
        mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        mLoadingDialog.toShow();
    }

    private void onConnectFail(int errorCode, String uid) {
        String reason = "";
        // Code -3 leaves the reason empty, so the dialog shows only the numeric code.
        switch (errorCode) {
            case -6:
                reason = getString(R.string.Timeout);
                break;
            case -5:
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
        Log.d("LinkBell", "Connect fail:" + reason + ", uid:" + uid);

        // TERMINATE_TYPE_FAIL keeps the screen open, so the dialog can retry on a new handle.
        terminateConnection(TERMINATE_TYPE_FAIL);
        if (!isFinishing()) {
            if (mConnectFailDialog != null && mConnectFailDialog.isShowing()) {
                mConnectFailDialog.dismiss();
            }
            mConnectFailDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")" + "\n" + reason)
                    .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Each retry stores the new attempt's handle, so its result passes
                            // the stale-handle check.
                            if (isStationType()) {
                                if (!mStationPeerConnector.isConnecting()) {
                                    mHandle = mStationPeerConnector.retry();
                                }
                            } else {
                                if (!mECPeerConnector.isConnecting()) {
                                    mHandle = mECPeerConnector.retry();
                                }
                            }
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .create();
            mConnectFailDialog.setCancelable(false);
            mConnectFailDialog.show();
        }
    }

    /**
     * Non-cancellable; OK closes the screen.
     */
    private void showGetParamFailDialog() {
        if (isFinishing()) {
            return;
        }
        if (mCustomAlertDialog != null && mCustomAlertDialog.isShowing()) {
            return;
        }
        mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                .setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.doorbell_setting_get_param_fail))
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        finish();
                    }
                })
                .create();
        mCustomAlertDialog.setCancelable(false);
        mCustomAlertDialog.show();
    }

    private class EasyCamPeerConnector extends ECPeerConnector {
        private final static int CONNECT_TIMEOUT = 30000;
        private String mUid;

        private String mPassword;

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            mUid = uid;
            mPassword = password;
            return super.start(7, uid, password, BroastAddr.getAddr(getApplicationContext()), CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            return start(mUid, mPassword);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            showConnectingDialog();
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            handleConnectResult(handle, uid, errorCode);
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            handleConnectCancelled(uid, timeout);
        }
    }

    private class StationPeerConnector extends ESPeerConnector {
        private final static int CONNECT_TIMEOUT = 30000;
        String mUid;

        String mPassword;

        String mMac;

        public int start(String uid, String password, String mac) {
            Log.d("LinkBell", "Start station connect to peer:" + uid + "---" + mac);
            mUid = uid;
            mPassword = password;
            mMac = mac;
            return super.start(7, uid, mac, password, CONNECT_TIMEOUT, 0, 0);
        }

        public int retry() {
            return start(mUid, mPassword, mMac);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            showConnectingDialog();
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            Log.d("LinkBell", "station connect result:" + errorCode);
            handleConnectResult(handle, uid, errorCode);
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            handleConnectCancelled(uid, timeout);
        }
    }

    private class EasyCamGetPIRInfoCommand extends ECGetPIRInfoCommand {

        EasyCamGetPIRInfoCommand(final int handle, final ECPIRInfoParam params) {
            super(handle, params);
        }

        @Override
        protected void onCommandSuccess(ECGetPIRInfoCommand command, ECPIRInfoParam params) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                mPIRInfoParam = params;
                mIsPirInfoLoaded = true;
                showUi();
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "PIRSetting get PIR info fail, errorCode:" + errorCode);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showGetParamFailDialog();
            }
        }
    }

    /**
     * Logout runs on a background task with the handle captured here, and mHandle is reset to -1
     * at once, so a later onResume or retry starts a fresh connection.
     */
    private synchronized void terminateConnection(int type) {
        if (mHandle >= 0) {
            new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), type);
        }
        mHandle = -1;
        mIsConnected = false;
    }

    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mLocalHandle = -1;
        private int mType = 0;

        private ECTerminateTask(int handle) {
            mLocalHandle = handle;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            mType = params[0];
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            int ret;
            if (isStationType()) {
                ret = EasyCamApi.getInstance().logoutStation(mLocalHandle);
            } else {
                ret = EasyCamApi.getInstance().logOut(mLocalHandle);
            }
            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Only TERMINATE_TYPE_FINISH closes the activity after logout.
            if (mType == TERMINATE_TYPE_FINISH) {
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Opening a PIR screen hands the connection over; any other stop (leaving, background)
        // logs out, and onResume connects again.
        if (!mIsOpeningChild) {
            terminateConnection(TERMINATE_TYPE_FAIL);
        }
        if (mConnectFailDialog != null && mConnectFailDialog.isShowing()) {
            mConnectFailDialog.dismiss();
        }
        if (mCustomAlertDialog != null && mCustomAlertDialog.isShowing()) {
            mCustomAlertDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDBHelper != null) {
            mDBHelper.close();
        }
    }
}
