/*
 * Builds the list of device types the user can pick when adding a device, with the choice of rows
 * set by the value of LinkBellSdkConfig.OEM_VENDOR and, in some branches, by the isStationDev
 * intent extra. onCreate reads the two extras, fills mDevTypeList with one DeviceSelectItemInfo
 * per row, and then hands that same list to the inner DeviceSelectAdapter. The click listener
 * reads the tapped row's devType from the list and opens either StationAddModeSelActivity or
 * AddDeviceStep1Activity. When it opens AddDeviceStep1Activity, it passes the station extras on.
 * The activity and the adapter share one list instance, so a row position means the same entry in
 * both.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.model.DeviceSelectItemInfo;
import com.rallaria.linkbell.sdk.util.ImmersionBarUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Single screen whose rows are never edited after onCreate builds them; the list is complete
 * before it is attached to the ListView.
 */
public class DeviceSelectActivity extends SwipeBackBaseActivity {
    private ListView mDeviceTypeListView;
    private DeviceSelectAdapter mDeviceTypeSelectAdapter;

    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    /**
     * Copied from the caller's "isStationDev" extra. It hides the station row and the first two
     * rows of the default branch, and it is forwarded to AddDeviceStep1Activity.
     */
    private boolean isStationDev = false;
    /**
     * Starts as an empty string but is always overwritten in onCreate by the "StationUID" extra,
     * which is null when the caller did not supply one.
     */
    private String mStationUID = "";

