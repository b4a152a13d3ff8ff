/*
 * Shows the devices stored in the device table as a draggable list, probes each device's online
 * state with a one-shot peer login, and routes each row or station-grid button to another screen
 * through an intent carrying the row's uid, credentials and type. mDeviceList is the same list
 * object the adapter renders, so every load and move changes it in place and then notifies the
 * adapter. loadDeviceList rebuilds it on every resume, after a device is added and after a push
 * toggle. Each status probe reports back through onStatusResult, which releases a successful
 * session on a background task. The broadcast receiver is registered in onCreate and unregistered
 * in onDestroy.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ESDevListParam;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.DeviceListAdapter;
import com.rallaria.linkbell.sdk.adapter.DrawerListAdapter;
import com.rallaria.linkbell.sdk.model.DeviceItemInfo;
import com.rallaria.linkbell.sdk.model.DrawerListItemInfo;
import com.rallaria.linkbell.sdk.service.LinkBellService;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.FileCache;
import com.rallaria.linkbell.sdk.util.SimpleItemTouchHelperCallback;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The home screen: the devices stored in tb_device_list in their sort order (a long press drags a
 * row to a new place), each row's buttons, the side drawer with the app's screens, and the notices
 * the call and add flows broadcast.
 */
public class DoorBellMainActivity extends AppCompatActivity implements DeviceListAdapter.DeviceListOnClickListener,
        DeviceListAdapter.StationDeviceOnClickListener, SimpleItemTouchHelperCallback.onSwipeStartListener {

    /**
     * Thirty seconds in milliseconds, passed as the timeout to both the camera and station status
     * connectors.
     */
    static final int CONNECT_TIMEOUT = 30 * 1000;

    private DrawerLayout mDrawerLayout;
    private RecyclerView mDeviceListView;
    private View mEmptyView;
    private TextView mMissedCallView;
    private DeviceListAdapter mDeviceListAdapter;
    /**
     * The adapter is given this exact list in onCreate, and loadDeviceList and onItemMove change
     * it in place, so assigning a new list here would leave the adapter drawing the old one.
     */
    private List<DeviceItemInfo> mDeviceList = new ArrayList<>();
    private FileCache mThumbnailCache;
    /**
     * The uid behind the missed-call banner, set by showMissedCall and never cleared; the
     * full-screen broadcast hides the banner only when its uid matches this one.
     */
    private String mMissedCallUid;

    /**
     * Registered without a handler, so onReceive runs on the main thread and may touch views and
     * the list directly.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action.show_missed_call".equals(action)) {
                // A missing MSG_TIME extra becomes 0, which is still formatted as a clock time.
                showMissedCall(intent.getStringExtra("UID"), intent.getStringExtra("DEV_NAME"),
                        intent.getLongExtra("MSG_TIME", 0));
            } else if ("action_full_screen_onclick".equals(action)) {
                // The call was opened from its notification, so it is no longer missed.
                if (intent.getStringExtra("UID") != null && intent.getStringExtra("UID").equals(mMissedCallUid)) {
                    mMissedCallView.setVisibility(View.GONE);
                }
            } else if ("action_add_device_success".equals(action)) {
                // The reload re-reads every row, not just the new one, so it also starts a fresh
                // status probe for every device.
                loadDeviceList();
            } else if ("action.show_solar_panel_installation".equals(action)) {
                new CustomAlertDialog.Builder(DoorBellMainActivity.this)
                        .setTitle(R.string.main_solar_panel_installation_title)
                        .setMessage(R.string.main_solar_panel_installation_message)
                        .setPositiveButton(R.string.btn_ok, (dialog, which) -> dialog.dismiss())
                        .create().show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_door_bell_main);
        // loadDeviceList reads each row's picture from this cache under the key "Thumbnail_" + uid
        // + "_large".
        mThumbnailCache = new FileCache(this);
        mEmptyView = findViewById(R.id.layout_device_list_empty);
        mMissedCallView = findViewById(R.id.tv_main_missed_call);
        // Tapping the banner both dismisses it and opens the messages screen.
        mMissedCallView.setOnClickListener(v -> {
            v.setVisibility(View.GONE);
            startActivity(new Intent(this, MessagesActivity.class));
        });
        mDeviceListView = (RecyclerView) findViewById(R.id.rv_device_list);
        mDeviceListView.setLayoutManager(new LinearLayoutManager(this));
        // The activity is both the row-button listener passed here and the station-grid listener
        // set on the next line.
        mDeviceListAdapter = new DeviceListAdapter(this, mDeviceList, this);
        mDeviceListAdapter.setOnStationItemClickListener(this);
        mDeviceListView.setAdapter(mDeviceListAdapter);
        // This activity is the callback's listener, so onItemMove and onSwipeEnd below receive the
        // drag events.
        new ItemTouchHelper(new SimpleItemTouchHelperCallback(this)).attachToRecyclerView(mDeviceListView);
        initDrawer();

        IntentFilter filter = new IntentFilter();
        filter.addAction("action.show_missed_call");
        filter.addAction("action_full_screen_onclick");
        filter.addAction("action_add_device_success");
        filter.addAction("action.show_solar_panel_installation");
        // The RECEIVER_NOT_EXPORTED flag exists from API 33 and keeps other apps' broadcasts out;
        // older versions instead limit senders to apps that hold the package's PROCESS_PUSH_MSG
        // permission.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter, getPackageName() + ".permission.PROCESS_PUSH_MSG", null);
        }
        // The push and ring service runs while the app does.
        startService(new Intent(this, LinkBellService.class));
    }

    private void initDrawer() {
        mDrawerLayout = findViewById(R.id.drawer_layout_main);
        // The toggle keeps the action-bar icon in step with the drawer once it is added as a
        // drawer listener and syncState has run.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_menu_open, R.string.drawer_menu_close);
        mDrawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        if (getSupportActionBar() != null) {
            // The home button this enables arrives in onOptionsItemSelected as android.R.id.home,
            // which opens the drawer.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        List<DrawerListItemInfo> menu = new ArrayList<>();
        // The click handler below compares the row id the ListView reports against these menu ids,
        // so an item's id and not its position picks its screen.
        menu.add(new DrawerListItemInfo(DrawerListItemInfo.DRAWER_MENU_ID_MESSAGE, null, getString(R.string.drawer_menu_name_message)));
        menu.add(new DrawerListItemInfo(DrawerListItemInfo.DRAWER_MENU_ID_MEDIA, null, getString(R.string.drawer_menu_name_media)));
        menu.add(new DrawerListItemInfo(DrawerListItemInfo.DRAWER_MENU_ID_SETTINGS, null, getString(R.string.drawer_menu_name_setting)));
        menu.add(new DrawerListItemInfo(DrawerListItemInfo.DRAWER_MENU_ID_FAQ, null, getString(R.string.drawer_menu_name_faq)));
        menu.add(new DrawerListItemInfo(DrawerListItemInfo.DRAWER_MENU_ID_ABOUT, null, getString(R.string.drawer_menu_name_about)));
        ListView drawerList = findViewById(R.id.lv_main_drawer);
        drawerList.setAdapter(new DrawerListAdapter(this, menu));
        drawerList.setOnItemClickListener((parent, view, position, id) -> {
            Class<?> target;
            if (id == DrawerListItemInfo.DRAWER_MENU_ID_MESSAGE) {
                target = MessagesActivity.class;
            } else if (id == DrawerListItemInfo.DRAWER_MENU_ID_MEDIA) {
                target = AlbumActivity.class;
            } else if (id == DrawerListItemInfo.DRAWER_MENU_ID_SETTINGS) {
                target = SettingActivity.class;
            } else if (id == DrawerListItemInfo.DRAWER_MENU_ID_FAQ) {
                target = FAQActivity.class;
            } else {
                target = AboutActivity.class;
            }
            // Closing the drawer before leaving means it is already shut when the user comes back.
            mDrawerLayout.closeDrawers();
            startActivity(new Intent(this, target));
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first show and on every return from another screen, so the list and the online
        // states are refreshed each time.
        loadDeviceList();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.door_bell_main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            mDrawerLayout.openDrawer(findViewById(R.id.lv_main_drawer));
        } else if (id == R.id.action_main_add_device) {
            // A null station uid means a plain device is added rather than a child of a station.
            startDeviceSelect(null);
        } else if (id == R.id.action_main_network_check) {
            ArrayList<String> uidList = new ArrayList<>();
            // The network check screen receives every listed uid, in the list's current order.
            for (DeviceItemInfo info : mDeviceList) {
                uidList.add(info.mUid);
            }
            startActivity(new Intent(this, NetworkDetectActivity.class).putStringArrayListExtra("uidList", uidList));
        } else if (id == R.id.action_main_push_diagnosis) {
            startActivity(new Intent(this, FCMDiagnosisActivity.class));
        } else if (id == R.id.action_main_push_guide) {
            startActivity(new Intent(this, AppPushGuideActivity.class));
        } else if (id == R.id.action_main_push_help) {
            startActivity(new Intent(this, AppPushHelpActivity.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The device-type screen of the configured vendor; with a station uid it adds a child device.
     */
    private void startDeviceSelect(String stationUid) {
        // The default screen applies to any vendor setting other than the two checked below.
        Class<?> target = DeviceSelectActivity.class;
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_BESTHOME)) {
            target = BestHomeDeviceSelectActivity.class;
        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NONE)) {
            target = DeviceSelectTwoActivity.class;
        }
        Intent intent = new Intent(this, target);
        if (stationUid != null) {
            intent.putExtra("isStationDev", true);
            intent.putExtra("StationUID", stationUid);
        }
        startActivity(intent);
    }

    private void showMissedCall(String uid, String devName, long time) {
        mMissedCallUid = uid;
        // For example, a call at 14:05 local time shows as "14:05"; the date part is dropped.
        String when = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(time));
        mMissedCallView.setText(getString(R.string.main_missed_call, devName, when));
        mMissedCallView.setVisibility(View.VISIBLE);
    }

    /**
     * Reads every stored device by column position, as DevListDatabaseHelper orders them.
     */
    private void loadDeviceList() {
        // Clearing first lets this run repeatedly without duplicating rows.
        mDeviceList.clear();
        DevListDatabaseHelper dbHelper = new DevListDatabaseHelper(this);
        // Columns are read by position 1 to 15 and column 0 is skipped, so the field mapping
        // depends on the column order of the helper's query; changing that order would put values
        // in the wrong fields.
        Cursor cursor = dbHelper.loadAllSortName();
        while (cursor.moveToNext()) {
            DeviceItemInfo info = new DeviceItemInfo();
            info.mDevType = cursor.getInt(1);
            info.mDevName = cursor.getString(2);
            info.mUid = cursor.getString(3);
            info.mUserName = cursor.getString(4);
            info.mPassword = cursor.getString(5);
            info.mHasSetupDone = cursor.getInt(6);
            info.mLockId = cursor.getString(7);
            info.mNotficationToken = cursor.getInt(8);
            info.mMsgToken = cursor.getString(9);
            info.mVerCode = cursor.getInt(10);
            info.mProductName = cursor.getString(11);
            info.mModelName = cursor.getString(12);
            info.mPairedDevList = cursor.getString(13);
            info.mSubscriptionTime = cursor.getString(14);
            info.mIsVthreeDevice = cursor.getInt(15);
            info.mImg = mThumbnailCache.getBitmap("Thumbnail_" + info.mUid + "_large");
            mDeviceList.add(info);
            // The probe answers later through a connector callback, which writes the online state
            // into this same object.
            checkOnlineStatus(info);
        }
        cursor.close();
        dbHelper.close();
        // The whole list is redrawn because rows may have been added, removed or reordered.
        mDeviceListAdapter.notifyDataSetChanged();
        // The empty placeholder and the list are shown as opposites, so exactly one of them is
        // visible.
        mEmptyView.setVisibility(mDeviceList.isEmpty() ? View.VISIBLE : View.GONE);
        mDeviceListView.setVisibility(mDeviceList.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Nothing is needed when a drag starts; the order changes in onItemMove and is saved in
     * onSwipeEnd.
     */
    @Override
    public void onSwipeStar() {
    }

    @Override
    public void onItemMove(int mStartPos, int mEndPos) {
        // Negative positions, as RecyclerView reports for a row without a position, are ignored.
        if (mStartPos < 0 || mEndPos < 0) {
            return;
        }
        // Removing then inserting moves one row: for [A, B, C, D] and a move from 0 to 2, removing
        // A gives [B, C, D] and inserting at 2 gives [B, C, A, D].
        mDeviceList.add(mEndPos, mDeviceList.remove(mStartPos));
        // Only the moved row is animated; the other rows keep their old position tags until
        // onSwipeEnd rebinds them.
        mDeviceListAdapter.notifyItemMoved(mStartPos, mEndPos);
    }

    /**
     * Stores the dragged order as SortId, the top row highest, and binds the rows again so that
     * each button's tag is its new position.
     */
    @Override
    public void onSwipeEnd() {
        DevListDatabaseHelper dbHelper = new DevListDatabaseHelper(this);
        for (int i = 0; i < mDeviceList.size(); i++) {
            ContentValues values = new ContentValues();
            // For three devices the top row gets SortId 3, the next 2 and the last 1.
            values.put("SortId", mDeviceList.size() - i);
            // Each row is written by uid, unchanged ones included, so the stored order always
            // matches the whole list.
            dbHelper.update(values, mDeviceList.get(i).mUid);
        }
        dbHelper.close();
        mDeviceListAdapter.notifyDataSetChanged();
    }

    /**
     * Connects to the device once to show whether it is online, then logs out again. A station
     * (type 14) is reached through its own login.
     */
    private void checkOnlineStatus(DeviceItemInfo info) {
        // The row shows the checking state until the connector calls back.
        info.mOnlineStatus = DeviceItemInfo.DEV_ONLINE_STATUS_CHECKING;
        if (info.mDevType == 14) {
            // The two connectors take their arguments in different orders: the station call passes
            // an empty string before the password, while the camera call passes the broadcast
            // address from BroastAddr after it.
            new StationStatusConnector(info).start(7, info.mUid, "", info.mPassword, CONNECT_TIMEOUT, 0, 0);
        } else {
            new EasyCamStatusConnector(info).start(7, info.mUid, info.mPassword,
                    BroastAddr.getAddr(getApplicationContext()), CONNECT_TIMEOUT, 0, 0);
        }
    }

    /**
     * Only a successful login holds a session to release, so only that case starts a logout; a
     * cancelled probe arrives with handle -1 and the timeout code and ends up offline.
     */
    private void onStatusResult(DeviceItemInfo info, int handle, int errorCode, boolean isStation) {
        if (errorCode == ECPeerConnector.LOGIN_RESULT_SUCCESS) {
            info.mOnlineStatus = DeviceItemInfo.DEV_ONLINE_STATUS_ONLINE;
            // The flag picks logoutStation or logOut to match the kind of login that made the
            // handle.
            new ECTerminateTask(handle, isStation).execute();
        } else {
            info.mOnlineStatus = DeviceItemInfo.DEV_ONLINE_STATUS_OFFLINE;
        }
        // The whole list is redrawn because the row's position may have changed since the probe
        // started.
        mDeviceListAdapter.notifyDataSetChanged();
    }

    /**
     * The row buttons; v carries the row position as its tag.
     */
    @Override
    public void OnClick(View v, int opType) {
        // The tag is read as the row's index in mDeviceList, which onSwipeEnd keeps current after
        // a drag by rebinding every row.
        DeviceItemInfo info = mDeviceList.get((Integer) v.getTag());
        Intent intent;
        switch (opType) {
            case DeviceListAdapter.DEV_LIST_BTN_THUMBNAIL:
                intent = ringIntent(info, info.mDevName, info.mDevType, null, null);
                break;
            case DeviceListAdapter.DEV_LIST_BTN_SETTING:
                intent = settingIntent(info, info.mDevName, info.mDevType, null, null);
                break;
            case DeviceListAdapter.DEV_LIST_BTN_REMOTE_PLAYBACK:
                // The same 300 test sets isVthreeDevice in settingIntent, so playback and settings
                // pick the same device family.
                if (info.mIsVthreeDevice == 300) {
                    intent = new Intent(this, VthreeRemoteSdCardActivity.class).putExtra("UID", info.mUid);
                } else {
                    intent = new Intent(this, RemoteSdCardActivity.class).putExtra("UID", info.mUid)
                            .putExtra("isStationDev", false);
                }
                break;
            case DeviceListAdapter.DEV_LIST_BTN_ALARM:
                intent = new Intent(this, PIRSettingActivity.class).putExtra("UID", info.mUid)
                        .putExtra("DEV_TYPE", info.mDevType);
                break;
            case DeviceListAdapter.DEV_LIST_BTN_DISTURB:
                // This button starts no screen: the task toggles push on a background thread and
                // reloads the list when it is done.
                new SubscribeTask(info).execute();
                return;
            case DeviceListAdapter.DEV_LIST_BTN_MESSAGE_STATION:
                intent = new Intent(this, DeviceMessageActivity.class).putExtra("UID", info.mUid)
                        .putExtra("DEV_NAME", info.mDevName).putExtra("DEV_TYPE", info.mDevType);
                break;
            // Button types not listed here are ignored.
            default:
                return;
        }
        startActivity(intent);
    }

    /**
     * A station row's grid: tag is the child's index, posit the button (0 image, 2 settings,
     * 3 remote play, 4 alarm, 7 add a child).
     */
    @Override
    public void itemOnClick(int tag, int posit, int position, List<ESDevListParam.ESDevListInfo> stationList) {
        // position is the station's row; its uid and credentials reach the child screens, while
        // name, type, MAC and serial number come from the child.
        DeviceItemInfo station = mDeviceList.get(position);
        // Checked before the bounds test because the add button belongs to no child, so its tag
        // need not index stationList.
        if (posit == DeviceListAdapter.DEV_LIST_BTN_ADD_STATION) {
            startDeviceSelect(station.mUid);
            return;
        }
        // With two children, for example, a tag of 2 or more is ignored.
        if (tag >= stationList.size()) {
            return;
        }
        ESDevListParam.ESDevListInfo child = stationList.get(tag);
        Intent intent;
        if (posit == DeviceListAdapter.DEV_LIST_BTN_THUMBNAIL) {
            intent = ringIntent(station, child.mDevName, child.mDevType, child.mDevMac, child.mDevSn);
        } else if (posit == DeviceListAdapter.DEV_LIST_BTN_SETTING) {
            intent = settingIntent(station, child.mDevName, child.mDevType, child.mDevMac, child.mDevSn);
        } else if (posit == DeviceListAdapter.DEV_LIST_BTN_REMOTE_PLAYBACK) {
            intent = new Intent(this, RemoteSdCardActivity.class).putExtra("UID", station.mUid)
                    .putExtra("isStationDev", true).putExtra("macDev", child.mDevMac).putExtra("DEV_SN", child.mDevSn);
        } else if (posit == DeviceListAdapter.DEV_LIST_BTN_ALARM) {
            intent = new Intent(this, PIRSettingActivity.class).putExtra("UID", station.mUid)
                    .putExtra("DEV_TYPE", child.mDevType).putExtra("DEV_MAC", child.mDevMac);
        } else {
            return;
        }
        startActivity(intent);
    }

    /**
     * The login credentials always come from the stored row; MAC and serial number are null for a
     * plain device and name a station child otherwise.
     */
    private Intent ringIntent(DeviceItemInfo info, String devName, int devType, String mac, String sn) {
        return new Intent(this, RingActivity.class).putExtra("FROM", "DEVICE_LIST").putExtra("UID", info.mUid)
                .putExtra("USERNAME", info.mUserName).putExtra("PASSWORD", info.mPassword)
                .putExtra("DEV_NAME", devName).putExtra("DEV_TYPE", devType).putExtra("MAC", mac).putExtra("SN", sn);
    }

    /**
     * The notification state and tokens come from the stored row, so the settings screen starts
     * from what loadDeviceList last read.
     */
    private Intent settingIntent(DeviceItemInfo info, String devName, int devType, String mac, String sn) {
        return new Intent(this, DoorBellSettingActivity.class).putExtra("UID", info.mUid)
                .putExtra("DEV_NAME", devName).putExtra("DEV_TYPE", devType)
                .putExtra("NEW_FW", info.mNewFWCheckStatus).putExtra("macDev", mac).putExtra("DEV_SN", sn)
                .putExtra("MsgToken", info.mMsgToken).putExtra("NotToken", info.mNotficationToken)
                .putExtra("HasNotificationSubscribed", info.mHasSetupDone)
                .putExtra("isVthreeDevice", info.mIsVthreeDevice == 300);
    }

    /**
     * Holds the row object so a result arriving later updates that row's online state.
     */
    private class EasyCamStatusConnector extends ECPeerConnector {
        private DeviceItemInfo mInfo;

        EasyCamStatusConnector(DeviceItemInfo info) {
            mInfo = info;
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            setLogoutComplete();
            onStatusResult(mInfo, handle, errorCode, false);
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            // A cancel is reported as a timeout whether or not it timed out, so the row shows
            // offline and no logout is attempted.
            onStatusResult(mInfo, -1, LOGIN_RESULT_TIMEOUT, false);
        }
    }

    /**
     * Like the camera connector, but its results are compared against ECPeerConnector's codes and
     * marked as a station so the station logout is used.
     */
    private class StationStatusConnector extends ESPeerConnector {
        private DeviceItemInfo mInfo;

        StationStatusConnector(DeviceItemInfo info) {
            mInfo = info;
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            setLogoutComplete();
            onStatusResult(mInfo, handle, errorCode, true);
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            onStatusResult(mInfo, -1, ECPeerConnector.LOGIN_RESULT_TIMEOUT, true);
        }
    }

    /**
     * Static, so a pending logout keeps no reference to the activity; the logout call runs off the
     * main thread.
     */
    private static class ECTerminateTask extends AsyncTask<Void, Void, Void> {
        private int mLocalHandle;
        private boolean mIsStation;

        ECTerminateTask(int handle, boolean isStation) {
            mLocalHandle = handle;
            mIsStation = isStation;
        }

        @Override
        protected Void doInBackground(Void... params) {
            int result = mIsStation ? EasyCamApi.getInstance().logoutStation(mLocalHandle)
                    : EasyCamApi.getInstance().logOut(mLocalHandle);
            // The return value is only logged; nothing reacts to a failed logout.
            Log.d("LinkBell", "logout complete, return = " + result + ", handle = " + mLocalHandle);
            return null;
        }
    }

    /**
     * Turns the device's push notifications off when they are on, else on with the phone's push
     * token ("LBCS" devices use the DPS token), and stores the result in tb_device_list.
     */
    private class SubscribeTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Inner class, since it reads preferences and opens the database through the activity.
         */
        private DeviceItemInfo mInfo;

        SubscribeTask(DeviceItemInfo info) {
            mInfo = info;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            String uid = mInfo.mUid;
            ContentValues values = new ContentValues();
            int res;
            // Only a stored value of 1 counts as subscribed; any other value takes the subscribe
            // branch.
            if (mInfo.mHasSetupDone == 1) {
                res = EasyCamApi.getInstance().unSubscribe(uid, AppConstants.getAppName(uid),
                        AppConstants.getPushArg(uid), mInfo.mMsgToken, mInfo.mNotficationToken);
                values.put("notification", 0);
            } else {
                // A missing stored token becomes an empty string, which is still sent to
                // subscribeMessage.
                String token = uid.startsWith("LBCS")
                        ? getSharedPreferences("DPS_INFO", MODE_PRIVATE).getString("DPS_TOKEN", "")
                        : getSharedPreferences("FCM_INFO", MODE_PRIVATE).getString("FCM_TOKEN_LACS", "");
                res = EasyCamApi.getInstance().subscribeMessage(uid, AppConstants.getAppName(uid),
                        AppConstants.getPushArg(uid), token, mInfo.mDevName, mInfo.mNotficationToken);
                values.put("notification", 1);
                // The token used is stored with the row under msgToken.
                values.put("msgToken", token);
            }
            // The stored state changes only when the call returns 0, so after a failure the reload
            // shows the old setting.
            if (res == 0) {
                DevListDatabaseHelper dbHelper = new DevListDatabaseHelper(DoorBellMainActivity.this);
                dbHelper.update(values, uid);
                dbHelper.close();
            }
            return res;
        }

        @Override
        protected void onPostExecute(Integer res) {
            // A failure is only logged; the user sees no message.
            if (res != 0) {
                Log.d("LinkBell", "push subscription change failed: " + res);
            }
            // The reload is skipped while the activity is finishing, so no views of a closing
            // screen are touched; otherwise it also restarts every status probe.
            if (!isFinishing()) {
                loadDeviceList();
            }
        }
    }
}
