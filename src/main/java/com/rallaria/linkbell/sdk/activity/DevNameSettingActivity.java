/*
 * Lets the user rename a device. onCreate reads the UID, DEV_MAC, DEV_TYPE, DEV_NAME and Handle
 * extras, then fills the edit box from either the passed name or the database row for that UID. On
 * save, devices of type 768 to 773 send a StationSetPairedDevNameCommand through ECCommander, and
 * its success callback rewrites the pairedDevList JSON in the UID's row. Other types rewrite that
 * row with the new devName; when the notification column is 1, they first call subscribeMessage on
 * a background thread, which reports back through MyHandler. mDBHelper is shared by every path and
 * is closed in onDestroy.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ESDevListParam;
import com.rallaria.easycamsdk.ESSetPairedDevNameCommand;
import com.rallaria.easycamsdk.ESsetPairedDevNameParam;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.ImmersionBarUtil;
import com.rallaria.linkbell.sdk.util.StringUtil;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DevNameSettingActivity extends SwipeBackBaseActivity {
    /**
     * The code the background subscription thread posts to MyHandler after updating the database;
     * handleMsg then dismisses the dialog and closes the screen.
     */
    private static final int MSG_ID_SUBSCRIBE_MESSAGE_FINISH = 0;

    private DevListDatabaseHelper mDBHelper;
    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private EditText mEditDevName;
    private TextView mSaveButton;
    private TextView mTitleFrontDoor;
    private TextView mTitleBackDoor;
    private String mUid;
    private String mDevMac;
    private int mDevType;
    /**
     * Save compares the trimmed input against this to skip unchanged names; onCreate overwrites it
     * from the extra, so it can become null there.
     */
    private String mDevName = "";
    private LoadingDialog mLoadingDialog;
    /**
     * Filled on each save with name, type and MAC, then handed to the command; the same object is
     * reused across repeated saves.
     */
    ESsetPairedDevNameParam mParam;
    private ImageView mImageTextDelete;
    /**
     * Passed to the command constructor; it is 0 when the Handle extra is missing.
     */
    private int mHandle;
    /**
     * Filled from the pairedDevList column in onCommandSuccess, where the matching entry is
     * renamed and the list is written back as JSON.
     */
    private List<ESDevListParam.ESDevListInfo> mStationList = new ArrayList<>();
    /**
     * Created during field initialization, so it exists before the subscription thread can post to
     * it; handleMsg therefore runs on the thread that built the activity.
     */
    private MyHandler myHandler = new MyHandler(this);

    /**
     * Reached only through MyHandler; any message code other than MSG_ID_SUBSCRIBE_MESSAGE_FINISH
     * is ignored.
     */
    private void handleMsg(Message msg) {
        switch (msg.what) {
            case MSG_ID_SUBSCRIBE_MESSAGE_FINISH:
                if (mLoadingDialog != null) {
                    mLoadingDialog.toDismiss();
                }
                DevNameSettingActivity.this.finish();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dev_name_setting);
        ImmersionBarUtil.setTopBar(this, R.id.dev_name_setting_top_view);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        mTitleFrontDoor = (TextView) findViewById(R.id.tv_activity_dev_name_title_front_door);
        mTitleBackDoor = (TextView) findViewById(R.id.tv_activity_dev_name_title_back_door);
        mToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        mEditDevName = (EditText) findViewById(R.id.et_devname);
        mSaveButton = (TextView) findViewById(R.id.btn_save);
        mImageTextDelete = findViewById(R.id.ima_activity_dev_name_ediText_delete);
        // Not cancelable, so the user cannot dismiss it while a command or subscription is
        // pending; only handleMsg and the command callbacks dismiss it.
        mLoadingDialog = new LoadingDialog.Builder(this).setCancelable(false).create();

        mToolbar.setTitle("");
        mToolbarTitle.setText(R.string.doorbell_setting_dev_info_name);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        //兼容阿拉伯语的EditText的设置
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
            mEditDevName.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        }

        mSaveButton.setOnClickListener(mOnClickListener);
        mTitleFrontDoor.setOnClickListener(mOnClickListener);
        mTitleBackDoor.setOnClickListener(mOnClickListener);

        mDBHelper = new DevListDatabaseHelper(this);

        mParam = new ESsetPairedDevNameParam();
        // DEV_TYPE and Handle fall back to 0 when absent, and type 0 lies outside 768 to 773, so
        // it takes the database path on save.
        mUid = getIntent().getStringExtra("UID");
        mDevMac = getIntent().getStringExtra("DEV_MAC");
        mDevType = getIntent().getIntExtra("DEV_TYPE",0);
        mDevName = getIntent().getStringExtra("DEV_NAME");
        mHandle = getIntent().getIntExtra("Handle",0);

        // The clear icon starts hidden when no name was passed; the TextWatcher below keeps it in
        // step with the text afterwards.
        if (mDevName == null || mDevName.length() == 0) {
            mImageTextDelete.setVisibility(View.GONE);
        }

        // Without a UID nothing is loaded and the box stays empty.
        if (mUid != null) {
            Cursor cursor = null;
            try {
                // Column 2 is devName, as the write in onCommandSuccess shows. If no row exists,
                // reading it throws, the catch leaves the box empty, and the cursor is still
                // closed after the try.
                cursor = mDBHelper.query(mUid);
                cursor.moveToFirst();
                String devName = cursor.getString(2);

                // For 768 to 773 the passed name is shown and the database name is ignored; for
                // other types the database name is shown even when DEV_NAME differs.
                if (mDevType >= 768 && mDevType <=773) {
                    if (!TextUtils.isEmpty(mDevName)) {
                        mEditDevName.setText(mDevName);
                    }
                } else {
                    mEditDevName.setText(devName);
                }

                // Puts the caret after the last character of the loaded name.
                Selection.setSelection(mEditDevName.getText(), mEditDevName.getText().length());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        mEditDevName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any character, including a lone space, makes the clear icon visible.
                if (s.length() > 0) {
                    mImageTextDelete.setVisibility(View.VISIBLE);
                } else {
                    mImageTextDelete.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mImageTextDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text also fires onTextChanged, which hides the icon on its own.
                mEditDevName.setText("");
                mImageTextDelete.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulled after closing, so a second call does nothing.
        if (mDBHelper != null) {
            mDBHelper.close();
            mDBHelper = null;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes the screen; the event still falls through to super.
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
     * One listener serves the save button and both preset titles, which it tells apart by
     * identity.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mSaveButton == view) {
                // Checks use the trimmed text, so an empty or all-space name shows a toast and
                // keeps the screen open.
                if (TextUtils.isEmpty(mEditDevName.getText().toString().trim())) {
                    Toast.makeText(DevNameSettingActivity.this, DevNameSettingActivity.this.getString(R.string.add_device_step3_dev_name_empty),
                        Toast.LENGTH_SHORT).show();

                    return;
                }

                // StringUtil.stringLength decides the measure; anything above 32 by that measure
                // is refused with a toast.
                if (StringUtil.stringLength(mEditDevName.getText().toString().trim()) > 32) {
                    Toast.makeText(DevNameSettingActivity.this, getString(R.string.dev_name_lenth_error),
                        Toast.LENGTH_SHORT).show();
                    return;
                }

                // For 768 to 773, an unchanged trimmed name closes the screen at once. Otherwise
                // the dialog shows and the command is sent, and the screen closes only in
                // onCommandSuccess.
                if (mDevType >= 768 && mDevType <=773) {
                    if (mEditDevName.getText().toString().trim().equals(mDevName)) {
                        Log.e("TAN","基站设备名称一致");
                        finish();
                    } else {
                        mLoadingDialog.toShow();
                        Log.e("TAN","mHandle " + mHandle);
                        mParam.setDevName(mEditDevName.getText().toString().trim());
                        mParam.setDevType(mDevType);
                        mParam.setDevMac(mDevMac);

                        StationSetPairedDevNameCommand stationSetPairedDevNameCommand = new StationSetPairedDevNameCommand(mHandle,mParam);
                        ECCommander.getInstance().send(stationSetPairedDevNameCommand);
                    }
                } else {
                    // Other types need a UID and a changed trimmed name, or the screen just
                    // closes. The devName stored below is the untrimmed text, so " Door " is saved
                    // with its spaces.
                    if (mUid != null && !mEditDevName.getText().toString().trim().equals(mDevName)) {
                        Cursor cursor = null;
                        // Cleared only when the background subscription starts, because the
                        // handler then closes the screen after the thread writes the row; closing
                        // here would come before that.
                        boolean finish = true;
                        try {
                            cursor = mDBHelper.query(mUid);
                            cursor.moveToFirst();
                            final String msgToken = cursor.getString(9);
                            final int eventChannel = cursor.getInt(8);
                            // Every column is copied so update writes a full row with only devName
                            // replaced: 1 devType, 3 uid, 4 userName, 5 password, 6 notification,
                            // 7 lockId, 8 reserve2, 9 msgToken, 10 reserve3, 11 productName, 12
                            // modelName.
                            final ContentValues value = new ContentValues();
                            value.put("devType", cursor.getInt(1));
                            value.put("devName", mEditDevName.getText().toString());
                            value.put("uid", cursor.getString(3));
                            value.put("userName", cursor.getString(4));
                            value.put("password", cursor.getString(5));
                            value.put("notification", cursor.getInt(6));
                            value.put("lockId", cursor.getString(7));
                            value.put("reserve2", eventChannel);
                            value.put("msgToken", msgToken);
                            value.put("reserve3", cursor.getInt(10));
                            value.put("productName", cursor.getString(11));
                            value.put("modelName", cursor.getString(12));

                            int devType = mDevType;
                            // Only type 14 carries column 13 pairedDevList into the update; for
                            // other types it is left out of value.
                            if (devType == 14) {
                                value.put("pairedDevList", cursor.getString(13));
                            }

                            // When the notification column is 1, the push subscription is repeated
                            // with the new name before the row is written.
                            if (cursor.getInt(6) == 1) {
                                finish = false;
                                mLoadingDialog.toShow();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Called off the main thread with the untrimmed new name,
                                        // the token from column 9 and the channel from column 8.
                                        int ret = EasyCamApi.getInstance().subscribeMessage(mUid, AppConstants.getAppName(mUid),
                                            AppConstants.getPushArg(mUid), msgToken, mEditDevName.getText().toString(), eventChannel);
                                        // A return of 0 stores the current time in
                                        // subscriptionTime; any other value sets notification to 0
                                        // in the row. Either way the row is written and the finish
                                        // message is posted.
                                        if (ret == 0) {
                                            Log.d("LinkBell", "  Subscription failed ");
                                            value.put("subscriptionTime", String.valueOf(System.currentTimeMillis()));
                                        } else {
                                            Log.d("LinkBell", " Subscription success ");
                                            value.put("notification", 0);
                                        }
                                        mDBHelper.update(value, mUid);

                                        myHandler.sendEmptyMessage(MSG_ID_SUBSCRIBE_MESSAGE_FINISH);
                                    }
                                }).start();
                            } else {
                                mDBHelper.update(value, mUid);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (cursor != null) {
                            cursor.close();
                        }

                        if (finish) {
                            DevNameSettingActivity.this.finish();
                        }
                    } else {
                        DevNameSettingActivity.this.finish();
                    }

                }


            } else if (view == mTitleFrontDoor) {
                // Tapping a preset title only copies its text into the box; nothing is saved until
                // the save button is pressed.
                mEditDevName.setText(mTitleFrontDoor.getText().toString());
            } else if (view == mTitleBackDoor) {
                mEditDevName.setText(mTitleBackDoor.getText().toString());
            }
        }
    };


    /**
     * Holds the activity weakly so a pending message does not keep a finished activity alive; once
     * the activity is collected, messages are dropped.
     */
    private static class MyHandler extends Handler {
        private WeakReference<DevNameSettingActivity> reference;

        private MyHandler(DevNameSettingActivity activity) {
            this.reference = new WeakReference<DevNameSettingActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DevNameSettingActivity activity = reference.get();
            if (activity != null) {
                activity.handleMsg(msg);
            }
        }
    }

    /**
     * An inner class, so its callbacks can reach the activity's dialog, database helper and UID.
     */
    class StationSetPairedDevNameCommand extends ESSetPairedDevNameCommand{

        public StationSetPairedDevNameCommand(int handle, ESsetPairedDevNameParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ESSetPairedDevNameCommand cmd, ESsetPairedDevNameParam param) {
            super.onCommandSuccess(cmd, param);
            // The dialog is dismissed before the isFinishing check, so it never stays up, even for
            // a closing activity.
            mLoadingDialog.toDismiss();
            if (isFinishing()) {
                return;
            }

            // A null param leaves the screen open with the dialog gone.
            if (param != null) {
                if (mUid != null) {
                    Cursor cursor = null;
                    try {
                        cursor = mDBHelper.query(mUid);
                        cursor.moveToFirst();
                        // Column 13 holds the paired list as JSON. If parsing throws, mStationList
                        // keeps its earlier contents, which start as an empty list.
                        String PairedDevList = cursor.getString(13);

                        Gson gson = new Gson();
                        Log.e("TAN","PairedDevList " + PairedDevList);
                        Type listType = new TypeToken<ArrayList<ESDevListParam.ESDevListInfo>>() {}.getType();
                        try {
                            mStationList = gson.fromJson(PairedDevList,listType);
                        } catch (Exception e) {
                            Log.d("LinkBell", "onCreate DoorBellInfoActivity: Gson" + e.getMessage());
                        }

                        if (mStationList.size() != 0) {
                            for (ESDevListParam.ESDevListInfo devListInfo : mStationList ) {
                                // Entries are matched by MAC; in a two-entry list where one MAC
                                // matches, only that entry's mDevName changes, and every matching
                                // entry would be renamed.
                                if (devListInfo.mDevMac.equals(param.getDevMac())) {
                                    devListInfo.mDevName = param.getDevName();
                                }
                            }
                        }

                        // If serialization throws, the column is written as an empty string.
                        String mListString = "";
                        try {
                            mListString = gson.toJson(mStationList);
                        } catch (Exception e) {

                        }

                        Log.e("TAN","mStationList json " + mListString);
                        // Rebuilds the whole row from the cursor with only pairedDevList replaced,
                        // so column 2 devName for this UID keeps its old value.
                        ContentValues value = new ContentValues();
                        value.put("devType", cursor.getInt(1));
                        value.put("devName",cursor.getString(2));
                        value.put("uid", cursor.getString(3));
                        value.put("userName", cursor.getString(4));
                        value.put("password", cursor.getString(5));
                        value.put("notification", cursor.getInt(6));
                        value.put("lockId", cursor.getString(7));
                        value.put("reserve2", cursor.getInt(8));
                        value.put("msgToken", cursor.getString(9));
                        value.put("reserve3", cursor.getInt(10));
                        value.put("productName", cursor.getString(11));
                        value.put("modelName", cursor.getString(12));
                        value.put("pairedDevList", mListString);

                        mDBHelper.update(value, mUid);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // Reached after the write attempt even if it threw, so a successful command always
                // closes the screen when param is set.
                finish();
            }
        }

        @Override
        protected void onCommandFail(int ret) {
            super.onCommandFail(ret);
            // On failure only the dialog is dismissed and the code logged; the screen stays open
            // so the user can try again.
            mLoadingDialog.toDismiss();
            Log.d("TAN", "设置基站设备命令失败" + ret);
        }
    }
}