    /**
     * Backing data for the ListView: the adapter keeps this exact reference, so click positions
     * index straight into it.
     */
    private List<DeviceSelectItemInfo> mDevTypeList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_select);
        ImmersionBarUtil.setTopBar(this, R.id.toolbar_layout);
        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);

        mDeviceTypeListView = findViewById(R.id.lv_device_select);
        // Both extras must be read before the vendor chain below, because several branches test
        // isStationDev while adding rows.
        isStationDev = getIntent().getBooleanExtra("isStationDev",false);
        mStationUID = getIntent().getStringExtra("StationUID");
        // Exactly one branch runs, by string equality on OEM_VENDOR; the final else covers any
        // other value. Row order in each branch is the on-screen order. The devType numbers are
        // what the click listener forwards as DEV_TYPE.
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)){
            // Rows in this branch set no img, so the adapter leaves the inflated layout's own
            // image in place for them.
            DeviceSelectItemInfo deviceSelectItemInfo1 = new DeviceSelectItemInfo();
            deviceSelectItemInfo1.name = LinkBellSdkConfig.PRODUCT_NAME_YIETE_SMOKE_DETECTOR_CAM;
            deviceSelectItemInfo1.devType = 15;
            mDevTypeList.add(deviceSelectItemInfo1);

            DeviceSelectItemInfo deviceSelectItemInfo2 = new DeviceSelectItemInfo();
            deviceSelectItemInfo2.name = LinkBellSdkConfig.PRODUCT_NAME_YIEYE_PHOTO_FRAME;
            deviceSelectItemInfo2.devType = 3;
            mDevTypeList.add(deviceSelectItemInfo2);

            DeviceSelectItemInfo deviceSelectItemInfo3 = new DeviceSelectItemInfo();
            deviceSelectItemInfo3.name = LinkBellSdkConfig.PRODUCT_NAME_YIEYE_WALL_CLOCK;
            deviceSelectItemInfo3.devType = 4;
            mDevTypeList.add(deviceSelectItemInfo3);

            DeviceSelectItemInfo deviceSelectItemInfo4 = new DeviceSelectItemInfo();
            deviceSelectItemInfo4.name = LinkBellSdkConfig.PRODUCT_NAME_YIEYE_DIGITAL_CLOCK;
            deviceSelectItemInfo4.devType = 5;
            mDevTypeList.add(deviceSelectItemInfo4);

            DeviceSelectItemInfo deviceSelectItemInfo5 = new DeviceSelectItemInfo();
            deviceSelectItemInfo5.name = LinkBellSdkConfig.PRODUCT_NAME_YIEYE_OTHER_CAM;
            deviceSelectItemInfo5.devType = 7;
            mDevTypeList.add(deviceSelectItemInfo5);


        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NVDP)) {
            DeviceSelectItemInfo deviceSelectItemInfo = new DeviceSelectItemInfo();
            deviceSelectItemInfo.name = LinkBellSdkConfig.PRODUCT_NAME_NVDP_DOORBELL;
            deviceSelectItemInfo.img = getResources().getDrawable(R.drawable.nvdp_doorbell_off);
            deviceSelectItemInfo.devType = 8;
            mDevTypeList.add(deviceSelectItemInfo);


            DeviceSelectItemInfo deviceSelectItemInfo3 = new DeviceSelectItemInfo();
            deviceSelectItemInfo3.name = LinkBellSdkConfig.PRODUCT_NAME_NVDP_CAM1;
            deviceSelectItemInfo3.img = getResources().getDrawable(R.drawable.nvdp_cam1_off);
            deviceSelectItemInfo3.devType = 9;
            mDevTypeList.add(deviceSelectItemInfo3);

            DeviceSelectItemInfo deviceSelectItemInfo4 = new DeviceSelectItemInfo();
            deviceSelectItemInfo4.name = LinkBellSdkConfig.PRODUCT_NAME_NVDP_CAM2;
            deviceSelectItemInfo4.img = getResources().getDrawable(R.drawable.nvdp_cam2_off);
            deviceSelectItemInfo4.devType = 10;
            mDevTypeList.add(deviceSelectItemInfo4);

        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_KODAK)) {
            // Each row's subTitle tells it apart from the next row, which shows the same product
            // family with a different power option and devType 11 instead of 0.
            DeviceSelectItemInfo deviceSelectItemInfo = new DeviceSelectItemInfo();
            deviceSelectItemInfo.name = LinkBellSdkConfig.PRODUCT_NAME_KODAK_W101;
            deviceSelectItemInfo.subTitle = getString(R.string.a6_type_aa_battery);
            deviceSelectItemInfo.img = getResources().getDrawable(R.drawable.camera_a6_aa);
            deviceSelectItemInfo.devType = 0;
            mDevTypeList.add(deviceSelectItemInfo);

            DeviceSelectItemInfo deviceSelectItemInfo1sp = new DeviceSelectItemInfo();
            deviceSelectItemInfo1sp.name = LinkBellSdkConfig.PRODUCT_NAME_KODAK_W101SP;
            deviceSelectItemInfo1sp.subTitle = getString(R.string.a6_type_solar_panel);
            deviceSelectItemInfo1sp.img = getResources().getDrawable(R.drawable.camera_a6_solar);
            deviceSelectItemInfo1sp.devType = 11;
            mDevTypeList.add(deviceSelectItemInfo1sp);

            // The station row (devType 14) is offered only when this screen was not opened for a
            // station, so the user cannot add a station from within a station.
            if(!isStationDev){
                DeviceSelectItemInfo deviceSelectItemInfo4 = new DeviceSelectItemInfo();
                deviceSelectItemInfo4.name = LinkBellSdkConfig.PRODUCT_NAME_STATION;
                deviceSelectItemInfo4.img = getResources().getDrawable(R.drawable.linkbell_station_s1);
                deviceSelectItemInfo4.devType = 14;
                mDevTypeList.add(deviceSelectItemInfo4);
            }
        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_PUREBELL)) {


            DeviceSelectItemInfo deviceSelectItemInfo3 = new DeviceSelectItemInfo();
            deviceSelectItemInfo3.name = LinkBellSdkConfig.PRODUCT_NAME_LINKBELL_M6_PUREBELL;
            deviceSelectItemInfo3.img = getResources().getDrawable(R.drawable.linkbell_m6);
            deviceSelectItemInfo3.devType = 2;
            mDevTypeList.add(deviceSelectItemInfo3);

        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_THINK_PROTECTION)) {
            DeviceSelectItemInfo deviceSelectItemInfo = new DeviceSelectItemInfo();
            deviceSelectItemInfo.name = LinkBellSdkConfig.PRODUCT_NAME_THINK_PROTECTION_C1;
            deviceSelectItemInfo.subTitle = getString(R.string.a6_type_aa_battery);
            deviceSelectItemInfo.img = getResources().getDrawable(R.drawable.camera_a6_aa);
            deviceSelectItemInfo.devType = 0;
            mDevTypeList.add(deviceSelectItemInfo);

            DeviceSelectItemInfo deviceSelectItemInfo2 = new DeviceSelectItemInfo();
            // This row reuses the previous row's name on purpose; only subTitle, image and devType
            // (12 versus 0) tell the two rows apart.
            deviceSelectItemInfo2.name = LinkBellSdkConfig.PRODUCT_NAME_THINK_PROTECTION_C1;
            deviceSelectItemInfo2.subTitle = getString(R.string.a6_type_built_in_battery);
            deviceSelectItemInfo2.img = getResources().getDrawable(R.drawable.camera_led_off);
            deviceSelectItemInfo2.devType = 12;
            mDevTypeList.add(deviceSelectItemInfo2);

            DeviceSelectItemInfo deviceSelectItemInfo3 = new DeviceSelectItemInfo();
            deviceSelectItemInfo3.name = LinkBellSdkConfig.PRODUCT_NAME_THINK_PROTECTION_D1;
            deviceSelectItemInfo3.img = getResources().getDrawable(R.drawable.linkbell_m6);
            deviceSelectItemInfo3.devType = 2;
            mDevTypeList.add(deviceSelectItemInfo3);

        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_IPLINK)) {
            DeviceSelectItemInfo deviceSelectItemInfo = new DeviceSelectItemInfo();
            deviceSelectItemInfo.name = LinkBellSdkConfig.PRODUCT_NAME_IPLINK_123985;
            deviceSelectItemInfo.img = getResources().getDrawable(R.drawable.camera_led_off);
            deviceSelectItemInfo.devType = 0;
            mDevTypeList.add(deviceSelectItemInfo);
        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_METZLER)) {
            DeviceSelectItemInfo deviceSelectItemInfo = new DeviceSelectItemInfo();
            deviceSelectItemInfo.name = LinkBellSdkConfig.PRODUCT_NAME_METZLER_VDM8;
            // Subtitles in this branch are literal strings, not string resources, so they show the
            // same text whatever the device language.
            deviceSelectItemInfo.subTitle = "alle Modelle";
            deviceSelectItemInfo.img = getResources().getDrawable(R.drawable.dev_sel_vdm8_two);
            deviceSelectItemInfo.devType = 1;
            mDevTypeList.add(deviceSelectItemInfo);


            DeviceSelectItemInfo deviceSelectItemInfo1 = new DeviceSelectItemInfo();
            deviceSelectItemInfo1.name = LinkBellSdkConfig.PRODUCT_NAME_METZLER_A6_BAT;
            deviceSelectItemInfo1.subTitle = "batteriebetrieben";
            deviceSelectItemInfo1.img = getResources().getDrawable(R.drawable.camera_a6_aa);
            deviceSelectItemInfo1.devType = 0;
            mDevTypeList.add(deviceSelectItemInfo1);

            DeviceSelectItemInfo deviceSelectItemInfo2 = new DeviceSelectItemInfo();
            deviceSelectItemInfo2.name = LinkBellSdkConfig.PRODUCT_NAME_METZLER_A6_SOLAR;
            deviceSelectItemInfo2.subTitle = "Solarpanel";
            deviceSelectItemInfo2.img = getResources().getDrawable(R.drawable.camera_a6_solar);
            deviceSelectItemInfo2.devType = 11;
            mDevTypeList.add(deviceSelectItemInfo2);

            DeviceSelectItemInfo deviceSelectItemInfo3 = new DeviceSelectItemInfo();
            deviceSelectItemInfo3.name = LinkBellSdkConfig.PRODUCT_NAME_METZLER_A6_Li;
            deviceSelectItemInfo3.subTitle = "kabelgebunden";
            deviceSelectItemInfo3.img = getResources().getDrawable(R.drawable.camera_led_off);
            deviceSelectItemInfo3.devType = 12;
            mDevTypeList.add(deviceSelectItemInfo3);
        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_SAFE2HOME)) {
            // This branch lists the same three A6 variants and the same M8 and M6 rows as the
            // default branch, but it has no C1, C2 or station rows.
            DeviceSelectItemInfo deviceSelectItemInfo = new DeviceSelectItemInfo();
            deviceSelectItemInfo.name = LinkBellSdkConfig.PRODUCT_NAME_LINKCAM_A6;
            deviceSelectItemInfo.subTitle = getString(R.string.a6_type_aa_battery);
            deviceSelectItemInfo.img = getResources().getDrawable(R.drawable.camera_a6_aa);
            deviceSelectItemInfo.devType = 0;
            mDevTypeList.add(deviceSelectItemInfo);

            DeviceSelectItemInfo deviceSelectItemInfo1sp = new DeviceSelectItemInfo();
            deviceSelectItemInfo1sp.name = LinkBellSdkConfig.PRODUCT_NAME_LINKCAM_A6;
            deviceSelectItemInfo1sp.subTitle = getString(R.string.a6_type_solar_panel);
            deviceSelectItemInfo1sp.img = getResources().getDrawable(R.drawable.camera_a6_solar);
            deviceSelectItemInfo1sp.devType = 11;
            mDevTypeList.add(deviceSelectItemInfo1sp);

            DeviceSelectItemInfo deviceSelectItemInfo1sl = new DeviceSelectItemInfo();
            deviceSelectItemInfo1sl.name = LinkBellSdkConfig.PRODUCT_NAME_LINKCAM_A6;
            deviceSelectItemInfo1sl.subTitle = getString(R.string.a6_type_built_in_battery);
            deviceSelectItemInfo1sl.img = getResources().getDrawable(R.drawable.camera_led_off);
            deviceSelectItemInfo1sl.devType = 12;
            mDevTypeList.add(deviceSelectItemInfo1sl);

            DeviceSelectItemInfo deviceSelectItemInfo2 = new DeviceSelectItemInfo();
            deviceSelectItemInfo2.name = LinkBellSdkConfig.PRODUCT_NAME_LINKBELL_M8;
            deviceSelectItemInfo2.img = getResources().getDrawable(R.drawable.linkbell_m8_led_off);
            deviceSelectItemInfo2.devType = 1;
            mDevTypeList.add(deviceSelectItemInfo2);

            DeviceSelectItemInfo deviceSelectItemInfo3 = new DeviceSelectItemInfo();
            deviceSelectItemInfo3.name = LinkBellSdkConfig.PRODUCT_NAME_LINKBELL_M6;
            deviceSelectItemInfo3.img = getResources().getDrawable(R.drawable.linkbell_m6);
            deviceSelectItemInfo3.devType = 2;
            mDevTypeList.add(deviceSelectItemInfo3);
        } else {
            // In the default branch the C1 (16) and C2 (17) rows are also hidden in station mode.
            // With isStationDev false the list is C1, C2, A6 AA, A6 solar, A6 built-in, M8, M6,
            // station: eight rows. With it true only the five rows in the middle remain.
            if(!isStationDev){
                DeviceSelectItemInfo deviceSelectItemInfoC1 = new DeviceSelectItemInfo();
                deviceSelectItemInfoC1.name = LinkBellSdkConfig.PRODUCT_NAME_C1;
                deviceSelectItemInfoC1.img = getResources().getDrawable(R.drawable.camera_c1);
                deviceSelectItemInfoC1.devType = 16;
                mDevTypeList.add(deviceSelectItemInfoC1);

                DeviceSelectItemInfo deviceSelectItemInfoC2 = new DeviceSelectItemInfo();
                deviceSelectItemInfoC2.name = LinkBellSdkConfig.PRODUCT_NAME_C2;
                deviceSelectItemInfoC2.img = getResources().getDrawable(R.drawable.camera_c2);
                deviceSelectItemInfoC2.devType = 17;
                mDevTypeList.add(deviceSelectItemInfoC2);
            }

            DeviceSelectItemInfo deviceSelectItemInfo = new DeviceSelectItemInfo();
            deviceSelectItemInfo.name = LinkBellSdkConfig.PRODUCT_NAME_LINKCAM_A6;
            deviceSelectItemInfo.subTitle = getString(R.string.a6_type_aa_battery);
            deviceSelectItemInfo.img = getResources().getDrawable(R.drawable.camera_a6_aa);
            deviceSelectItemInfo.devType = 0;
            mDevTypeList.add(deviceSelectItemInfo);

            DeviceSelectItemInfo deviceSelectItemInfo1sp = new DeviceSelectItemInfo();
            deviceSelectItemInfo1sp.name = LinkBellSdkConfig.PRODUCT_NAME_LINKCAM_A6;
            deviceSelectItemInfo1sp.subTitle = getString(R.string.a6_type_solar_panel);
            deviceSelectItemInfo1sp.img = getResources().getDrawable(R.drawable.camera_a6_solar);
            deviceSelectItemInfo1sp.devType = 11;
            mDevTypeList.add(deviceSelectItemInfo1sp);

            DeviceSelectItemInfo deviceSelectItemInfo1sl = new DeviceSelectItemInfo();
            deviceSelectItemInfo1sl.name = LinkBellSdkConfig.PRODUCT_NAME_LINKCAM_A6;
            deviceSelectItemInfo1sl.subTitle = getString(R.string.a6_type_built_in_battery);
            deviceSelectItemInfo1sl.img = getResources().getDrawable(R.drawable.camera_led_off);
            deviceSelectItemInfo1sl.devType = 12;
            mDevTypeList.add(deviceSelectItemInfo1sl);


            DeviceSelectItemInfo deviceSelectItemInfo2 = new DeviceSelectItemInfo();
            deviceSelectItemInfo2.name = LinkBellSdkConfig.PRODUCT_NAME_LINKBELL_M8;
            deviceSelectItemInfo2.img = getResources().getDrawable(R.drawable.linkbell_m8_led_off);
            deviceSelectItemInfo2.devType = 1;
            mDevTypeList.add(deviceSelectItemInfo2);

            DeviceSelectItemInfo deviceSelectItemInfo3 = new DeviceSelectItemInfo();
            deviceSelectItemInfo3.name = LinkBellSdkConfig.PRODUCT_NAME_LINKBELL_M6;
            deviceSelectItemInfo3.img = getResources().getDrawable(R.drawable.linkbell_m6);
            deviceSelectItemInfo3.devType = 2;
            mDevTypeList.add(deviceSelectItemInfo3);
            // Last row of the default list, so in the eight-row case the station entry sits at
            // position 7.
            if(!isStationDev){
                DeviceSelectItemInfo deviceSelectItemInfo4 = new DeviceSelectItemInfo();
                deviceSelectItemInfo4.name = LinkBellSdkConfig.PRODUCT_NAME_STATION;
                deviceSelectItemInfo4.img = getResources().getDrawable(R.drawable.linkbell_station_s1);
                deviceSelectItemInfo4.devType = 14;
                mDevTypeList.add(deviceSelectItemInfo4);
            }
        }
        // The adapter is created only after the list is fully populated; DeviceSelectAdapter keeps
        // the reference rather than a copy, so adding rows later would need notifyDataSetChanged.
        mDeviceTypeSelectAdapter = new DeviceSelectAdapter(this, mDevTypeList);
        mDeviceTypeListView.setAdapter(mDeviceTypeSelectAdapter);
        mDeviceTypeListView.setOnItemClickListener(mDevTypeListItemClickListener);


        // The toolbar's own title is cleared so that only the separate centred TextView shows the
        // screen title.
        mToolbar.setTitle("");
        mToolbarTitle.setText(R.string.device_select_title);
        // setSupportActionBar must come before getSupportActionBar, which returns null otherwise.
        // The null check guards against an action bar that is still missing.
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Set after setSupportActionBar and setDisplayHomeAsUpEnabled so this icon replaces the
        // default up arrow; taps on it arrive as android.R.id.home.
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes this screen and returns to whichever screen started it; the call to
        // super still runs afterwards for every item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Answers false to the hook inherited from SwipeBackBaseActivity.
     */
    @Override
    protected boolean isShowWhiteBar() {
        return false;
    }
    /**
     * The position is used directly as an index into mDevTypeList, which is valid because the
     * adapter's getItem and getCount read the same list.
     */
    private AdapterView.OnItemClickListener mDevTypeListItemClickListener = (parent, view, position, id) -> {
        // Same vendor test as the first branch of onCreate: every row from that branch goes to the
        // station add-mode screen, whatever its devType.
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
            Intent intent = new Intent(DeviceSelectActivity.this, StationAddModeSelActivity.class);
            intent.putExtra("DEV_TYPE", mDevTypeList.get(position).devType);
            startActivity(intent);
        } else {
            // Station devices (type 14) go through the station add flow
            if (mDevTypeList.get(position).devType == 14) {
                // Only DEV_TYPE is passed here; the station extras are not forwarded. For example,
                // tapping position 7 of the eight-row default list sends DEV_TYPE 14 to
                // StationAddModeSelActivity.
                Intent intent = new Intent(DeviceSelectActivity.this, StationAddModeSelActivity.class);
                intent.putExtra("DEV_TYPE", mDevTypeList.get(position).devType);
                startActivity(intent);
            } else {
                // All other rows go to the first add-device step, which receives the row's devType
                // plus this screen's station context.
                Intent intent = new Intent(DeviceSelectActivity.this, AddDeviceStep1Activity.class);
                intent.putExtra("DEV_TYPE", mDevTypeList.get(position).devType);
                intent.putExtra("isStationDev", isStationDev);
                // May put a null value, since mStationUID holds whatever getStringExtra returned
                // in onCreate.
                intent.putExtra("StationUID", mStationUID);
                startActivity(intent);
            }
        }
    };

    /**
     * Standard ListView adapter over the activity's row list that uses a view holder to avoid
     * repeated findViewById calls on recycled rows.
     */
    private class DeviceSelectAdapter extends BaseAdapter {
        private List<DeviceSelectItemInfo> mDevTypeList;
        private Context mContext;

        /**
         * The mDevTypeList parameter shadows the outer field of the same name; this.mDevTypeList
         * stores the activity's list instance as is.
         */
        DeviceSelectAdapter(Context context, List<DeviceSelectItemInfo> mDevTypeList) {
            mContext = context;
            this.mDevTypeList = mDevTypeList;
        }

        @Override
        public int getCount() {
            return mDevTypeList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDevTypeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions, which stay stable because the list is never reordered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceSelectAdapter.DeviceTypeSelectHolder holder;
            // A new row is inflated only when the ListView has no recycled view to offer; the
            // holder is stored as the view's tag so reuse can skip the lookups.
            if (convertView == null) {
                holder = new DeviceSelectAdapter.DeviceTypeSelectHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.device_type_select_list_item, null);
                holder.mDevImg = convertView.findViewById(R.id.device_type_select_img);
                holder.mDevName = convertView.findViewById(R.id.device_type_select_name);
                holder.mSubTitle = convertView.findViewById(R.id.device_type_select_sub_title);
                holder.mDeviceLayout = convertView.findViewById(R.id.device_type_select_ll);
                convertView.setTag(holder);
            } else {
                // A recycled view always carries a holder, because every view this method creates
                // gets one through setTag before it is returned.
                holder = (DeviceSelectAdapter.DeviceTypeSelectHolder) convertView.getTag();
            }
            // For the vendor that also has a special click path, the device_type_select_ll part of
            // every row is hidden on each bind, whether the view is new or recycled.
            if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
                holder.mDeviceLayout.setVisibility(View.GONE);
            }
            // img and name are written only when set; a recycled view keeps whatever the layout or
            // an earlier bind left in those views.
            if (mDevTypeList.get(position).img != null) {
                holder.mDevImg.setImageDrawable(mDevTypeList.get(position).img);
            }
            if (mDevTypeList.get(position).name != null) {

                holder.mDevName.setText(mDevTypeList.get(position).name);
            }
            // Visibility is set in both directions because recycled views may come from a row that
            // had the opposite state. For example, a subtitled A6 row reused for the M8 row must
            // hide the subtitle again.
            if (mDevTypeList.get(position).subTitle != null) {
                holder.mSubTitle.setText(mDevTypeList.get(position).subTitle);
                holder.mSubTitle.setVisibility(View.VISIBLE);
            } else {
                holder.mSubTitle.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Caches the four child views of one inflated row so later binds of the same view need no
         * findViewById lookups.
         */
        private class DeviceTypeSelectHolder {
            ImageView mDevImg;
            TextView mDevName;
            LinearLayout mDeviceLayout;
            TextView mSubTitle;


        }
    }
}
