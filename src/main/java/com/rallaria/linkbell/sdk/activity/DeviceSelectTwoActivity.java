/*
 * Shows the kinds of device the user can add, as a vertical list grouped under section titles.
 * onCreate reads the isStationDev and StationUID extras, sets up the toolbar and then calls
 * initData. initData builds a list of section titles and a matching list of child lists, where
 * index i of one belongs with index i of the other. It hands both lists and the two extras to
 * RecyclerViewDeviceAdapter. When isStationDev is true, the station title and the C2, C1 and
 * station entries are left out, so there are two titles but still three child lists, the last one
 * empty.
 */
package com.rallaria.linkbell.sdk.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.RecyclerViewDeviceAdapter;
import com.rallaria.linkbell.sdk.model.DeviceSelectItemInfo;
import com.rallaria.linkbell.sdk.util.ImmersionBarUtil;

import java.util.ArrayList;

public class DeviceSelectTwoActivity extends SwipeBackBaseActivity {

    private Toolbar mToolbar;
    private TextView mTitleBar;
    private RecyclerView mDeviceRecyclerView;

    private RecyclerViewDeviceAdapter mRecyclerViewDeviceAdapter;

    /**
     * Section titles, in the same order as the groups in mChildrenDeviceList: camera, doorbell
     * and, unless isStationDev is set, station.
     */
    private ArrayList<String> mTileList = new ArrayList<>();
    private ArrayList<DeviceSelectItemInfo> mCameraDevTypeList = new ArrayList<>();
    private ArrayList<DeviceSelectItemInfo> mDoorbellTypeList = new ArrayList<>();
    private ArrayList<DeviceSelectItemInfo> mStationDevTypeList = new ArrayList<>();
    /**
     * Outer list that always holds three groups in a fixed order: cameras, doorbells, stations.
     */
    private ArrayList<ArrayList<DeviceSelectItemInfo>> mChildrenDeviceList = new ArrayList<>();

