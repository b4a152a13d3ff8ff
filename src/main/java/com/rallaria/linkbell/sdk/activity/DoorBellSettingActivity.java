/*
 * Shows one device's settings screen. It builds the list of setting entries from the device type
 * in the launching intent, opens the matching sub-screen when an entry is tapped, and runs two
 * destructive flows: factory restore and device deletion. Each connected flow opens a session
 * through EasyCamPeerConnector or StationPeerConnector and keeps its handle in mHandle. It then
 * sends one SDK command on that session and reports the outcome in a dialog or toast;
 * ECTerminateTask logs the session out. Deleting a device without a station MAC skips the
 * connection: a worker thread unsubscribes if needed, deletes the database row and posts the
 * result through MyHandler. mStationSession records which connector opened the current session, so
 * retry and logout use the matching API.
 */
package com.rallaria.linkbell.sdk.activity;

import android.animation.ArgbEvaluator;
import android.app.AlertDialog;
import android.app.SharedElementCallback;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECRestoreToFactoryCommand;
import com.rallaria.easycamsdk.ECRestoreToFactoryParam;
import com.rallaria.easycamsdk.ESDevListParam;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.ESRestoreToFactoryCommand;
import com.rallaria.easycamsdk.ESdeleteDevCommand;
import com.rallaria.easycamsdk.ESdeleteDevParam;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.SettingListAdapter;
import com.rallaria.linkbell.sdk.model.SettingItemInfo;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.AppBarStateChangeListener;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.FileCache;
import com.rallaria.linkbell.sdk.util.ImmersionBarUtil;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Intent extras are read once in onCreate and drive every branch below. The connection state,
 * mHandle and mStationSession, is shared by both connectors, the command callbacks, the failure
 * dialogs and ECTerminateTask.
 */
public class DoorBellSettingActivity extends SwipeBackBaseActivity {

    /**
     * Passed as the only parameter of ECTerminateTask. FINISH closes the activity once logout
     * returns; FAIL leaves it open so a retry or failure dialog can stay on screen.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;

    /**
     * The "what" codes the delete worker thread posts to myHandle. The FAILED message carries the
     * uid in obj so the retry dialog can run the same delete again.
     */
    private final int MSG_ID_DELETE_DEVICE_SUCCESS = 3;
    private final int MSG_ID_DELETE_DEVICE_FAILED = 4;

    private RelativeLayout mRlDeleteDevice;
    private RelativeLayout mRlRestoreToFactory;
    private ImageView mDeviceThumbnail;
    private Toolbar mToolbar;
    private CollapsingToolbarLayout mCollapsingToolbar;
    AppBarLayout mAppBarLayout;
    private View mLayoutToolbarDivider1;
    private View mLayoutToolbarDivider2;
    private TextView mToolBarText;
    private TextView mTextViewDevName;
    private ListView mDoorBellSettingListView;
    private SettingListAdapter mSettingListAdapter;
    private LinearLayout mlldev_setting_dev_info;
    private LinearLayout mlldev_setting_time;
    private LinearLayout mlldec_change_password;
    private List<SettingItemInfo> mSettingList = new ArrayList<>();

    private FileCache mThumbnailCache;

    private LoadingDialog mLoadingDialog;
    private EasyCamPeerConnector mECPeerConnector;
    /**
     * -1 means no open session. Connector start and retry calls store their handle here. Result
     * callbacks compare it with the handle they receive and drop results from older sessions, and
     * terminateConnection sets it back to -1. The restore dialog only starts a connection while it
     * is negative.
     */
    private int mHandle = -1;
    /**
     * True when the last connection was started through the station connector.
     */
    private boolean mStationSession = false;
    /**
     * Key for the device-list database row, and passed to every sub-screen opened from here.
     */
    private String mUid;
    /**
     * Drives the thumbnail, the visible rows, the list entries and the connector choice. Type 14
     * and the range 768 to 773 get separate handling throughout. The value is 0 when the extra is
     * absent.
     */
    private int mDevType;

    private String mDevName;
    /**
     * Used only to build the thumbnail cache key for types 768 to 773. Every other type keys its
     * thumbnail by uid.
     */
    private String mDevSn;
    /**
     * A non-empty value sends deletion through the station connector and becomes the MAC in the
     * delete parameter. onResume also matches it against the stored paired-device list to find the
     * display name.
     */
    private String mMacDev;
    private DevListDatabaseHelper mDBHelper;
    /**
     * These three values matter only for the non-station delete path. Unsubscribing happens only
     * when mHasNotificationSubscribed is 1; the integer extras default to -1 when absent.
     */
    private String mMsgToken;
    private int mNotToken;
    private int mHasNotificationSubscribed;
    /**
     * A value of 1 shows the tip icon on the device-info row, and the value is forwarded to
     * DoorBellInfoActivity.
     */
    private int mNewFWCheckStatus;
    private Gson mGson = new Gson();

    /**
     * Created only for type 14, types 768 to 773, or a non-empty mMacDev, and null otherwise. Each
     * use is guarded by one of those conditions or by mStationSession, which only its own start
     * sets.
     */
    private StationPeerConnector mStationPeerConnector;
    /**
     * Read from column 5 of the device row in onResume and used as the connection password. It
     * stays null if mUid is null or the query fails.
     */
    private String mPassword;

    private ImageView mIvSettingTip;
    /**
     * When true, getSettingList adds the SD card entry (id 15) even for types other than 14.
     */
    private boolean isVthreeDevice = false;

    /**
     * Built during construction on the main thread, so messages the worker thread posts are
     * handled there, where dialogs and finish can run.
     */
    private MyHandler myHandle = new MyHandler(this);

    @Override
    protected boolean isShowWhiteBar() {
        return false;
    }

