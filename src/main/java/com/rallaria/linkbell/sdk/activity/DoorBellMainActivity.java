package com.rallaria.linkbell.sdk.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.DeviceListAdapter;
import com.rallaria.linkbell.sdk.model.DeviceItemInfo;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.FileCache;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: the devices stored in tb_device_list, in their sort order.
 */
public class DoorBellMainActivity extends AppCompatActivity implements DeviceListAdapter.DeviceListOnClickListener {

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
            info.mOnlineStatus = DeviceItemInfo.DEV_ONLINE_STATUS_UNKNOWN;
            info.mImg = mThumbnailCache.getBitmap("Thumbnail_" + info.mUid + "_large");
            mDeviceList.add(info);
        }
        cursor.close();
        dbHelper.close();
        mDeviceListAdapter.notifyDataSetChanged();
        mEmptyView.setVisibility(mDeviceList.isEmpty() ? View.VISIBLE : View.GONE);
        mDeviceListView.setVisibility(mDeviceList.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * The row buttons; each issue that brings a target screen joins its button here.
     */
    @Override
    public void OnClick(View v, int opType) {
        Log.d("LinkBell", "device list button " + opType + " on row " + v.getTag());
    }
}
