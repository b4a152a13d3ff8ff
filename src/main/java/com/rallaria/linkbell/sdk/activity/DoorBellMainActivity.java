package com.rallaria.linkbell.sdk.activity;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.DeviceListAdapter;
import com.rallaria.linkbell.sdk.model.DeviceItemInfo;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.FileCache;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: the devices stored in tb_device_list, in their sort order.
 */
public class DoorBellMainActivity extends AppCompatActivity implements DeviceListAdapter.DeviceListOnClickListener {

    static final int CONNECT_TIMEOUT = 30 * 1000;

    private RecyclerView mDeviceListView;
    private View mEmptyView;
    private DeviceListAdapter mDeviceListAdapter;
    private List<DeviceItemInfo> mDeviceList = new ArrayList<>();
    private FileCache mThumbnailCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_door_bell_main);
        mThumbnailCache = new FileCache(this);
        mEmptyView = findViewById(R.id.layout_device_list_empty);
        mDeviceListView = (RecyclerView) findViewById(R.id.rv_device_list);
        mDeviceListView.setLayoutManager(new LinearLayoutManager(this));
        mDeviceListAdapter = new DeviceListAdapter(this, mDeviceList, this);
        mDeviceListView.setAdapter(mDeviceListAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadDeviceList();
    }

    /**
     * Reads every stored device by column position, as DevListDatabaseHelper orders them.
     */
    private void loadDeviceList() {
        mDeviceList.clear();
        DevListDatabaseHelper dbHelper = new DevListDatabaseHelper(this);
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
            checkOnlineStatus(info);
        }
        cursor.close();
        dbHelper.close();
        mDeviceListAdapter.notifyDataSetChanged();
        mEmptyView.setVisibility(mDeviceList.isEmpty() ? View.VISIBLE : View.GONE);
        mDeviceListView.setVisibility(mDeviceList.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Connects to the device once to show whether it is online, then logs out again. A station
     * (type 14) is reached through its own login.
     */
    private void checkOnlineStatus(DeviceItemInfo info) {
        info.mOnlineStatus = DeviceItemInfo.DEV_ONLINE_STATUS_CHECKING;
        if (info.mDevType == 14) {
            new StationStatusConnector(info).start(7, info.mUid, "", info.mPassword, CONNECT_TIMEOUT, 0, 0);
        } else {
            new EasyCamStatusConnector(info).start(7, info.mUid, info.mPassword,
                    BroastAddr.getAddr(getApplicationContext()), CONNECT_TIMEOUT, 0, 0);
        }
    }

    private void onStatusResult(DeviceItemInfo info, int handle, int errorCode, boolean isStation) {
        if (errorCode == ECPeerConnector.LOGIN_RESULT_SUCCESS) {
            info.mOnlineStatus = DeviceItemInfo.DEV_ONLINE_STATUS_ONLINE;
            new ECTerminateTask(handle, isStation).execute();
        } else {
            info.mOnlineStatus = DeviceItemInfo.DEV_ONLINE_STATUS_OFFLINE;
        }
        mDeviceListAdapter.notifyDataSetChanged();
    }

    private class EasyCamStatusConnector extends ECPeerConnector {
        private DeviceItemInfo mInfo;

        EasyCamStatusConnector(DeviceItemInfo info) {
            mInfo = info;
        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int resultCode) {
            setLogoutComplete();
            onStatusResult(mInfo, handle, resultCode, false);
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            onStatusResult(mInfo, -1, LOGIN_RESULT_TIMEOUT, false);
        }
    }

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
        protected void onConnectCancelled(String uid, boolean fromTimeout) {
            onStatusResult(mInfo, -1, ECPeerConnector.LOGIN_RESULT_TIMEOUT, true);
        }
    }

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
            Log.d("LinkBell", "logout complete, return = " + result + ", handle = " + mLocalHandle);
            return null;
        }
    }

    /**
     * The row buttons; each issue that brings a target screen joins its button here.
     */
    @Override
    public void OnClick(View v, int opType) {
        Log.d("LinkBell", "device list button " + opType + " on row " + v.getTag());
    }
}
