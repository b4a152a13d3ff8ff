/*
 * Runs the last step of adding a device, where the user picks a name by typing one or tapping one
 * of two preset labels. For a station, the name is handed on to AddStationStepActivity. For any
 * other device, a worker thread subscribes the device to push messages with a stored token and
 * posts the outcome to MyHandler. On the main thread, handleMsg then saves the device row through
 * DevListDatabaseHelper and opens the add-complete screen, or it shows a failure dialog. The bound
 * LinkBellService binder starts DPS token retrieval and is told when the device list changes.
 * mNewDevName must be set before a subscription starts, because the worker thread and handleMsg
 * both read it.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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

import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.LinkBellSdk;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.service.LinkBellService;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.OnClickUtils;
import com.rallaria.linkbell.sdk.util.StringUtil;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class AddDeviceStep3_2Activity extends SwipeBackBaseActivity {

    /**
     * Message codes sent from the subscription thread to handleMsg. SUCCESS carries the push token
     * in msg.obj, and the two failure codes carry nothing.
     */
    private static final int MSG_ID_SUBSCRIBE_MSG_SUCCESS = 0;
    private static final int MSG_ID_SUBSCRIBE_MSG_FAIL_TOKEN_EMPTY = 1;
    private static final int MSG_ID_SUBSCRIBE_MSG_FAIL_NETWORK_ERR = 2;

    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private TextView mBtnNameFrontDoor;
    private TextView mBtnNameBackDoor;

    private Button mBtnSave;
    private EditText mEditDevName;
    private String mNewDevName;

    /**
     * The device fields below come from the launching intent in onCreate and are copied as they
     * are into the saved device row.
     */
    private int mDevType = 0;
    private String mUid;
    private String mUserName;
    private String mPassword;
    private String mLockId;
    /**
     * Passed to subscribeMessage and also stored in the row's reserve2 column.
     */
    private int mNotificationToken;
    private int mDeviceVerCode;
    /**
     * Starts as an empty string and changes only when the PairedDevList extra is non-null, so the
     * pairedDevList column never gets null from here.
     */
    private String mPairedDevList = "";
    private DevListDatabaseHelper mDBHelper;

    /**
     * Set and cleared by LinkBellServiceConnection and null until the asynchronous bind completes,
     * so every use checks it for null first.
     */
    private LinkBellService.LinkBellServiceBinder mServiceBinder;
    private LinkBellServiceConnection mServiceConn;
    private LoadingDialog mLoadindDialog;

    /**
     * Created while the activity is constructed on the main thread, so it handles messages on the
     * main looper. The subscription thread relies on this to get its results back to UI code.
     */
    private MyHandler mHandle = new MyHandler(this);

    private int mIsVthreeDevice;
    /**
     * Kept current by DevNameTextWatcher on each edit and read only by the Save button path. It
     * starts true, which matches an empty field.
     */
    private boolean isDevName = true;
    /**
     * A station bypasses both the service binding and the subscription, and only forwards the
     * chosen name.
     */
    private boolean isStation = false;
    private String mStationDevSn= "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_step3_2);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        mBtnNameFrontDoor = (TextView) findViewById(R.id.btn_add_device_step3_2_name_front_door);
        mBtnNameBackDoor = (TextView) findViewById(R.id.btn_add_device_step3_2_name_back_door);
        mEditDevName = (EditText) findViewById(R.id.et_devname);
        mBtnSave = (Button) findViewById(R.id.btn_dev_name_save);

        // Not cancelable, so the user can't dismiss it while the subscription thread is running.
        // handleMsg or onDestroy dismisses it.
        mLoadindDialog = new LoadingDialog.Builder(this).setCancelable(false).create();

        // In right-to-left locales the name field aligns to the text end, so typed text lines up
        // with the reading direction.
        if(TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL){
            mEditDevName.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        }



        mToolbar.setTitle("");
        // OEM_VENDOR chooses between two sets of title and preset label strings. The preset button
        // text later becomes the device name directly.
        if( LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)){
            mToolbarTitle.setText(R.string.add_device_step3_title_ylt);
        }else {
            mToolbarTitle.setText(R.string.add_device_step3_title);
        }
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);
        if( LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)){
            mBtnNameFrontDoor.setText(R.string.add_device_step3_name_living_room);
            mBtnNameBackDoor.setText(R.string.add_device_step3_name_back_yard);
        }
        mEditDevName.addTextChangedListener(new DevNameTextWatcher(mEditDevName));

        mUid = getIntent().getStringExtra("UID");
        mUserName = getIntent().getStringExtra("USERNAME");
        mPassword = getIntent().getStringExtra("PASSWORD");
        mLockId = getIntent().getStringExtra("LOCK_ID");
        mNotificationToken = getIntent().getIntExtra("NOTIFICATION_TOKEN", 0);
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        isStation = getIntent().getBooleanExtra("IS_STATION",false);
        mStationDevSn = getIntent().getStringExtra("DEV_SN");
        // A missing VthreeDevice extra defaults to -1, unlike the other integer extras, which
        // default to 0. The value is saved unchanged as isVThreeDevice.
        mIsVthreeDevice = getIntent().getIntExtra("VthreeDevice",-1);
        mDeviceVerCode = getIntent().getIntExtra("DeviceVerCode",0);
        if(getIntent().getStringExtra("PairedDevList") != null)
        {
            mPairedDevList = getIntent().getStringExtra("PairedDevList");
            Log.d("LinkBell", "mPairedDevList: "+mPairedDevList);
        }

        mBtnNameFrontDoor.setOnClickListener(mOnClickListener);
        mBtnNameBackDoor.setOnClickListener(mOnClickListener);
        mBtnSave.setOnClickListener(mOnClickListener);

        mDBHelper = new DevListDatabaseHelper(this);
        // BIND_AUTO_CREATE creates LinkBellService if it is not already running. The binder
        // arrives later in onServiceConnected, not during this call.
        if(!isStation) {
            mServiceConn = new LinkBellServiceConnection();
            Intent service = new Intent(this, LinkBellService.class);
            bindService(service, mServiceConn, BIND_AUTO_CREATE);
        }
    }

    /**
     * Flags names that are too long while the user types, so the Save click can reject them
     * without measuring the text again.
     */
    private class DevNameTextWatcher implements TextWatcher
    {

        private EditText mEdittext;

        public DevNameTextWatcher(EditText edit)
        {
            mEdittext = edit;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The trimmed text is measured with StringUtil.stringLength, and a result above 32
            // marks the name invalid and sets an error on the field. A result of exactly 32 is
            // accepted.
            if(StringUtil.stringLength(s.toString().trim()) > 32)
            {
                isDevName = false;
                mEdittext.setError(getString(R.string.dev_name_lenth_error));
            }else{
                isDevName = true;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Shared by Save and both preset buttons. Each action runs only when
     * OnClickUtils.isFastClick() returns true.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if( v == mBtnSave)
            {
                if (OnClickUtils.isFastClick()) {
                    mNewDevName = mEditDevName.getText().toString();
                    // An empty or blank field is rejected here. The preset name buttons
                    // below skip both the empty and the length checks.
                    if("".equals(mNewDevName.trim()))
                    {
                        Toast.makeText(AddDeviceStep3_2Activity.this, getString(R.string.add_device_step3_dev_name_empty), Toast.LENGTH_SHORT).show();
                    }else {
                        // isDevName comes from the last text change, so a name that was too long
                        // blocks saving until it is edited back to 32 or less.
                        if(!isDevName){
                            Toast.makeText(AddDeviceStep3_2Activity.this, getString(R.string.dev_name_lenth_error), Toast.LENGTH_SHORT).show();
                        }else {
                            // Stations get the raw typed text, not the trimmed text. The same
                            // untrimmed mNewDevName is what the subscription sends and saves.
                            if(isStation){
                                IntentConnectStation(mNewDevName);
                            }else {
                                startSubscribeMessage();
                            }
                        }
                    }
                }
            }else if(v== mBtnNameFrontDoor)
            {
                if (OnClickUtils.isFastClick()) {
                    // The preset label's displayed string, which changes with OEM_VENDOR, becomes
                    // the device name.
                    mNewDevName = ((TextView)v).getText().toString();
                    if(isStation){
                        IntentConnectStation(mNewDevName);
                    }else {
                        startSubscribeMessage();
                    }
                }
            }else if(v== mBtnNameBackDoor)
            {
                if (OnClickUtils.isFastClick()) {
                    mNewDevName = ((TextView)v).getText().toString();
                    if(isStation){
                        IntentConnectStation(mNewDevName);
                    }else {
                        startSubscribeMessage();
                    }
                }
            }
        }
    };

    /**
     * Only forwards the type, UID, serial number and name to the station flow. Nothing is
     * subscribed or written to the database here.
     */
    private void IntentConnectStation(String devName)
    {
        Intent intent = new Intent(this, AddStationStepActivity.class);
        intent.putExtra("DEV_TYPE", mDevType);
        intent.putExtra("UID", mUid);
        intent.putExtra("DEV_SN", mStationDevSn);
        intent.putExtra("DEV_NAME", devName);
        startActivity(intent);
    }
    /**
     * Shows the loading dialog and starts a worker thread that picks a token source from the UID
     * prefix, calls subscribeMessage and posts one of the three message codes to mHandle.
     */
    private void startSubscribeMessage() {
        if (!isFinishing()) {
            mLoadindDialog.toShow();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = "";
                String dpsToken = "";
                String vendor = "";
                // The vendor prefix is the text before the first dash, so "LBCS-XYZ" gives "LBCS".
                // A UID with no dash leaves vendor empty and takes the FCM branch.
                int dash_pos = mUid.indexOf('-');
                if( dash_pos != -1)
                {
                    vendor= mUid.substring(0,dash_pos);
                }
                if(vendor.equals("LBCS")) {
                    // The volatile-free field is copied once into a local, so the null check and
                    // the call use the same reference even if the service disconnects in between.
                    LinkBellService.LinkBellServiceBinder binder = mServiceBinder;
                    if (binder != null) {
                        binder.notifyStartDps();
                    }
                    SharedPreferences sp = getSharedPreferences("DPS_INFO", Context.MODE_PRIVATE);
                    int try_count = 0;
                    // Polls the DPS_INFO preferences because notifyStartDps only starts the token
                    // fetch. Checks 1 through 20 each sleep 500 ms when the token is still empty,
                    // and the 21st pass breaks, so the wait is at most about 10 s.
                    while (true) {
                        if (try_count++ >= 20)//wait for 10s, 20 times,500ms per times
                            break;
                        dpsToken = sp.getString("DPS_TOKEN", "");
                        // A null value also ends the loop, but TextUtils.isEmpty below then treats
                        // it as empty and reports TOKEN_EMPTY.
                        if (dpsToken == null || !dpsToken.equals("")) {
                            Log.d("LinkBell", "DPS token acquired");
                            break;
                        } else {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(dpsToken)) {
                        Log.d("LinkBell", "Start Subscribe message for:" + mUid);
                        // LBCS devices subscribe under the fixed app name "WeHome" with the DPS
                        // token. A return of 0 means success, and any other value is reported as a
                        // network error.
                        int res = EasyCamApi.getInstance().subscribeMessage(mUid, "WeHome",
                            AppConstants.getPushArg(mUid), dpsToken, mNewDevName,mNotificationToken);
                        if (res != 0) {
                            Log.e("LinkBell", "Subscribe message failed");

                            mHandle.sendEmptyMessage(MSG_ID_SUBSCRIBE_MSG_FAIL_NETWORK_ERR);
                        } else {
                            Message msg = new Message();
                            msg.what = MSG_ID_SUBSCRIBE_MSG_SUCCESS;
                            msg.obj = dpsToken;
                            mHandle.sendMessage(msg);
                        }
                    } else {
                        mHandle.sendEmptyMessage(MSG_ID_SUBSCRIBE_MSG_FAIL_TOKEN_EMPTY);
                    }
                }
                else {
                    // Any other vendor reads the FCM token from the FCM_INFO preferences once,
                    // with no polling, and subscribes under AppConstants.getAppName(mUid).
                    SharedPreferences sp = getSharedPreferences("FCM_INFO", Context.MODE_PRIVATE);
                    token = sp.getString("FCM_TOKEN_LACS", "");
                    if (!TextUtils.isEmpty(token)) {
                        Log.d("LinkBell", "Start Subscribe message for:" + mUid);
                        int res = EasyCamApi.getInstance().subscribeMessage(mUid, AppConstants.getAppName(mUid),
                                AppConstants.getPushArg(mUid), token, mNewDevName,mNotificationToken);
                        if (res != 0) {
                            Log.e("LinkBell", "Subscribe message failed");

                            mHandle.sendEmptyMessage(MSG_ID_SUBSCRIBE_MSG_FAIL_NETWORK_ERR);
                        } else {
                            Message msg = new Message();
                            msg.what = MSG_ID_SUBSCRIBE_MSG_SUCCESS;
                            msg.obj = token;
                            mHandle.sendMessage(msg);
                        }
                    } else {
                        mHandle.sendEmptyMessage(MSG_ID_SUBSCRIBE_MSG_FAIL_TOKEN_EMPTY);
                    }
                }
            }
        }).start();
    }

    /**
     * Confirms leaving the flow. OK opens DoorBellMainActivity with FLAG_ACTIVITY_CLEAR_TOP, which
     * removes the add-device screens above it if it is already in the task.
     */
    private void showCancelDialog() {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle(R.string.add_device_step2_2_cancel_title);
        builder.setMessage(R.string.add_device_step2_2_cancel_message);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                Intent intent = new Intent(AddDeviceStep3_2Activity.this, DoorBellMainActivity.class);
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
     * msg_id is a string resource for the dialog body. OK only closes the dialog, so the user
     * stays on this screen and can try again.
     */
    private void showSubscribeFailedDialog(int msg_id) {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle(R.string.add_device_step3_subscribe_notification_fail_title);
        builder.setMessage(msg_id);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The Skip button is offered only for these OEM vendors or in LAN test mode.
        if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_TEST_TOOL) ||
                LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT) ||
                LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_THINK_PROTECTION) ||
                AppConstants.isLanTestMode) {
            builder.setNegativeButton(R.string.btn_skip, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (OnClickUtils.isFastClick()) {
                        // Same row as a successful subscription, except notification is 0 and
                        // msgToken is empty, so the device is saved without push subscription.
                        ContentValues devCV = new ContentValues();
                        devCV.put("devType", mDevType);
                        devCV.put("devName", mNewDevName);
                        devCV.put("uid", mUid);
                        devCV.put("userName", mUserName);
                        devCV.put("password", mPassword);
                        devCV.put("notification", 0);
                        devCV.put("lockId", mLockId);
                        devCV.put("reserve2", mNotificationToken);
                        devCV.put("msgToken", "");
                        devCV.put("reserve3", mDeviceVerCode);
                        devCV.put("productName", "");
                        devCV.put("modelName", "");
                        devCV.put("pairedDevList",mPairedDevList);
                        devCV.put("subscriptionTime", String.valueOf(System.currentTimeMillis()));
                        devCV.put("isVThreeDevice", mIsVthreeDevice);
                        devCV.put("SortId", -1);
                        try {
                            // A UID that already exists is not inserted again, and the flow still
                            // reports success and moves on. Database exceptions are swallowed the
                            // same way.
                            if(!mDBHelper.hasDeviceExisted(mUid)) {
                                mDBHelper.insert(devCV);
                            }else {
                                Log.e("LinkBell", "The device has already exists");
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        updateSortId();
                        if (mServiceBinder != null) {
                            mServiceBinder.notifyDeviceListChanged();
                        }
                        Toast.makeText(AddDeviceStep3_2Activity.this, getString(R.string.add_device_step3_add_success), Toast.LENGTH_SHORT).show();
                        Intent intent1 = new Intent(AddDeviceStep3_2Activity.this, LinkBellSdk.getInstance().getDevAddCompleteActivityCls());
                        intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent1);
                    }
                }
            });
        }

        builder.create().show();
    }

    /**
     * Runs on the main thread through MyHandler. If the activity is finishing, every result is
     * dropped, including success, so nothing is saved in that case.
     */
    public void handleMsg(Message msg) {
        if (!isFinishing()) {
            if(msg.what == MSG_ID_SUBSCRIBE_MSG_SUCCESS){
                mLoadindDialog.dismiss();
                ContentValues devCV = new ContentValues();
                devCV.put("devType", mDevType);
                devCV.put("devName", mNewDevName);
                devCV.put("uid", mUid);
                devCV.put("userName", mUserName);
                devCV.put("password", mPassword);
                devCV.put("notification", 1);
                devCV.put("lockId", mLockId);
                devCV.put("reserve2", mNotificationToken);
                // msg.obj is the DPS or FCM token that the subscription used, stored so the device
                // row records which token was subscribed.
                devCV.put("msgToken", (String)msg.obj);
                devCV.put("reserve3", mDeviceVerCode);
                devCV.put("productName", "");
                devCV.put("modelName", "");
                devCV.put("pairedDevList",mPairedDevList);
                devCV.put("subscriptionTime", String.valueOf(System.currentTimeMillis()));
                devCV.put("isVThreeDevice", mIsVthreeDevice);
                // -1 is a placeholder that updateSortId replaces right after the insert.
                devCV.put("SortId", -1);
                try {
                    if(!mDBHelper.hasDeviceExisted(mUid)) {
                        mDBHelper.insert(devCV);
                    }else {
                        Log.e("LinkBell", "The device has already exists");
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                // Runs even when the insert was skipped for a duplicate UID, so an existing row's
                // SortId is rewritten as well.
                updateSortId();
                if (mServiceBinder != null) {
                    mServiceBinder.notifyDeviceListChanged();
                }

                Toast.makeText(AddDeviceStep3_2Activity.this, getString(R.string.add_device_step3_add_success), Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(AddDeviceStep3_2Activity.this, LinkBellSdk.getInstance().getDevAddCompleteActivityCls());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // The success broadcast goes out only when OEM_VENDOR is VENDOR_NONE.
                if( LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NONE)) {
                    Intent intent1 = new Intent();
                    intent1.setAction("action_add_device_success");
                    sendBroadcast(intent1);
                }
                // Device type code 11 also triggers the solar panel installation broadcast after
                // the complete screen starts.
                if(mDevType == 11)
                {
                    Intent solarPanelIntent = new Intent();
                    solarPanelIntent.setAction("action.show_solar_panel_installation");
                    sendBroadcast(solarPanelIntent);
                }
            }
            else if(msg.what == MSG_ID_SUBSCRIBE_MSG_FAIL_TOKEN_EMPTY){
                if (!isFinishing()) {
                    mLoadindDialog.dismiss();
                    showSubscribeFailedDialog(R.string.add_device_step3_subscribe_notification_fail_token_empty_prompt);
                }
            }
            else if(msg.what == MSG_ID_SUBSCRIBE_MSG_FAIL_NETWORK_ERR)
            {
                if (!isFinishing()) {
                    mLoadindDialog.dismiss();
                    showSubscribeFailedDialog(R.string.add_device_step3_subscribe_notification_fail_network_err_prompt);
                }
            }
        }
    }

    /**
     * Static, with a weak reference to the activity, so queued messages don't keep a destroyed
     * activity in memory. A message that arrives after the activity is collected is dropped.
     */
    private static class MyHandler extends Handler {
        private WeakReference<AddDeviceStep3_2Activity> reference;

        private MyHandler(AddDeviceStep3_2Activity activity) {
            reference = new WeakReference<AddDeviceStep3_2Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AddDeviceStep3_2Activity activity = reference.get();
            if (activity != null) {
                activity.handleMsg(msg);
            }
        }
    }

    /**
     * Answers the base class's slide-back query with false, so the back arrow and back key, both
     * routed to showCancelDialog, are the exits handled here.
     */
    @Override
    protected boolean supportSlideBack() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow opens the cancel dialog, and the item is still passed to super.
        if (item.getItemId() == android.R.id.home) {
            showCancelDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does not call super, so back never closes this screen directly. The user must confirm in the
     * cancel dialog.
     */
    @Override
    public void onBackPressed() {
        showCancelDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here in case the activity is destroyed while the subscription thread is still
        // running.
        if (mLoadindDialog != null) {
            mLoadindDialog.dismiss();
        }
        // Set to null after closing, but a late SUCCESS message would already be stopped by the
        // isFinishing check in handleMsg.
        if(mDBHelper != null){
            mDBHelper.close();
            mDBHelper = null;
        }
        // Unbinds whenever the service was bound. Stations never bound, so they skip this.
        if(mServiceConn != null){
            unbindService(mServiceConn);
        }
    }
    /**
     * Queries the row for mUid and copies the first column of its first result into SortId,
     * replacing the -1 written at insert. An empty result or any exception leaves the row
     * unchanged, and the cursor is always closed.
     */
    private void updateSortId()
    {
        Cursor cursor = null;

        try
        {
            cursor = mDBHelper.query(mUid);
            if(cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                int SortId = cursor.getInt(0);
                ContentValues values = new ContentValues();
                values.put("SortId",SortId);
                mDBHelper.update(values,mUid);
            }
        }catch (Exception e)
        {
            Log.e("jdoe", "update sort id exception");
        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }
    /**
     * Stores the binder when the service connects and clears it when the service disconnects.
     * Callers read mServiceBinder and skip notifications while it is null.
     */
    public class LinkBellServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mServiceBinder = (LinkBellService.LinkBellServiceBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBinder = null;
        }

    }
}
