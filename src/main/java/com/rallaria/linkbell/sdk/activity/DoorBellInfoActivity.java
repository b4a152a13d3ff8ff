/*
 * Shows a device information screen with rows for the name, the firmware version and, for device
 * types 768 to 773, a serial number; the rows are read from the local device database and then
 * filled from the device over a peer connection. onCreate builds the rows and picks one of two
 * connector subclasses by device type. onResume starts the connection when no handle is held, and
 * the connector's result callback sends a device-info command whose success callback writes the
 * model name and firmware version into the views. Tapping a row opens name editing, runs an HTTP
 * firmware check that can send an upgrade command, or shows a serial QR code. The shared mHandle
 * ties these steps together: terminateConnection logs it out on a background thread and resets it
 * to -1, which happens on stop (unless a forward flag is set), on destroy and on connection
 * failure.
 */
package com.rallaria.linkbell.sdk.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDevInfoGetCommand;
import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ECFWUpgradeCommand;
import com.rallaria.easycamsdk.ECFWUpgradeParam;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ESDevInfoGetCommand;
import com.rallaria.easycamsdk.ESDevListParam;
import com.rallaria.easycamsdk.ESFWUpgradeCommand;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.SettingListAdapter;
import com.rallaria.linkbell.sdk.model.SettingItemInfo;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.ImmersionBarUtil;
import com.rallaria.linkbell.sdk.util.QRCodeCreater;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class DoorBellInfoActivity extends SwipeBackBaseActivity {

    private ListView mDoorBellInfoListView;
    /**
     * Row order is fixed and onItemClick relies on it: index 0 is the name, index 1 the firmware
     * version, and index 2 the serial number, which only exists for types 768 to 773.
     */
    private List<SettingItemInfo> mSettingList = new ArrayList<>();
    private TextView mDeviceNumber;
    private DevListDatabaseHelper mDBHelper;
    private SettingListAdapter mSettingListAdapter;
    private String mUid;
    private int mDevType;
    private String mPassword;
    private LoadingDialog mLoadingDialog;
    private CustomAlertDialog mGetParamFailDialogDialog;
    private AlertDialog mErrorDialog;
    /**
     * Only one of the two connectors is created in onCreate: this one for types 768 to 773 and 14,
     * mECPeerConnector for every other type.
     */
    private StationPeerConnector mStationPeerConnector;
    /**
     * Filled by parsing the JSON in database column 13; an entry whose MAC equals mDevMac supplies
     * the name and serial shown here.
     */
    private List<ESDevListParam.ESDevListInfo> mStationList = new ArrayList<>();
    private EasyCamPeerConnector mECPeerConnector;
    /**
     * A single instance shared by every device-info command this screen sends; the firmware check
     * later reads product name, model name and version code from it.
     */
    private ECDevInfoParam mECDevInfoParam;

    private String mFWVer;

    /**
     * -1 means no live connection. Connector callbacks compare their handle with this value and
     * ignore results from earlier attempts.
     */
    private int mHandle = -1;
    private String mDevMac = "";
    private String mDevName = "";
    /**
     * Set as a side effect of getDevName, which runs before the serial row is built, so that row
     * gets the parsed value.
     */
    private String mDevSn = "";
    private Bitmap mQRCodeBmp;
    private Toolbar mToolbar;
    private TextView mToolTitle;
    /**
     * Intent extra; a value of 1 turns on the tip marker of the version row.
     */
    private int mNewFWCheckStatus;
    /**
     * Set just before opening the name setting screen so that onStop keeps the connection open;
     * onResume clears both flags again.
     */
    private boolean mIsFowardToDevNameSetting = false;
    private boolean mIsForwardToManualUpgrade = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_door_bell_info);
        ImmersionBarUtil.setTopBar(this, R.id.doorbell_bell_info_top_view);
        mToolbar = findViewById(R.id.toolbar);
        mToolTitle = findViewById(R.id.toolbar_title);
        mDoorBellInfoListView = findViewById(R.id.lv_doorbell_info);
        mDeviceNumber = findViewById(R.id.tx_device_number);
        // Released and set to null in onDestroy.
        mDBHelper = new DevListDatabaseHelper(DoorBellInfoActivity.this);
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mDevName = getIntent().getStringExtra("DEV_NAME");
        mDevMac =  getIntent().getStringExtra("DEV_MAC");

        mToolbar.setTitle("");
        mToolTitle.setText(getString(R.string.doorbell_setting_dev_info));
        setSupportActionBar(mToolbar);
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        mLoadingDialog = new LoadingDialog.Builder(DoorBellInfoActivity.this)
                .setCancelable(false).create();

        // mUid and mNewFWCheckStatus must be read before getSettingList, because it queries the
        // database by mUid and uses the status for the version row.
        mUid = getIntent().getStringExtra("UID");
        mNewFWCheckStatus = getIntent().getIntExtra("NEW_FW", 0);
        getSettingList();
        // The adapter holds the same list object, so later callbacks change row values in place
        // and then call notifyDataSetChanged.
        mSettingListAdapter = new SettingListAdapter(this, mSettingList, false);
        mDoorBellInfoListView.setAdapter(mSettingListAdapter);
        mDoorBellInfoListView.setOnItemClickListener(mOnItemClickListener);

        // This type test appears throughout the class; a device type of 14 gets the station
        // connector but is handled differently for the MAC, the info command and the upgrade
        // command.
        if ((mDevType >= 768 && mDevType <= 773) || mDevType == 14) {
            mStationPeerConnector = new StationPeerConnector();
        } else {
            mECPeerConnector = new EasyCamPeerConnector();
        }
        mECDevInfoParam = new ECDevInfoParam();
        // Must run in onCreate, because onResume calls mErrorDialog.isShowing() without a null
        // check.
        initErrorConnectDialog();
    }

    /**
     * Builds the initial rows. Only the name gets a value here; the version value arrives later
     * from a device-info callback.
     */
    private void getSettingList() {
        SettingItemInfo settingInfo = new SettingItemInfo();
        // Device type 0 gets the camera wording for the name label; every other type gets the
        // generic label.
        if (mDevType == 0) {
            settingInfo.settingName = getString(R.string.doorbell_setting_dev_info_name_cam);
        } else {
            settingInfo.settingName = getString(R.string.doorbell_setting_dev_info_name);
        }
        // Besides returning the name, this call fills mDevName and mDevSn for types 768 to 773,
        // and the serial row below depends on that.
        settingInfo.value = getDevName(mUid);
        settingInfo.type = 0;
        settingInfo.showTip = false;
        mSettingList.add(settingInfo);

            SettingItemInfo versionItemInfo = new SettingItemInfo();
            versionItemInfo.settingName = getString(R.string.doorbell_setting_dev_info_version);
            versionItemInfo.type = 0;
            versionItemInfo.showTip = mNewFWCheckStatus == 1 ? true : false;
            mSettingList.add(versionItemInfo);

        // Without this row, position 2 does not exist and the serial dialog cannot be opened.
        if (mDevType >= 768 && mDevType <= 773) {
            SettingItemInfo snItemInfo = new SettingItemInfo();
            snItemInfo.value = mDevSn;
            snItemInfo.settingName = getString(R.string.serial_no);
            snItemInfo.type = 0;
            snItemInfo.showTip = false;
            mSettingList.add(snItemInfo);
        }
    }

    /**
     * Queries the row by mUid; the argument is only checked for null. Types 768 to 773 take the
     * name from the paired list in column 13, and every other type uses column 2. Any exception,
     * such as an empty cursor, is caught and the method returns null.
     */
    private String getDevName(String devUID) {
        String devName = null;
        if (devUID != null) {
            Cursor cursor = null;
            try {
                cursor = mDBHelper.query(mUid);
                cursor.moveToFirst();
                if (mDevType >= 768 && mDevType <= 773) {
                    Gson gson = new Gson();
                    // Column 13 holds a JSON array of paired entries, which Gson turns into
                    // ESDevListInfo objects below.
                    String pairedDevList = cursor.getString(13);
                    Log.e("TAN", "PairedDevList " + pairedDevList);
                    Type type = new TypeToken<ArrayList<ESDevListParam.ESDevListInfo>>(){}.getType();
                    try {
                        // If parsing throws, mStationList keeps its previous value and the
                        // exception is only logged.
                        mStationList = gson.fromJson(pairedDevList, type);
                    } catch (Exception e) {
                        Log.d("LinkBell", "onCreate DoorBellInfoActivity: Gson" + e.getMessage());
                    }
                    if (mStationList.size() != 0) {
                        // Every entry is checked, so if several entries share the MAC, the last
                        // one sets the name and serial.
                        for (ESDevListParam.ESDevListInfo e : mStationList) {
                            if (e.mDevMac.equals(mDevMac)) {
                                devName = e.mDevName;
                                mDevName = devName;
                                mDevSn = e.mDevSn;
                            }
                        }
                    }
                } else {
                    devName = cursor.getString(2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The cursor is closed whether or not the query or the reads threw.
            if (null != cursor) {
                cursor.close();
            }
            Log.e("TAN", "devName " + devName);
        }
        return devName;
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions match the row order from getSettingList: 0 edits the name, 1 checks
            // firmware, and 2 shows the serial.
            if (position == 0) {
                // Keeps onStop from logging out, so the handle passed below stays valid while the
                // name setting screen is in front.
                mIsFowardToDevNameSetting = true;
                Intent intent = new Intent(DoorBellInfoActivity.this, DevNameSettingActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("DEV_TYPE", mDevType);
                intent.putExtra("DEV_MAC", mDevMac);
                intent.putExtra("DEV_NAME", mDevName);
                intent.putExtra("Handle", mHandle);
                startActivity(intent);
            } else if(position == 1) {
                // Each tap starts a new task on a new cached thread pool; the task's progress
                // dialog is not cancelable, which blocks the screen until the check ends.
                new ECCheckFWUpgradeInfoTask().executeOnExecutor(Executors.newCachedThreadPool());
            } else if(position == 2) {
                showDeviceSnDialog();
            }
        }
    };

    /**
     * Shows the serial as text and as a QR code in a custom dialog with its own close button.
     */
    private void showDeviceSnDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams")
        View layout = inflater.inflate(R.layout.station_sn_qr_code_layout, null);
        ImageView snQRCodeImageView = layout.findViewById(R.id.iv_station_sn);
        TextView tvStationSn = layout.findViewById(R.id.tv_station_sn_title);
        Button btnAlertDialogClose = layout.findViewById(R.id.btn_alert_dialog_close);

        tvStationSn.setText(mDevSn);
        // A 512-pixel image built from the serial is passed into the 1080-pixel QR code with a
        // logo, then recycled. If either step returns null, no image is set, but the dialog still
        // opens.
        Bitmap qrCodeBmp = QRCodeCreater.createBmpFromUid(mDevSn, 512);
        if (null != qrCodeBmp) {
            mQRCodeBmp = QRCodeCreater.createQRCodeWithLogo(mDevSn, 1080, qrCodeBmp);
            if (null != mQRCodeBmp) {
                snQRCodeImageView.setImageBitmap(mQRCodeBmp);
            }
            qrCodeBmp.recycle();
        }

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this,
                R.style.CustomAlertDialogStyle);
        builder.setView(layout);
        final androidx.appcompat.app.AlertDialog dialog = builder.show();
        // The listener is attached after show(); the inflated button belongs to the layout the
        // dialog is already displaying.
        btnAlertDialogClose.setOnClickListener(v -> {
            if(v == btnAlertDialogClose) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Reads the stream in 1024-byte chunks until read returns -1, closes both streams and decodes
     * the bytes with the platform default charset. Any exception returns null; in the firmware
     * check, JSONObject then throws and the failure case is reported.
     */
    public String streamToString(InputStream is) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length = 0;
            while ((length = is.read(buffer)) != -1) {
                baos.write(buffer, 0, length);
            }
            baos.close();
            is.close();
            byte[] byteArray = baos.toByteArray();
            return new String(byteArray);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs on first start and after returning from other screens. It reloads the name, which may
     * have been edited, and the password from the database, closes any open failure dialogs, and
     * starts a connection when none is active.
     */
    @Override
    protected void onResume() {
        super.onResume();

        String devName = null;
        if (mUid != null) {
            Cursor cursor = null;
            try {
                cursor = mDBHelper.query(mUid);
                cursor.moveToFirst();
                // The password comes from column 5 and must be loaded before the start calls
                // below, which pass it to the peer.
                mPassword = cursor.getString(5);
                if (mDevType >= 768 && mDevType <= 773) {
                    Gson gson = new Gson();
                    String pairedDevList = cursor.getString(13);
                    Log.e("TAN", "PairedDevList " + pairedDevList);
                    Type type = new TypeToken<ArrayList<ESDevListParam.ESDevListInfo>>(){}.getType();
                    try {
                        mStationList = gson.fromJson(pairedDevList, type);
                    } catch (Exception e) {
                        Log.d("LinkBell", "onCreate DoorBellInfoActivity: Gson" + e.getMessage());
                    }
                    // This loop repeats the one in getDevName but leaves mDevSn untouched, so only
                    // the name can change on resume.
                    if (mStationList.size() != 0) {
                        for (ESDevListParam.ESDevListInfo e : mStationList) {
                            if (e.mDevMac.equals(mDevMac)) {
                                devName = e.mDevName;
                                mDevName = e.mDevName;
                            }
                        }
                    }
                } else {
                    devName = cursor.getString(2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (null != cursor) {
                cursor.close();
            }
        }
        // The name row is only updated when a name was found; a failed lookup keeps the current
        // text.
        if (null != devName) {
            mSettingList.get(0).value = devName;
            mSettingListAdapter.notifyDataSetChanged();
        }

        if (mGetParamFailDialogDialog != null && mGetParamFailDialogDialog.isShowing()) {
            mGetParamFailDialogDialog.dismiss();
        }
        if (mErrorDialog.isShowing()) {
            mErrorDialog.dismiss();
        }
        Log.e("TAN", "mHandle " + mHandle);
        // A start only happens when the connector is idle and no handle is held. After returning
        // from the name screen, the handle is still set, so no reconnect occurs.
        if ((mDevType >= 768 && mDevType <= 773) || mDevType == 14) {
            if (!mStationPeerConnector.isConnecting() && mHandle < 0) {
                // Type 14 connects with an empty MAC, which also overwrites the MAC later passed
                // to other screens.
                if (mDevType == 14) {
                    mDevMac = "";
                }
                mHandle = mStationPeerConnector.start(mUid, mPassword, mDevMac);
            }
        } else {
            if (!mECPeerConnector.isConnecting() && mHandle < 0) {
                mHandle = mECPeerConnector.start(mUid, mPassword);
            }
        }

        // Cleared here so that leaving for any other reason afterwards terminates the connection
        // in onStop.
        mIsFowardToDevNameSetting = false;
        mIsForwardToManualUpgrade = false;
    }

    @Override
    protected void onStop() {
        // Going to the background ends the connection with the FAIL type, which leaves the
        // activity open; onResume then reconnects because mHandle is back to -1.
        if (!mIsFowardToDevNameSetting && !mIsForwardToManualUpgrade) {
            terminateConnection(true, TERMINATE_TYPE_FAIL);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The FINISH type makes the logout task call finish() once the logout returns.
        terminateConnection(true, TERMINATE_TYPE_FINISH);
        if (null != mDBHelper) {
            mDBHelper.close();
            mDBHelper = null;
        }
    }

    @Override
    protected boolean isShowWhiteBar() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes the screen; the item is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new non-cancelable dialog on each call and stores it, so onResume can dismiss the
     * latest one. Its OK button closes the whole screen.
     */
    private void initGetParamFailDialog() {
        if (!isFinishing()) {
            mGetParamFailDialogDialog = new CustomAlertDialog.Builder(DoorBellInfoActivity.this)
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

            mGetParamFailDialogDialog.setCancelable(false);
            mGetParamFailDialogDialog.setCanceledOnTouchOutside(false);
            mGetParamFailDialogDialog.show();
        }
    }

    /**
     * Same as initGetParamFailDialog but with the timeout text; the info command callbacks use it
     * for error code 10.
     */
    private void showGetParamConnectTimeOut() {
        if (!isFinishing()) {
            mGetParamFailDialogDialog = new CustomAlertDialog.Builder(DoorBellInfoActivity.this)
            .setTitle(R.string.Unfortunately)
            .setMessage(getString(R.string.Timeout))
            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            })
            .create();

            mGetParamFailDialogDialog.setCancelable(false);
            mGetParamFailDialogDialog.setCanceledOnTouchOutside(false);
            mGetParamFailDialogDialog.show();
        }
    }

    /**
     * Maps the connector error code to a reason string, ends the current connection and shows the
     * shared retry dialog. For example, -6 gives the Connect_Fail text, then " (-6)", a newline
     * and the Timeout text. Code -3 leaves the reason empty, and unlisted codes get the unknown
     * reason.
     */
    private void onConnectFail(int errorCode, String uid) {
        String errorReason = "";
        switch (errorCode) {
            case -1:
                errorReason = getString(R.string.Camera_Offline);
                break;

            case -2:
                errorReason = getString(R.string.Unauthorized);
                break;
            case -3:
                break;
            case -4:
                errorReason = getString(R.string.Unknown_Reason);
                break;
            case -5:
                errorReason = getString(R.string.Unknown_Reason);
                break;
            case -6:
                errorReason = getString(R.string.Timeout);
                break;
            default:
                errorReason = getString(R.string.Unknown_Reason);
                break;
        }

        Log.d("LinkBell", "Connect fail:" + errorReason);

        // Resets mHandle to -1 before the dialog appears, so the Retry button's new handle is the
        // only one accepted.
        terminateConnection(true, TERMINATE_TYPE_FAIL);

        // If the dialog is already visible, it is left as it is instead of being shown a second
        // time.
        if (!isFinishing() && !mErrorDialog.isShowing()) {
            mErrorDialog.setTitle(R.string.Unfortunately);
            mErrorDialog.setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")" + "\n" + errorReason);
            mErrorDialog.show();
        }
    }

    /**
     * Created once and reused by every onConnectFail call. Retry stores the handle returned by the
     * active connector; Cancel closes the screen.
     */
    private void initErrorConnectDialog() {
        mErrorDialog = new AlertDialog.Builder(DoorBellInfoActivity.this, R.style.CustomAlertDialogStyle)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if ((mDevType >= 768 && mDevType <= 773) || mDevType == 14) {
                            mHandle = mStationPeerConnector.retry();
                        } else {
                            mHandle = mECPeerConnector.retry();
                        }
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DoorBellInfoActivity.this.finish();
                    }
                })
                .create();
    }

    /**
     * Connector for the non-station types. It remembers the credentials so retry can repeat the
     * same start with a 30-second timeout.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {
        static final int CONNECT_TIMEOUT = 30 * 1000;
        private String mUid;
        private String mPassword;

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);

            mUid = uid;
            mPassword = password;

            int encryptMode = 7;

            // Unlike the station connector, this start also passes the address returned by
            // BroastAddr for the application context.
            return super.start(encryptMode, uid, password, BroastAddr.getAddr(getApplicationContext()), CONNECT_TIMEOUT, 0,
                    0);
        }

        public int retry() {
            return start(mUid, mPassword);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            if (!isFinishing()) {
                mLoadingDialog.setCancelable(true);
                mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        DoorBellInfoActivity.this.finish();
                    }
                });

                mLoadingDialog.toShow();
            }
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            if (!isFinishing()) {
                // The result belongs to an earlier attempt when its handle differs from the stored
                // one, for example after a retry, so it is dropped.
                if (mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }

                if (0 == errorCode) {
                    mHandle = handle;

                    // On success, the device-info command is sent on the new handle, filling the
                    // shared mECDevInfoParam. A negative send result hides the loading dialog and
                    // shows the failure dialog.
                    ECDevInfoGetCommand Command = new EasyCamDevInfoGetCommand(mHandle, mECDevInfoParam);
                    int ret = ECCommander.getInstance().send(Command);
                    if (ret < 0) {
                        // 获取指令发送失败
                        mLoadingDialog.toDismiss();
                        initGetParamFailDialog();
                    }
                } else {
                    // 连接失败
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
                DoorBellInfoActivity.this.finish();
            } else {
                onConnectFail(-1, uid);
            }
        }

    }

    /**
     * Device-info command whose callbacks update the screen. On success, it shows the firmware
     * version and a display name for the model that depends on the configured OEM vendor.
     */
    private class EasyCamDevInfoGetCommand extends ECDevInfoGetCommand {

        EasyCamDevInfoGetCommand(int handle, ECDevInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoGetCommand command, ECDevInfoParam param) {
            Log.d("LinkBell", "ECDevInfoGetCommand onCommandSuccess");

            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                // Stored for the version row below; the firmware check reads its values from the
                // shared param object, not from this field.
                mFWVer = param.getFWVerName();
                String deviceNumber;

                // Map the model name to the vendor's product name
                if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_KODAK)) {
                    // For the first vendor, only the A6Pro model string is replaced by a product
                    // constant. The second vendor maps four A6 model strings and two M6 model
                    // strings to two constants. The third maps the four A6 strings to one
                    // constant. Any other model or vendor shows the raw model name.
                    deviceNumber = param.getModelName().equals("A6Pro") ?
                            LinkBellSdkConfig.PRODUCT_NAME_KODAK_W101 : param.getModelName();
                } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_THINK_PROTECTION)) {
                    if (param.getModelName().equals("A6Pro")
                            || param.getModelName().equals("A6")
                            || param.getModelName().equals("A6S")
                            || param.getModelName().equals("A6P")) {
                        deviceNumber = LinkBellSdkConfig.PRODUCT_NAME_THINK_PROTECTION_C1;
                    } else if (param.getModelName().equals("M6Pro") ||
                            param.getModelName().equals("M6")) {
                        deviceNumber = LinkBellSdkConfig.PRODUCT_NAME_THINK_PROTECTION_D1;
                    } else {
                        deviceNumber = param.getModelName();
                    }
                } else {
                    if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_IPLINK)) {
                        if (param.getModelName().equals("A6Pro") ||
                                param.getModelName().equals("A6") ||
                                param.getModelName().equals("A6S") ||
                                param.getModelName().equals("A6P") ) {
                            deviceNumber = LinkBellSdkConfig.PRODUCT_NAME_IPLINK_123985;
                        } else {
                            deviceNumber = param.getModelName();
                        }
                    } else {
                        deviceNumber = param.getModelName();
                    }
                }
                mDeviceNumber.setText(deviceNumber);
                // Row 1 shows the version with a "V" prefix; for example, a version name of 1.2.3
                // appears as V1.2.3.
                mSettingList.get(1).value = "V" + mFWVer;
                mSettingListAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCommandFail(int error) {

            Log.e("LinkBell", "ECDevInfoGetCommand onCommandFail, errorCode:" + error);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                // Error 10 gets the timeout dialog and every other code the generic failure
                // dialog; both close the screen on OK.
                if (error == 10) {
                    showGetParamConnectTimeOut();
                } else {
                    initGetParamFailDialog();
                }
            }
        }

    }

    /**
     * Connector used for types 768 to 773 and 14. It passes the MAC between the uid and the
     * password, and it does not pass a broadcast address.
     */
    private class StationPeerConnector extends ESPeerConnector {
        static final int CONNECT_TIMEOUT = 30 * 1000;
        String mUid;
        String mPassword;
        String mMac;

        public int start(String uid, String password, String mac) {
            Log.d("LinkBell", "Start station connect to peer:" + uid + "---" + mac);

            mUid = uid;
            mPassword = password;
            mMac = mac;

            int encryptMode = 7;

            return super.start(encryptMode, uid, mac, password, CONNECT_TIMEOUT, 0,
                    0);
        }

        /**
         * Returns -1 without starting when an attempt is still running. The Retry button stores
         * that -1 in mHandle, so results from the running attempt no longer match.
         */
        public int retry() {
            if (!mStationPeerConnector.isConnecting()) {
                return start(mUid, mPassword, mMac);
            }

            return -1;
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            // Unlike the other connector, an ignored stale result also hides the loading dialog
            // here.
            if (!isFinishing()) {
                if (mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    mLoadingDialog.toDismiss();
                    return;
                }
                Log.d("LinkBell", "station connect success" + errorCode);

                if (0 == errorCode) {
                    mHandle = handle;
                    int ret;
                    // Type 14 asks for its own info with the station command. Types 768 to 773
                    // send the camera info command over this station connection, so they get the
                    // vendor name mapping.
                    if (mDevType == 14) {
                        ESDevInfoGetCommand Command = new StationDevInfoGetCommand(mHandle, mECDevInfoParam);
                        ret = ECCommander.getInstance().send(Command);
                    } else {
                        ECDevInfoGetCommand Command = new EasyCamDevInfoGetCommand(mHandle, mECDevInfoParam);
                        ret = ECCommander.getInstance().send(Command);
                    }
                    if (ret < 0) {
                        // 获取指令发送失败
                        mLoadingDialog.toDismiss();
                        initGetParamFailDialog();
                    }
                } else {
                    Log.d("LinkBell", "station errorCode:" + errorCode);
                    // 连接失败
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
                DoorBellInfoActivity.this.finish();
            } else {
                onConnectFail(-1, uid);
            }
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            mLoadingDialog.setCancelable(true);
            mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    DoorBellInfoActivity.this.finish();
                }
            });

            mLoadingDialog.toShow();
        }

    }

    /**
     * Info command for type 14. The superclass callbacks run first, then the screen shows the
     * firmware version and the raw model name, with no vendor mapping.
     */
    private class StationDevInfoGetCommand extends ESDevInfoGetCommand {

        public StationDevInfoGetCommand(int handle, ECDevInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ESDevInfoGetCommand command, ECDevInfoParam param) {
            super.onCommandSuccess(command, param);

            if (!isFinishing()) {
                Log.e("TAN", "获取基站自身信息成功");
                mLoadingDialog.toDismiss();
                mFWVer = param.getFWVerName();
                mDeviceNumber.setText(param.getModelName());
                mSettingList.get(1).value = "V" + mFWVer;
                mSettingListAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCommandFail(int error) {
            super.onCommandFail(error);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                if (error == 10) {
                    showGetParamConnectTimeOut();
                } else {
                    initGetParamFailDialog();
                }
            }
        }
    }

    /**
     * Logs out on a background thread. The handle is captured at construction because
     * terminateConnection resets mHandle to -1 right after starting the task.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mLocalHandle = -1;

        /**
         * Replaced in doInBackground by the type passed to execute, which decides in onPostExecute
         * whether the activity finishes.
         */
        private int mType = TERMINATE_TYPE_FINISH;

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
            String ret;
            // Station types use the station logout, and all other types use the plain logout; the
            // return value is only logged.
            if ((mDevType >= 768 && mDevType <= 773) || mDevType == 14) {
                ret = String.valueOf(EasyCamApi.getInstance().logoutStation(mLocalHandle));
            } else {
                ret = String.valueOf(EasyCamApi.getInstance().logOut(mLocalHandle));
            }

            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mType == TERMINATE_TYPE_FINISH) {
                DoorBellInfoActivity.this.finish();
            }
        }

    }

    /**
     * FINISH closes the activity once the logout completes; FAIL only ends the connection.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;

    private static final int TERMINATE_TYPE_FAIL = 2;


    /**
     * Hands the current handle to a logout task on a new cached thread pool and marks the screen
     * as disconnected at once, so later callbacks carrying the old handle are ignored.
     */
    private synchronized void terminateConnection(boolean checkRemote, int fromType) {
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), fromType);
        mHandle = -1;
    }

    /**
     * Queries the firmware server with values from the shared device-info param. The background
     * thread reports exactly one outcome code through publishProgress, and the UI thread shows the
     * matching dialog; accepting an upgrade sends the upgrade command over the current handle.
     */
    private class ECCheckFWUpgradeInfoTask extends AsyncTask<Void, Object, Void> {
        private ProgressDialog mProgressDialog;

        private static final int CASE_CHECK_FW_INFO_FAIL = 1;
        private static final int CASE_NO_NEED_UPGRADE = 2;

        private static final int CASE_NEED_UPGRADE = 4;

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(DoorBellInfoActivity.this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setMessage(getString(R.string.doorbell_setting_dev_info_checking_latest_fw));
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... param) {
            HttpURLConnection conn = null;
            try {
                // The query adds the product name, model name, firmware version code, uid and a
                // language flag, all taken from mECDevInfoParam and this screen.
                String url = "http://firmware.vendor.example:8080/fw/check.php?";

                url += "product_name=";
                url += mECDevInfoParam.getProductName();

                url += "&model_name=";
                url += mECDevInfoParam.getModelName();

                url += "&version_code=";
                url += mECDevInfoParam.getFWVerCode();

                url += "&uid=";
                url += mUid;

                url += "&lg=";
                String language = getResources()
                        .getConfiguration()
                        .locale
                        .getLanguage();
                // A locale language ending in "zh" sends lg=cn, and every other language sends
                // lg=en.
                if (language.endsWith("zh"))
                    url += "cn";
                else
                    url += "en";

                URL updateURL = new URL(url);
                conn = (HttpURLConnection) updateURL.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10 * 1000);
                // Only HTTP 200 is parsed; any other status reports the failure case.
                if (conn.getResponseCode() == 200) {
                    InputStream is = conn.getInputStream();
                    String res = streamToString(is);
                    JSONObject obj = new JSONObject(res);
                    int hasNewVersion = obj.getInt("has_new_version");
                    if (hasNewVersion == 1) {
                        int versionCode = obj.getInt("version_code");
                        String versionName = obj.getString("version_name");
                        String downloadUrl = obj.getString("download_url");
                        String releaseNote = obj.getString("release_note");

                        // The varargs order matters: index 0 is the code, 1 the version name, 2
                        // the download URL, 3 the release note and 4 the version code, and
                        // onProgressUpdate reads them by these positions.
                        publishProgress(CASE_NEED_UPGRADE, versionName, downloadUrl, releaseNote, versionCode);
                    } else {
                        publishProgress(CASE_NO_NEED_UPGRADE);
                    }
                } else {
                    publishProgress(CASE_CHECK_FW_INFO_FAIL);
                }
            } catch (Exception e) {
                final int code = CASE_CHECK_FW_INFO_FAIL;
                publishProgress(code);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... msgs) {
            // Every path in doInBackground publishes once, so this method runs once per task and
            // the progress dialog is dismissed at its end.
            final int code = (Integer) msgs[0];

            switch (code) {
                case CASE_CHECK_FW_INFO_FAIL: {
                    showErrorDialog(getString(R.string.doorbell_setting_dev_info_get_ota_info_fail));
                    break;
                }

                case CASE_NO_NEED_UPGRADE: {
                    if (DoorBellInfoActivity.this.isFinishing() == false) {
                        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(DoorBellInfoActivity.this);
                        builder.setTitle(R.string.doorbell_setting_dev_info_upgrade_info_title);
                        builder.setMessage(
                                R.string.doorbell_setting_dev_info_no_need_upgrade_msg);
                        builder.setPositiveButton(R.string.btn_ok, (dialogInterface, i) -> dialogInterface.dismiss());
                        builder.create().show();
                    }

                    break;
                }

                case CASE_NEED_UPGRADE: {
                    if (DoorBellInfoActivity.this.isFinishing() == false) {
                        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(DoorBellInfoActivity.this);

                        // The message is built as msg1, "V" and the version name, a blank line,
                        // the release note, another blank line, then msg2.
                        String message = "";
                        message += getString(R.string.doorbell_setting_dev_info_need_upgrade_msg1);
                        message += "V";
                        message += msgs[1];
                        message += "\n\n";
                        message += msgs[3];
                        message += "\n\n";
                        message += getString(R.string.doorbell_setting_dev_info_need_upgrade_msg2);

                        builder.setTitle(R.string.doorbell_setting_dev_info_upgrade_info_title);
                        builder.setMessage(message);
                        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ECFWUpgradeParam param = new ECFWUpgradeParam();
                                param.setFWDownloadUrl((String) msgs[2]);
                                int ret;
                                // Type 14 sends the station upgrade command; every other type,
                                // including 768 to 773, sends the camera upgrade command on
                                // mHandle.
                                if (mDevType == 14) {
                                    ESFWUpgradeCommand upgradeCommand = new ESFWUpgradeCommand(mHandle, param);
                                    ret = ECCommander.getInstance().send(upgradeCommand);
                                } else {
                                    ECFWUpgradeCommand upgradeCommand = new ECFWUpgradeCommand(mHandle, param);
                                    ret = ECCommander.getInstance().send(upgradeCommand);
                                }
                                // On a successful send, the database row is rewritten by copying
                                // columns 1 to 12 unchanged, except reserve3, which is set to -1.
                                // pairedDevList is copied only for the station types. Then the
                                // waiting screen opens.
                                if (ret >= 0) {
                                    Cursor c = null;
                                    try {
                                        c = mDBHelper.query(mUid);
                                        c.moveToFirst();
                                        ContentValues values = new ContentValues();
                                        values.put("devType", c.getInt(1));
                                        values.put("devName", c.getString(2));
                                        values.put("uid", c.getString(3));
                                        values.put("userName", c.getString(4));
                                        values.put("password", c.getString(5));
                                        values.put("notification", c.getInt(6));
                                        values.put("lockId", c.getString(7));
                                        values.put("reserve2", c.getInt(8));
                                        values.put("msgToken", c.getString(9));
                                        // The only field changed in the rewrite; every other value
                                        // put here is read back from the same cursor row.
                                        values.put("reserve3", -1);
                                        values.put("productName", c.getString(11));
                                        values.put("modelName", c.getString(12));
                                        if ((mDevType >= 768 && mDevType <= 773) || mDevType == 14) {
                                            values.put("pairedDevList", c.getString(13));
                                        }

                                        mDBHelper.update(values, mUid);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (null != c) {
                                        c.close();
                                    }
                                    Intent intent = new Intent(DoorBellInfoActivity.this, FWUpgradeWaittingActivity.class);
                                    intent.putExtra("UID", mUid);
                                    intent.putExtra("PASSWORD", mPassword);
                                    intent.putExtra("DEV_TYPE", mDevType);
                                    // The version code was published as a boxed Integer at index
                                    // 4, so this cast unboxes it.
                                    intent.putExtra("NEW_VER_CODE", (int) msgs[4]);
                                    intent.putExtra("DEV_MAC", mDevMac);
                                    startActivity(intent);
                                } else {
                                    // 升级指令发送失败
                                    showErrorDialog(getString(R.string.Unknown_Reason));
                                }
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

                    break;
                }

                default:
                    break;
            }

            // Runs after whichever case was shown, so the checking dialog never stays open over
            // the result.
            mProgressDialog.dismiss();
        }

        /**
         * Error dialog whose Retry button starts a fresh firmware check; Cancel only closes the
         * dialog. Nothing is shown once the activity is finishing.
         */
        private void showErrorDialog(String msg) {

            if (DoorBellInfoActivity.this.isFinishing() == false) {
                (new AlertDialog.Builder(DoorBellInfoActivity.this, R.style.CustomAlertDialogStyle))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.Unfortunately)
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.btn_retry,
                                (dialog, which) -> new ECCheckFWUpgradeInfoTask().executeOnExecutor(Executors.newCachedThreadPool()))
                        .setNegativeButton(R.string.btn_cancel, null)
                        .show();
            }
        }
    }
}