    private boolean isStationDev = false;
    /**
     * Replaced in onCreate by the StationUID extra, which getStringExtra returns as null when the
     * caller did not set it. It is passed on to the adapter unchanged.
     */
    private String mStationUID = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_select_two);

        mToolbar = findViewById(R.id.toolbar);
        mTitleBar = findViewById(R.id.toolbar_title);
        ImmersionBarUtil.setTopBar(this, R.id.toolbar_layout);
        mDeviceRecyclerView = findViewById(R.id.device_RecyclerView);
        // The built-in toolbar title is blanked so that only the custom toolbar_title TextView
        // shows text.
        mToolbar.setTitle("");
        mTitleBar.setText(R.string.device_select_title);
        setSupportActionBar(mToolbar);
        // The extras are read before initData runs, because initData uses both to decide which
        // entries to build and what to give the adapter.
        isStationDev = getIntent().getBooleanExtra("isStationDev",false);
        mStationUID = getIntent().getStringExtra("StationUID");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);
        initData();
    }

    @Override
    protected boolean isShowWhiteBar(){
        return false;
    }

    private void initData() {
        // Only the title list and mChildrenDeviceList are cleared. The three per-type lists are
        // not, so each call appends to them again; onCreate calls this once.
        mTileList.clear();
        mTileList.add(getString(R.string.device_select_camera));
        mTileList.add(getString(R.string.device_select_doorbell));
        if(!isStationDev){
            mTileList.add(getString(R.string.device_select_station));
        }
        // add different kind of device
        DeviceSelectItemInfo linkbell_c3 = new DeviceSelectItemInfo();
        // Each entry carries a display name, an image, an optional subTitle and a devType code
        // that the adapter receives as is. Only this C3 entry sets isNewDevice.
        linkbell_c3.name = LinkBellSdkConfig.PRODUCT_NAME_C3;
        linkbell_c3.img = getResources().getDrawable(R.drawable.camera_c3);
        linkbell_c3.isNewDevice = true;
        linkbell_c3.devType = 18;

        DeviceSelectItemInfo linkbell_c2 = new DeviceSelectItemInfo();
        linkbell_c2.name = LinkBellSdkConfig.PRODUCT_NAME_C2;
        linkbell_c2.img = getResources().getDrawable(R.drawable.camera_c2);
        linkbell_c2.devType = 17;

        DeviceSelectItemInfo linkbell_c1 = new DeviceSelectItemInfo();
        linkbell_c1.name = LinkBellSdkConfig.PRODUCT_NAME_C1;
        linkbell_c1.img = getResources().getDrawable(R.drawable.camera_c1);
        linkbell_c1.devType = 16;

        DeviceSelectItemInfo linkcam_a6_aa_battery = new DeviceSelectItemInfo();
        linkcam_a6_aa_battery.name = LinkBellSdkConfig.PRODUCT_NAME_LINKCAM_A6;
        linkcam_a6_aa_battery.subTitle = getString(R.string.a6_type_aa_battery);
        linkcam_a6_aa_battery.img = getResources().getDrawable(R.drawable.camera_a6_aa);
        linkcam_a6_aa_battery.devType = 0;

        DeviceSelectItemInfo linkcam_a6 = new DeviceSelectItemInfo();
        linkcam_a6.name = LinkBellSdkConfig.PRODUCT_NAME_LINKCAM_A6;
        linkcam_a6.subTitle = getString(R.string.a6_type_aa_battery);
        linkcam_a6.img = getResources().getDrawable(R.drawable.camera_a6_aa);
        linkcam_a6.devType = 0;

        // The A6 entries share one product name and differ only by subTitle, image and devType (0,
        // 11 and 12).
        DeviceSelectItemInfo linkcam_a6_solar_panel = new DeviceSelectItemInfo();
        linkcam_a6_solar_panel.name = LinkBellSdkConfig.PRODUCT_NAME_LINKCAM_A6;
        linkcam_a6_solar_panel.subTitle = getString(R.string.a6_type_solar_panel);
        linkcam_a6_solar_panel.img = getResources().getDrawable(R.drawable.camera_a6_solar);
        linkcam_a6_solar_panel.devType = 11;

        DeviceSelectItemInfo linkcam_a6_builtin_battery = new DeviceSelectItemInfo();
        linkcam_a6_builtin_battery.name = LinkBellSdkConfig.PRODUCT_NAME_LINKCAM_A6;
        linkcam_a6_builtin_battery.subTitle = getString(R.string.a6_type_built_in_battery);
        linkcam_a6_builtin_battery.img = getResources().getDrawable(R.drawable.camera_led_off);
        linkcam_a6_builtin_battery.devType = 12;

        DeviceSelectItemInfo linkbell_m8 = new DeviceSelectItemInfo();
        linkbell_m8.name = LinkBellSdkConfig.PRODUCT_NAME_LINKBELL_M8;
        linkbell_m8.img = getResources().getDrawable(R.drawable.linkbell_m8_led_off);
        linkbell_m8.devType = 1;

        DeviceSelectItemInfo linkbell_m6 = new DeviceSelectItemInfo();
        linkbell_m6.name = LinkBellSdkConfig.PRODUCT_NAME_LINKBELL_M6;
        linkbell_m6.img = getResources().getDrawable(R.drawable.linkbell_m6);
        linkbell_m6.devType = 2;

        DeviceSelectItemInfo station = new DeviceSelectItemInfo();
        station.name = LinkBellSdkConfig.PRODUCT_NAME_STATION;
        station.img = getResources().getDrawable(R.drawable.linkbell_station_s1);
        station.devType = 14;

        // Insertion order is display order. With isStationDev the camera group is C3 followed by
        // the three A6 entries (4 items); otherwise it is C3, C2, C1 and then the three A6 entries
        // (6 items), and the station group gets its single entry.
        mCameraDevTypeList.add(linkbell_c3);
        if(!isStationDev){
            mCameraDevTypeList.add(linkbell_c2);
            mCameraDevTypeList.add(linkbell_c1);
            mStationDevTypeList.add(station);
        }
        mCameraDevTypeList.add(linkcam_a6_aa_battery);
        mCameraDevTypeList.add(linkcam_a6_solar_panel);
        mCameraDevTypeList.add(linkcam_a6_builtin_battery);

        mDoorbellTypeList.add(linkbell_m8);
        mDoorbellTypeList.add(linkbell_m6);

        // All three groups are added even when the station group is empty, so group positions stay
        // fixed and match the first titles in mTileList.
        mChildrenDeviceList.clear();
        mChildrenDeviceList.add(mCameraDevTypeList);
        mChildrenDeviceList.add(mDoorbellTypeList);
        mChildrenDeviceList.add(mStationDevTypeList);

        // The adapter also receives the flag and the station UID, so it can act on them when an
        // entry is picked.
        mRecyclerViewDeviceAdapter = new RecyclerViewDeviceAdapter(this, mTileList, mChildrenDeviceList,isStationDev,mStationUID);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mDeviceRecyclerView.setLayoutManager(layoutManager);
        mDeviceRecyclerView.setAdapter(mRecyclerViewDeviceAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen, and the event is still passed to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