    /**
     * Runs on the main thread through MyHandler. The worker can post after the user has left, so a
     * finishing activity ignores the message. Success dismisses the loading dialog, shows a toast
     * and closes the screen. Failure offers a retry for the uid carried in msg.obj.
     */
    private void handleMsg(Message msg) {
        if (isFinishing()) {
            return;
        }
        switch (msg.what) {
            case MSG_ID_DELETE_DEVICE_SUCCESS:
                if (mLoadingDialog != null) {
                    mLoadingDialog.toDismiss();
                }
                ActivtyUtil.openToast(this, getString(R.string.device_delete_success));
                finish();
                break;

            case MSG_ID_DELETE_DEVICE_FAILED:
                if (!isFinishing()) {
                    if (mLoadingDialog != null) {
                        mLoadingDialog.toDismiss();
                    }
                    showDeleteDeviceFailDialog((String) msg.obj);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Order matters here. The views and mThumbnailCache must exist, and the intent extras must be
     * read, before initDeviceView and getSettingList branch on mDevType. mSettingList must be
     * filled before the adapter is built around it.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_door_bell_setting);

        ImmersionBarUtil.setTopBar(this, R.id.bell_setting_top_view);

        mDBHelper = new DevListDatabaseHelper(this);
        mAppBarLayout = findViewById(R.id.doorbell_setting_appbar_layout);
        mCollapsingToolbar = findViewById(R.id.doorbell_setting_collapsing_toolbar_layout);
        mToolbar = findViewById(R.id.toolbar);
        mDoorBellSettingListView = findViewById(R.id.lv_doorbell_setting);
        mDeviceThumbnail = findViewById(R.id.iv_doorbell_setting_device_thumbnail);
        mToolBarText = findViewById(R.id.tv_doorbell_setting_toolbar_title);
        mTextViewDevName = findViewById(R.id.tv_doorbell_setting_dev_name);
        mLayoutToolbarDivider1 = findViewById(R.id.layout_doorbell_setting_toolbar_divider1);
        mLayoutToolbarDivider2 = findViewById(R.id.layout_doorbell_setting_toolbar_divider2);
        mCollapsingToolbar.setTitleEnabled(false);
        mRlRestoreToFactory = findViewById(R.id.rl_device_Restore_to_factory);
        mRlDeleteDevice = findViewById(R.id.rl_delete_device);
        mlldev_setting_dev_info = findViewById(R.id.ll_dev_setting_dev_info);
        mlldev_setting_time = findViewById(R.id.ll_dev_setting_time);
        mlldec_change_password = findViewById(R.id.ll_dec_change_password);
        mIvSettingTip = findViewById(R.id.iv_doorbell_setting_tip);
        // Starts non-cancelable. The connectors make it cancelable once a connection is prepared,
        // and the delete worker sets it back to non-cancelable.
        mLoadingDialog = new LoadingDialog.Builder(this).setCancelable(false).create();

        // One OEM vendor build gets its own navigation icon and shows the toolbar dividers from
        // the start.
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_KODAK)) {
            mToolbar.setNavigationIcon(R.drawable.ic_toolbar_return_kodak);
            mLayoutToolbarDivider1.setVisibility(View.VISIBLE);
            mLayoutToolbarDivider2.setVisibility(View.VISIBLE);
        }
        mToolBarText.setText(R.string.doorbell_setting);
        // The empty title, together with setTitleEnabled(false) above, leaves mToolBarText as the
        // only visible title.
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back_white);

        mThumbnailCache = new FileCache(this);
        Intent intent = getIntent();
        // Missing string extras become null. DEV_TYPE and NEW_FW default to 0, and
        // MsgToken-related integers default to -1.
        mUid = intent.getStringExtra("UID");
        mDevName = intent.getStringExtra("DEV_NAME");
        mDevType = intent.getIntExtra("DEV_TYPE", 0);
        mNewFWCheckStatus = intent.getIntExtra("NEW_FW", 0);
        mMacDev = intent.getStringExtra("macDev");
        mDevSn = intent.getStringExtra("DEV_SN");
        mMsgToken = intent.getStringExtra("MsgToken");
        mNotToken = intent.getIntExtra("NotToken", -1);
        mHasNotificationSubscribed = intent.getIntExtra("HasNotificationSubscribed", -1);
        isVthreeDevice = intent.getBooleanExtra("isVthreeDevice", false);

        initDeviceView();
        mECPeerConnector = new EasyCamPeerConnector();
        // The station connector is only needed for type 14 restore and for station-side deletion,
        // which is chosen by type 768 to 773 or a non-empty MAC.
        if (mDevType == 14 || (mDevType >= 768 && mDevType <= 773) || !TextUtils.isEmpty(mMacDev)) {
            mStationPeerConnector = new StationPeerConnector();
        }

        mTextViewDevName.setText(mDevName);
        getSettingList();
        setOnclickListener();
        mSettingListAdapter = new SettingListAdapter(this, mSettingList, true);
        mDoorBellSettingListView.setAdapter(mSettingListAdapter);
        mDoorBellSettingListView.setOnItemClickListener(mOnItemClickListener);
        // Fades the header as the app bar scrolls. Fully collapsed hides the name and thumbnail,
        // shows the dividers and uses an opaque colorPrimary scrim; fully expanded does the
        // reverse. While dragging (IDLE), the offset fraction crossfades both. For example, at
        // 0.25 the thumbnail and name have alpha 0.75, the dividers 0.25, and ArgbEvaluator gives
        // a scrim a quarter of the way from transparent to colorPrimary.
        mAppBarLayout.addOnOffsetChangedListener(new AppBarStateChangeListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state) {
                if (mToolBarText != null) {
                    if (state == State.COLLAPSED) {
                        mTextViewDevName.setAlpha(0);
                        mDeviceThumbnail.setAlpha(0);
                        mLayoutToolbarDivider1.setAlpha(1);
                        mLayoutToolbarDivider2.setAlpha(1);
                        mCollapsingToolbar.setContentScrimColor(ContextCompat.getColor(DoorBellSettingActivity.this, R.color.colorPrimary));
                    } else if (state == State.EXPANDED) {
                        mTextViewDevName.setAlpha(1);
                        mDeviceThumbnail.setAlpha(1);
                        mLayoutToolbarDivider1.setAlpha(0);
                        mLayoutToolbarDivider2.setAlpha(0);
                        mCollapsingToolbar.setContentScrimColor(ContextCompat.getColor(DoorBellSettingActivity.this, android.R.color.transparent));
                    }
                }
            }

            @Override
            public void onOffsetChanged(State state, float offset) {
                if (mToolBarText != null && state == State.IDLE) {
                    mDeviceThumbnail.setAlpha(1 - offset);
                    mTextViewDevName.setAlpha(1 - offset);
                    mLayoutToolbarDivider1.setAlpha(offset);
                    mLayoutToolbarDivider2.setAlpha(offset);
                    ArgbEvaluator evaluator = new ArgbEvaluator();
                    int colorStart = ContextCompat.getColor(DoorBellSettingActivity.this, android.R.color.transparent);
                    int colorEnd = ContextCompat.getColor(DoorBellSettingActivity.this, R.color.colorPrimary);
                    int evaluate = (int)evaluator.evaluate(offset, colorStart, colorEnd);
                    mCollapsingToolbar.setContentScrimColor(evaluate);
                }
            }
        });
        setEnterSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onSharedElementStart(List<String> sharedElementNames, List<View> sharedElements, List<View> sharedElementSnapshots) {
                super.onSharedElementStart(sharedElementNames, sharedElements, sharedElementSnapshots);
            }

            @Override
            public void onSharedElementEnd(List<String> sharedElementNames, List<View> sharedElements, List<View> sharedElementSnapshots) {
                super.onSharedElementEnd(sharedElementNames, sharedElements, sharedElementSnapshots);
            }
        });
    }

    /**
     * Type 14 always uses the station_setting drawable and leaves the restore row as laid out.
     * Types 768 to 773 hide the restore row and look up "Thumbnail_" + serial + "_large". All
     * other types show the row and look up "Thumbnail_" + uid + "_large". On a cache miss, the OEM
     * vendor setting picks a default drawable.
     */
    private void initDeviceView() {
        if (mDevType == 14) {
            mDeviceThumbnail.setImageResource(R.drawable.station_setting);
        } else {
            Bitmap thumbnailBitmap = null;
            if (mDevType >= 768 && mDevType <= 773) {
                thumbnailBitmap = mThumbnailCache.getBitmap("Thumbnail_" + mDevSn + "_large");
                mRlRestoreToFactory.setVisibility(View.GONE);
            } else {
                mRlRestoreToFactory.setVisibility(View.VISIBLE);
                thumbnailBitmap = mThumbnailCache.getBitmap("Thumbnail_" + mUid + "_large");
            }

            if (thumbnailBitmap != null) {
                mDeviceThumbnail.setImageBitmap(thumbnailBitmap);
            } else {
                if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
                    mDeviceThumbnail.setImageResource(R.drawable.default_thumbnail_ylt);
                } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ANGOO)) {
                    mDeviceThumbnail.setImageResource(R.drawable.default_thumbnail_angoo);
                } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NVDP)) {
                    mDeviceThumbnail.setImageResource(R.drawable.default_thumbnail_nvdp);
                } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_KODAK)) {
                    mDeviceThumbnail.setImageResource(R.drawable.default_thumbnail_kodak);
                } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_BESTHOME)) {
                    mDeviceThumbnail.setImageResource(R.drawable.default_thumbnail_besthome);
                } else{
                    mDeviceThumbnail.setImageResource(R.drawable.default_thumbnail);
                }
            }
        }
    }

    /**
     * Re-reads the device row on every resume, so the current password and name are used. If no
     * row exists, getString throws, the outer catch prints it, and the earlier values stay. The
     * cursor is closed either way.
     */
    @Override protected void onResume() {
        if (mUid != null) {
            Cursor cursor = null;
            try {
                cursor = mDBHelper.query(mUid);
                cursor.moveToFirst();
                mPassword = cursor.getString(5);

                // For types 768 to 773, column 13 holds a JSON list of paired devices. The entry
                // whose MAC equals mMacDev gives the displayed name, but mDevName keeps the intent
                // value and is still what DoorBellInfoActivity receives.
                if (mDevType >= 768 && mDevType <= 773) {
                    String stationDeviceList = cursor.getString(13);
                    if (!TextUtils.isEmpty(stationDeviceList)) {
                        Type listType = new TypeToken<ArrayList<ESDevListParam.ESDevListInfo>>() {
                        }.getType();
                        try {
                            // A parse error, or an entry with a null MAC, lands in the inner
                            // catch. The name shown by onCreate then stays.
                            ArrayList<ESDevListParam.ESDevListInfo> stationDeviceArray = mGson.fromJson(stationDeviceList, listType);
                            if (stationDeviceArray != null && stationDeviceArray.size() > 0) {
                                for (ESDevListParam.ESDevListInfo stationDev : stationDeviceArray) {
                                    if (stationDev.mDevMac.equals(mMacDev)) {
                                        mTextViewDevName.setText(stationDev.mDevName);
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.d("LinkBell", "station device from json  exception:" + e.getMessage());
                        }
                    } else {
                        Log.e("tanyi", "stationDeviceList is null");
                        mTextViewDevName.setText(mDevName);
                    }
                } else {
                    // For other types, column 2 replaces mDevName, so both the header and the
                    // extras passed to DoorBellInfoActivity use the stored name.
                    mDevName = cursor.getString(2);
                    mTextViewDevName.setText(mDevName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        super.onResume();
    }

    /**
     * Besides attaching click handlers, this sets row visibility. The firmware tip shows only when
     * NEW_FW is 1, and the time and password rows are hidden for types 768 to 773.
     */
    private void setOnclickListener() {
        mRlRestoreToFactory.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                showRestoreAlertDialog();
            }
        });

        mRlDeleteDevice.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showDeleteDeviceAlertDialog(mUid);
            }
        });

        if (mNewFWCheckStatus == 1) {
            mIvSettingTip.setVisibility(View.VISIBLE);
        } else {
            mIvSettingTip.setVisibility(View.GONE);
        }

        // Opens the same screen, with the same extras, as list entry id 0.
        mlldev_setting_dev_info.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent mIntent = new Intent(DoorBellSettingActivity.this, DoorBellInfoActivity.class);
                mIntent.putExtra("UID", mUid);
                mIntent.putExtra("DEV_TYPE", mDevType);
                mIntent.putExtra("NEW_FW", mNewFWCheckStatus);
                mIntent.putExtra("DEV_NAME", mDevName);
                mIntent.putExtra("DEV_MAC", mMacDev);
                startActivity(mIntent);
            }
        });

        if (mDevType >= 768 && mDevType <= 773){
            mlldev_setting_time.setVisibility(View.GONE);
            mlldec_change_password.setVisibility(View.GONE);
        }else{
            mlldev_setting_time.setVisibility(View.VISIBLE);
            mlldec_change_password.setVisibility(View.VISIBLE);
        }

        mlldev_setting_time.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent mIntent = new Intent(DoorBellSettingActivity.this, TimeSettingActivity.class);
                mIntent.putExtra("UID", mUid);
                mIntent.putExtra("DEV_TYPE", mDevType);
                mIntent.putExtra("DEV_MAC", mMacDev);
                startActivity(mIntent);
            }
        });

        mlldec_change_password.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent mIntent = new Intent(DoorBellSettingActivity.this, ChangePasswordActivity.class);
                mIntent.putExtra("UID", mUid);
                mIntent.putExtra("DEV_TYPE", mDevType);
                startActivity(mIntent);
            }
        });

    }

    /**
     * On OK, types 768 to 773 or a non-empty MAC open a station session with action 2.
     * StationPeerConnector then sends the delete command once connected. Any other device is
     * removed locally through unsubscribleMsgForDelete, with no connection.
     */
    private void showDeleteDeviceAlertDialog(final String uid) {
        Log.d("LinkBell", "showDeleteDeviceAlertDialog");
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle(R.string.device_list_delete_title);
        builder.setMessage(R.string.device_list_delete_message);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                if (mDevType >= 768 && mDevType <= 773
                        || !TextUtils.isEmpty(mMacDev)){
                    // action 2: delete the device from the station
                    mHandle = mStationPeerConnector.start(mUid, mPassword, mMacDev, 2);
                }else {
                    unsubscribleMsgForDelete(uid);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        CustomAlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A null uid does nothing and the loading dialog never appears. Otherwise a worker thread
     * unsubscribes push only when mHasNotificationSubscribed is 1. A non-zero result posts FAILED
     * with the uid and keeps the row; a zero result, or no subscription, deletes the row. An
     * exception from the database delete is only logged, and SUCCESS is still posted.
     */
    private void unsubscribleMsgForDelete(final String uid) {
        if (uid != null) {
            try {
                mLoadingDialog.setCancelable(false);
                mLoadingDialog.toShow();
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("LinkBell", "Unsubcribe message of mMsgToken:" + mMsgToken + "---" + mNotToken);
                        if (mHasNotificationSubscribed == 1) {
                            int unsubscribeResult = EasyCamApi.getInstance().unSubscribe(uid, AppConstants.getAppName(uid), AppConstants.getPushArg(uid), mMsgToken, mNotToken);
                            if (unsubscribeResult == 0) {
                                try {
                                    mDBHelper.delete(DoorBellSettingActivity.this, uid);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e("LinkBell", "Delete device exception:" + e.getMessage());
                                }
                                myHandle.sendEmptyMessage(MSG_ID_DELETE_DEVICE_SUCCESS);
                            } else {
                                Message message = new Message();
                                message.what = MSG_ID_DELETE_DEVICE_FAILED;
                                message.obj = uid;
                                myHandle.sendMessage(message);
                            }
                        } else {
                            try {
                                mDBHelper.delete(DoorBellSettingActivity.this, uid);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("LinkBell", "Delete device exception:" + e.getMessage());
                            }
                            myHandle.sendEmptyMessage(MSG_ID_DELETE_DEVICE_SUCCESS);
                        }
                    }
                });
                thread.start();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("LinkBell", "Delete device exception:" + e.getMessage());
            }
        }
    }

    /**
     * Reached only from the local delete path, so Retry reruns unsubscribleMsgForDelete with the
     * same uid.
     */
    private void showDeleteDeviceFailDialog(final String uid) {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle(R.string.device_delete_false);
        builder.setMessage(R.string.device_delete_failed_msg);
        builder.setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                unsubscribleMsgForDelete(uid);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        CustomAlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Type 14 restores through the station connector with action 1 and no MAC. The remaining types
     * that show this row use the EasyCam connector. The guard skips a second start while one
     * connector is connecting or a session handle is still held.
     */
    private void showRestoreAlertDialog() {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle(R.string.doorbell_setting_restore_title);
        builder.setMessage(R.string.doorbell_setting_restore_message);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (mDevType == 14) {
                    if (!mStationPeerConnector.isConnecting() && mHandle < 0) {
                        // action 1: restore the station to factory settings
                        mHandle = mStationPeerConnector.start(mUid, mPassword, "", 1);
                    }
                } else {
                    if (!mECPeerConnector.isConnecting() && mHandle < 0) {
                        mHandle = mECPeerConnector.start(mUid, mPassword);
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        CustomAlertDialog dialog = builder.create();
        dialog.show();
        // Set after show, so the confirmation dialog cannot be dismissed with the back key or an
        // outside touch.
        dialog.setCancelable(false);
    }

    /**
     * Branches on the row id the adapter reports. getSettingList assigns ids 1, 4, 5, 7, 10, 13
     * and 15. Each target gets its own set of extras: PwrFreqActivity, DeviceShareActivity and
     * PIRDataActivity get only UID, and the password, restore, debug and SD card screens get UID
     * and DEV_TYPE without DEV_MAC.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (id == 0) {
                Intent mIntent = new Intent(DoorBellSettingActivity.this, DoorBellInfoActivity.class);
                mIntent.putExtra("UID", mUid);
                mIntent.putExtra("DEV_TYPE", mDevType);
                mIntent.putExtra("NEW_FW", mNewFWCheckStatus);
                mIntent.putExtra("DEV_NAME", mDevName);
                mIntent.putExtra("DEV_MAC", mMacDev);
                startActivity(mIntent);
            } else if (id == 1) {
                Intent mIntent = new Intent(DoorBellSettingActivity.this, BatSelectActivity.class);
                mIntent.putExtra("UID", mUid);
                mIntent.putExtra("DEV_TYPE", mDevType);
                mIntent.putExtra("DEV_MAC", mMacDev);
                startActivity(mIntent);
            } else if (id == 2) {
                Intent mIntent = new Intent(DoorBellSettingActivity.this, TimeSettingActivity.class);
                mIntent.putExtra("UID", mUid);
                mIntent.putExtra("DEV_TYPE", mDevType);
                mIntent.putExtra("DEV_MAC", mMacDev);
                startActivity(mIntent);
            } else if (id == 3) {
                Intent mIntent = new Intent(DoorBellSettingActivity.this, ChangePasswordActivity.class);
                mIntent.putExtra("UID", mUid);
                mIntent.putExtra("DEV_TYPE", mDevType);
                startActivity(mIntent);
            } else if (id == 4) {
                Intent mIntent = new Intent(DoorBellSettingActivity.this, PIRSettingActivity.class);
                mIntent.putExtra("UID", mUid);
                mIntent.putExtra("DEV_TYPE", mDevType);
                mIntent.putExtra("DEV_MAC", mMacDev);
                Log.d("LinkBell","DevType:" + mDevType);
                startActivity(mIntent);
            } else if (id == 5) {
                Intent mIntent = new Intent(DoorBellSettingActivity.this, MirrorFlipActivity.class);
                mIntent.putExtra("UID", mUid);
                mIntent.putExtra("DEV_TYPE", mDevType);
                mIntent.putExtra("DEV_MAC", mMacDev);
                startActivity(mIntent);
            } else if (id == 6) {
                Intent mIntent = new Intent(DoorBellSettingActivity.this, PwrFreqActivity.class);
                mIntent.putExtra("UID", mUid);
                startActivity(mIntent);
            } else if (id == 7){
                Intent mIntent = new Intent(DoorBellSettingActivity.this, DoorBellVolumeSettingActivity.class);
                mIntent.putExtra("UID", mUid);
                mIntent.putExtra("DEV_TYPE", mDevType);
                mIntent.putExtra("DEV_MAC", mMacDev);
                startActivity(mIntent);
            } else if (id == 13){
                Intent mIntent = new Intent(DoorBellSettingActivity.this, RemoveAlarmSettingActivity.class);
                mIntent.putExtra("UID", mUid);
                mIntent.putExtra("DEV_TYPE", mDevType);
                mIntent.putExtra("DEV_MAC", mMacDev);
                startActivity(mIntent);
            } else if (id == 8) {
                Intent mIntent = new Intent(DoorBellSettingActivity.this, LightSettingActivity.class);
                mIntent.putExtra("UID", mUid);
                mIntent.putExtra("DEV_TYPE", mDevType);
                mIntent.putExtra("DEV_MAC", mMacDev);
                startActivity(mIntent);
            } else if (id == 9){
                Intent mIntent = new Intent(DoorBellSettingActivity.this, RestoreToFactoryActivity.class);
                mIntent.putExtra("UID", mUid);
                mIntent.putExtra("DEV_TYPE", mDevType);
                startActivity(mIntent);
            } else if (id == 10) {
                Intent mIntent = new Intent(DoorBellSettingActivity.this, DeviceShareActivity.class);
                mIntent.putExtra("UID", mUid);
                startActivity(mIntent);
            } else if (id == 11) {
                Intent mIntent = new Intent(DoorBellSettingActivity.this, DebugActivity.class);
                mIntent.putExtra("UID", mUid);
                mIntent.putExtra("DEV_TYPE", mDevType);
                startActivity(mIntent);
            } else if (id == 12) {
                Intent mIntent = new Intent(DoorBellSettingActivity.this, PIRDataActivity.class);
                mIntent.putExtra("UID", mUid);
                startActivity(mIntent);
            } else if (id == 15) {
                Intent mIntent = new Intent(DoorBellSettingActivity.this, StationAndVthreeFormatSdCardActivity.class);
                mIntent.putExtra("UID", mUid);
                mIntent.putExtra("DEV_TYPE", mDevType);
                startActivity(mIntent);
            }
        }
    };

    /**
     * Appends entries in a fixed order, each gated by the device type. Traced examples: type 0
     * gives ids 1, 4, 5, 7, 10; type 14 gives 15, 10; type 768 gives 5, 7, 13; type 770 gives 1,
     * 4, 5, 7. The SD card entry 15 is also added for any type when isVthreeDevice is true.
     */
    private void getSettingList() {
        if (mDevType == 0 || mDevType == 770) {
            SettingItemInfo settingItemInfo = new SettingItemInfo();
            settingItemInfo.settingName = getString(R.string.battery_type_setting);
            settingItemInfo.type = 0;
            settingItemInfo.id = 1;
            mSettingList.add(settingItemInfo);
        }
        if (!(mDevType == 1 || mDevType == 8 || mDevType == 14 || mDevType == 768) ) {
            SettingItemInfo settingItemInfo = new SettingItemInfo();
            settingItemInfo.settingName = getString(R.string.doorbell_setting_pir);
            settingItemInfo.type = 0;
            settingItemInfo.id = 4;
            settingItemInfo.showTip = false;
            mSettingList.add(settingItemInfo);
        }

        if( mDevType != 14 ) {
            SettingItemInfo settingItemInfo = new SettingItemInfo();
            settingItemInfo.settingName = getString(R.string.doorbell_setting_pwr_mirror_flip);
            settingItemInfo.type = 0;
            settingItemInfo.id = 5;
            settingItemInfo.showTip = false;
            mSettingList.add(settingItemInfo);
        }

        if( mDevType != 14 ) {
            SettingItemInfo settingItemInfo = new SettingItemInfo();
            // One OEM vendor labels this entry as volume only; every other vendor uses the volume
            // and LED switch label.
            if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
                settingItemInfo.settingName = getString(R.string.doorbell_setting_volume);
            } else {
                settingItemInfo.settingName = getString(R.string.doorbell_setting_volume_and_led_switch);
            }
            settingItemInfo.type = 0;
            settingItemInfo.id = 7;
            settingItemInfo.showTip = false;
            mSettingList.add(settingItemInfo);
        }
        if (mDevType == 1 || mDevType == 2 || mDevType == 8 || mDevType == 769
                || mDevType == 768 || mDevType == 21) {
            SettingItemInfo settingItemInfo = new SettingItemInfo();
            settingItemInfo.settingName = getString(R.string.dev_setting_remove_alarm_setting);
            settingItemInfo.type = 0;
            settingItemInfo.id = 13;
            settingItemInfo.showTip = false;
            mSettingList.add(settingItemInfo);
        }

        if (14 == mDevType || isVthreeDevice) {
            SettingItemInfo settingItemInfo = new SettingItemInfo();
            settingItemInfo.settingName = getString(R.string.station_sd_card_title);
            settingItemInfo.type = 0;
            settingItemInfo.id = 15;
            mSettingList.add(settingItemInfo);
        }

        // Sharing is offered to every type outside 768 to 773.
        if(mDevType < 768 || mDevType > 773) {
            SettingItemInfo settingItemInfo = new SettingItemInfo();
            settingItemInfo.settingName = getString(R.string.dev_share_page_title);
            settingItemInfo.type = 0;
            settingItemInfo.id = 10;
            mSettingList.add(settingItemInfo);
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar back arrow reverses the shared-element transition before finishing.
                ActivityCompat.finishAfterTransition(this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps the code to a reason. -2 gives Unauthorized, -6 Timeout, -1 Camera_Offline, -3 an empty
     * reason, and anything else Unknown_Reason. For example, -6 shows the Connect_Fail text, "
     * (-6)", a newline, then the Timeout text. The session is logged out with FAIL so the activity
     * stays open for the dialog.
     */
    private void onConnectFail(int errorCode, String uid) {
        String info = "";
        switch (errorCode) {
            case -3:
                // do nothing
                break;

            case -2:
                info = getString(R.string.Unauthorized);
                break;

            case -6:
                info = getString(R.string.Timeout);
                break;

            case -1:
                info = getString(R.string.Camera_Offline);
                break;

            case -5:
            case -4:
            default :
                info = getString(R.string.Unknown_Reason);
                break;
        }
        Log.d("LinkBell", "Connect fail:" + info);
        terminateConnection(mHandle, TERMINATE_TYPE_FAIL);
        if (!isFinishing()) {
            new AlertDialog.Builder(DoorBellSettingActivity.this, R.style.CustomAlertDialogStyle)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail)+" ("+errorCode+")\n"+info)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                        // terminateConnection has already reset mHandle, so the retry's new handle
                        // becomes the only one whose results are accepted.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry picks the connector that opened the session, as
                            // ECTerminateTask does.
                            if (mStationSession) {
                                mHandle = mStationPeerConnector.retry();
                            } else {
                                mHandle = mECPeerConnector.retry();
                            }
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .show();
        }
    }

    /**
     * Shared by restore results and station delete failures. Pressing OK always closes the screen,
     * and the dialog is skipped if the activity is already finishing.
     */
    private void showRestoreToFactoryFailOrSuccessDialog(String title, String message) {
        if (!isFinishing()) {
            CustomAlertDialog dialog = new CustomAlertDialog.Builder(this).
                    setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .create();
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * The session is always terminated, but a retry dialog appears only for errorCode 10. Any
     * other code only dismisses the loading dialog.
     */
    private void toConnectTimeOut(int errorCode) {
        terminateConnection(mHandle, TERMINATE_TYPE_FAIL);
        if (!isFinishing()) {
            mLoadingDialog.toDismiss();
            String strErrorMsg = getString(R.string.Connect_Fail);
            // Only code 10 offers Retry, which reuses whichever connector opened the session.
            if (errorCode == 10) {
                new AlertDialog.Builder(DoorBellSettingActivity.this, R.style.CustomAlertDialogStyle)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.Unfortunately)
                        .setMessage(strErrorMsg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mStationSession) {
                                    mHandle = mStationPeerConnector.retry();
                                } else {
                                    mHandle = mECPeerConnector.retry();
                                }
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * The handle is captured by the task before mHandle is reset, so logout targets the old
     * session while a new start may begin at once. Results still arriving for the old handle then
     * fail the mHandle comparison. Each call runs the task on a newly created cached thread pool.
     */
    synchronized private void terminateConnection(int handle, int type) {
        new ECTerminateTask(handle).executeOnExecutor(
                Executors.newCachedThreadPool(), type);
        mHandle = -1;
    }

    /**
     * Logs out of one session off the main thread. It picks logoutStation or logOut according to
     * the connector that opened the session. TERMINATE_TYPE_FINISH closes the activity
     * afterwards; TERMINATE_TYPE_FAIL leaves it open so the retry dialog stays usable.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        /**
         * Defaults to FINISH until doInBackground copies in the type passed to executeOnExecutor.
         */
        private int mLocalHandle = -1;
        private int mType = TERMINATE_TYPE_FINISH;

        private ECTerminateTask (int handle) {
            mLocalHandle = handle;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Integer... params) {
            mType = params[0];
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            int result = -1;
            // mStationSession is read when the background step runs, not when the task is created.
            // The logout result is only logged and never changes the outcome.
            if (mStationSession) {
                result = EasyCamApi.getInstance().logoutStation(mLocalHandle);
            } else {
                result = EasyCamApi.getInstance().logOut(mLocalHandle);
            }
            Log.d("LinkBell", "logout complete, return = " + result + ", handle = " + mLocalHandle);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (mType == TERMINATE_TYPE_FINISH) {
                finish();
            }
        }
    }

    /**
     * Keeps the uid and password from the last start, so retry reconnects with the same
     * credentials. start clears mStationSession first, so a later logout uses logOut rather than
     * logoutStation. Its timeout of 30 000 ms and the broadcast address from BroastAddr go to the
     * SDK start call.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {
        static final int CONNECT_TIMEOUT = 30 * 1000; // 30s
        private String mUid;
        private String mPassword;

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            mStationSession = false;
            mUid = uid;
            mPassword = password;
            return super.start(7,
                    uid,
                    password,
                    BroastAddr.getAddr(getApplicationContext()),
                    CONNECT_TIMEOUT,
                    0,
                    0);
        }

        public int retry() {
            return start(mUid, mPassword);
        }

        /**
         * Once a connection is being prepared, the loading dialog becomes cancelable, and
         * cancelling it closes the whole screen.
         */
        @Override
        protected void onPreparedConnection(int handle, String uid) {
            mLoadingDialog.setCancelable(true);
            mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            mLoadingDialog.toShow();
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            if (isFinishing()) {
                return;
            }
            if (mHandle != handle) {
                Log.d("LinkBell", "Ignore old connect result");
                return;
            }

            if (errorCode == 0) {
                mHandle = handle;
                // 连接成功
                EasyCamRestoreToFactoryCommand restoreToFactoryCommand = new EasyCamRestoreToFactoryCommand(mHandle, new ECRestoreToFactoryParam());
                int result = ECCommander.getInstance().send(restoreToFactoryCommand);
                if (result < 0) {
                    //command error
                    mLoadingDialog.toDismiss();
                    showRestoreToFactoryFailOrSuccessDialog(getString(R.string.doorbell_setting_restore_result), getString(R.string.doorbell_setting_restore_result_fail));
                } else {
                    mLoadingDialog.toDismiss();
                    showRestoreToFactoryFailOrSuccessDialog(getString(R.string.doorbell_setting_restore_result), getString(R.string.doorbell_setting_restore_result_success));
                }
            } else {
                // 连接失败
                mLoadingDialog.toDismiss();
                onConnectFail(errorCode, uid);
            }
        }

        /**
         * A cancel() closes the screen. A timeout is reported as code -1.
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
     * Stores uid, password, MAC and action, so retry repeats the same action on the same target.
     * start sets mStationSession, so logout later uses logoutStation. The password is the fourth
     * SDK argument here, after an empty string, unlike the EasyCam connector.
     */
    private class StationPeerConnector extends ESPeerConnector {
        static final int CONNECT_TIMEOUT = 30 * 1000; // 30s
        String mUid;
        String mPassword;
        String mMac;
        int mAction;

        public int start(String uid, String password, String mac, int action) {
            Log.d("LinkBell", "Start station connect to peer:" + uid);
            mStationSession = true;
            mUid = uid;
            mPassword = password;
            mMac = mac;
            mAction = action;
            return super.start(7,
                    uid,
                    "",
                    password,
                    CONNECT_TIMEOUT,
                    0,
                    0);
        }

        public int retry() {
            return start(mUid, mPassword, mMac, mAction);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            mLoadingDialog.setCancelable(true);
            mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            mLoadingDialog.toShow();
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            if (isFinishing()) {
                return;
            }
            if (mHandle != handle) {
                Log.d("LinkBell", "Ignore old connect result" + errorCode);
                mLoadingDialog.toDismiss();
                if (mAction == 1) {
                    showRestoreToFactoryFailOrSuccessDialog(getString(R.string.doorbell_setting_restore_result), getString(R.string.doorbell_setting_restore_result_fail));
                } else if (mAction == 2) {
                    ActivtyUtil.openToast(DoorBellSettingActivity.this, getString(R.string.device_delete_false));
                }
                return;
            }
            Log.d("LinkBell", "station connect success" + errorCode);
            if (errorCode == 0) {
                mHandle = handle;
                // Only a negative send result is handled here. Success for either action comes
                // from the command's own callbacks: StationRestoreToFactoryCommand for action 1
                // and stationDeleteDevCommand for action 2.
                if (mAction == 1) {
                    StationRestoreToFactoryCommand restoreToFactoryCommand = new StationRestoreToFactoryCommand(mHandle, new ECRestoreToFactoryParam());
                    int result = ECCommander.getInstance().send(restoreToFactoryCommand);
                    if (result < 0) {
                        //command error
                        mLoadingDialog.toDismiss();
                        showRestoreToFactoryFailOrSuccessDialog(getString(R.string.doorbell_setting_restore_result), getString(R.string.doorbell_setting_restore_result_fail));
                    }
                } else if (mAction == 2) {
                    // The command identifies the paired device by MAC and the parent by uid; both
                    // come from the values saved in start.
                    ESdeleteDevParam param = new ESdeleteDevParam();
                    param.setDevMac(mMac);
                    param.setmUid(mUid);
                    int result = ECCommander.getInstance().send(new stationDeleteDevCommand(mHandle, param));
                    if (result < 0) {
                        mLoadingDialog.toDismiss();
                        showRestoreToFactoryFailOrSuccessDialog(getString(R.string.device_delete_false), getString(R.string.device_delete_failed_msg));
                    }
                }
            } else {
                Log.d("LinkBell", "station errorCode:" + errorCode);
                // 连接失败
                mLoadingDialog.toDismiss();
                onConnectFail(errorCode, uid);
            }
        }

        /**
         * Same handling as the EasyCam connector: a cancel() finishes, a timeout is reported as
         * code -1.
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
     * Sent on an EasyCam session. Success needs no work because onConnectResult already showed the
     * success dialog. Failure logs the session out and may offer a retry.
     */
    private class EasyCamRestoreToFactoryCommand extends ECRestoreToFactoryCommand {

        private EasyCamRestoreToFactoryCommand(int sessionId, ECRestoreToFactoryParam param) {
            super(sessionId, param);
        }

        @Override
        protected void onCommandSuccess(ECRestoreToFactoryCommand cmd,
                                        ECRestoreToFactoryParam param) {
        }

        @Override
        protected void onCommandFail(int errCode) {
            toConnectTimeOut(errCode);
        }
    }

    /**
     * On success it shows the success dialog, then rewrites the device row with its paired-device
     * list emptied.
     */
    private class StationRestoreToFactoryCommand extends ESRestoreToFactoryCommand {

        public StationRestoreToFactoryCommand(int sessionId, ECRestoreToFactoryParam param) {
            super(sessionId, param);
        }

        @Override
        protected void onCommandSuccess(ESRestoreToFactoryCommand cmd, ECRestoreToFactoryParam param) {
            super.onCommandSuccess(cmd, param);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showRestoreToFactoryFailOrSuccessDialog(getString(R.string.doorbell_setting_restore_result), getString(R.string.doorbell_setting_restore_result_success));
            }
            if (mUid != null) {
                Cursor cursor = null;
                try {
                    cursor = mDBHelper.query(mUid);
                    cursor.moveToFirst();

                    // Columns 1 to 12 are copied by position into their named keys, so this relies
                    // on the query returning columns in that order. pairedDevList is written as an
                    // empty string. Any exception is only printed, and the success dialog has
                    // already been shown.
                    ContentValues values = new ContentValues();
                    values.put("devType", cursor.getInt(1));
                    values.put("devName", cursor.getString(2));
                    values.put("uid", cursor.getString(3));
                    values.put("userName", cursor.getString(4));

                    values.put("password", cursor.getString(5));
                    values.put("notification", cursor.getString(6));
                    values.put("lockId", cursor.getString(7));
                    values.put("reserve2", cursor.getInt(8));
                    values.put("msgToken", cursor.getString(9));
                    values.put("reserve3", cursor.getInt(10));
                    values.put("productName", cursor.getString(11));
                    values.put("modelName", cursor.getString(12));
                    values.put("pairedDevList", "");
                    mDBHelper.update(values, mUid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        @Override
        protected void onCommandFail(int errCode) {
            super.onCommandFail(errCode);
            toConnectTimeOut(errCode);
        }
    }

    /**
     * Runs after a station-side delete. Success logs out with FINISH, removes the deleted MAC from
     * the stored paired-device list, shows a toast and closes. Failure logs out with FAIL and
     * shows a toast without closing.
     */
    class stationDeleteDevCommand extends ESdeleteDevCommand {

        public stationDeleteDevCommand(int sessionId, ESdeleteDevParam param) {
            super(sessionId, param);
        }

        @Override
        protected void onCommandSuccess(ESdeleteDevCommand cmd, ESdeleteDevParam info) {
            super.onCommandSuccess(cmd, info);
            // With FINISH, ECTerminateTask also calls finish after logout, so the screen closes
            // even if the block below is skipped because the activity is already finishing.
            terminateConnection(mHandle, TERMINATE_TYPE_FINISH);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                // onDestroy nulls mDBHelper, so a helper is created again if this callback arrives
                // afterwards.
                if (mDBHelper == null) {
                    mDBHelper = new DevListDatabaseHelper(DoorBellSettingActivity.this);
                }
                Cursor cursor = null;
                ArrayList<ESDevListParam.ESDevListInfo> stationDeviceArray = new ArrayList<>();
                try {
                    cursor = mDBHelper.query(mUid);
                    cursor.moveToFirst();
                    String stationDeviceList = cursor.getString(13);
                    Log.e("tan", "deviceJson " + stationDeviceList);
                    if (!TextUtils.isEmpty(stationDeviceList)) {
                        Type listType = new TypeToken<ArrayList<ESDevListParam.ESDevListInfo>>() {
                        }.getType();
                        try {
                            // If parsing fails, the empty list created above remains, its size is
                            // 0, and the row is not rewritten.
                            stationDeviceArray = new Gson().fromJson(stationDeviceList, listType);
                        } catch (Exception e) {
                            Log.d("LinkBell", "DoorBellSettingActivity:" + e.getMessage());
                        }
                    }

                    // Only the first entry whose MAC matches is removed. For example, a stored
                    // list of A and B becomes a JSON list of B when A is deleted, and a list
                    // holding only A becomes the empty string. The other columns, including
                    // subscriptionTime from column 14, are copied by position.
                    if (stationDeviceArray.size() > 0) {
                        Iterator<ESDevListParam.ESDevListInfo> iterator = stationDeviceArray.iterator();
                        while (iterator.hasNext()) {
                            ESDevListParam.ESDevListInfo devInfo = iterator.next();
                            if (devInfo.mDevMac.equals(info.getDevMac())){
                                iterator.remove();
                                break;
                            }
                        }
                        String pairedDevList;
                        if (stationDeviceArray.size() > 0) {
                            pairedDevList = new Gson().toJson(stationDeviceArray);
                        } else {
                            pairedDevList = "";
                        }
                        ContentValues values = new ContentValues();
                        values.put("devType", cursor.getInt(1));
                        values.put("devName", cursor.getString(2));
                        values.put("uid", cursor.getString(3));
                        values.put("userName", cursor.getString(4));
                        values.put("password", cursor.getString(5));
                        values.put("notification", cursor.getString(6));
                        values.put("lockId", cursor.getString(7));
                        values.put("reserve2", cursor.getInt(8));
                        values.put("msgToken", cursor.getString(9));
                        values.put("reserve3", cursor.getInt(10));
                        values.put("productName", cursor.getString(11));
                        values.put("modelName", cursor.getString(12));
                        values.put("pairedDevList", pairedDevList);
                        values.put("subscriptionTime", cursor.getString(14));
                        mDBHelper.update(values, mUid);
                    }
                } catch (Exception e) {
                }
                if (cursor != null) {
                    cursor.close();
                }
                ActivtyUtil.openToast(DoorBellSettingActivity.this, getString(R.string.device_delete_success));
                finish();
            }
        }

        @Override
        protected void onCommandFail(int errCode) {
            super.onCommandFail(errCode);
            terminateConnection(mHandle, TERMINATE_TYPE_FAIL);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                ActivtyUtil.openToast(DoorBellSettingActivity.this, getString(R.string.device_delete_false));
            }
        }
    }

    /**
     * Dismisses the loading dialog while the window is still attached, then closes the database
     * helper and drops it.
     */
    @Override protected void onDestroy() {
        if (mLoadingDialog != null) {
            mLoadingDialog.toDismiss();
        }

        if (mDBHelper != null) {
            mDBHelper.close();
            mDBHelper = null;
        }
        super.onDestroy();
    }

    /**
     * Holds the activity weakly, so a queued delete result cannot keep a destroyed activity in
     * memory. A message arriving after the activity has been collected is dropped.
     */
    private static class MyHandler extends Handler {

        private WeakReference<DoorBellSettingActivity> reference;

        private MyHandler(DoorBellSettingActivity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DoorBellSettingActivity activity = reference.get();
            if (activity != null) {
                activity.handleMsg(msg);
            }
        }
    }
}
