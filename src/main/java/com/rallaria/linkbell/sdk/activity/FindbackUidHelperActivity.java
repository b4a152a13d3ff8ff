/*
 * Shows the help screen for finding a device's UID again, filling in the third step's text and the
 * first image from the DEV_TYPE extra and the isStationDev flag. Camera types and doorbell types
 * each have a station variant and a standalone variant, and type 14 has its own. Any other type
 * keeps the layout's defaults.
 */
package com.rallaria.linkbell.sdk.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.R;

public class FindbackUidHelperActivity extends SwipeBackBaseActivity{
    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private TextView mTitle3;
    private ImageView mImage1;

    private int mDevType; // 设备类型
    private boolean isStationDev;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_findback_uid_helper);

        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        mToolbarTitle = (TextView)findViewById(R.id.toolbar_title);
        mTitle3 = (TextView)findViewById(R.id.tx_findBack_uid_title_3);
        mImage1 = (ImageView)findViewById(R.id.iv_findBack_uid_image_1);

        mToolbar.setTitle("");
        mToolbarTitle.setText(R.string.add_device_scan_qr_find_uid);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back); //设置自定义的ToolBar的返回图标

        // A missing DEV_TYPE reads as 0, which falls in the camera group; a missing isStationDev
        // reads as false.
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        isStationDev = getIntent().getBooleanExtra("isStationDev",false);
        // 摄像机类设备
        if (mDevType == 0 || mDevType == 11 || mDevType == 12 || mDevType == 16 || mDevType == 17 || mDevType == 18 || mDevType == 20 || mDevType == 22) {
            // For camera types, isStationDev chooses the station-camera text and image over the
            // standalone ones.
            if (isStationDev) {
                mTitle3.setText(getString(R.string.station_camera_get_back_uid_step_3));
                mImage1.setImageResource(R.drawable.wifi_station_camera);
            }else {
                mTitle3.setText(getString(R.string.camera_get_back_uid_step_3));
                mImage1.setImageResource(R.drawable.wifi_linkcam);
            }
        // 门铃类设备
        }else if (mDevType == 1 || mDevType == 2 || mDevType == 21) {
            // Doorbell types 1, 2 and 21 follow the same station-or-standalone choice.
            if (isStationDev) {
                mImage1.setImageResource(R.drawable.wifi_station_doorbell);
                mTitle3.setText(getString(R.string.station_doorbell_get_back_uid_step_3));
            }else {
                mImage1.setImageResource(R.drawable.wifi_linkbell);
                mTitle3.setText(getString(R.string.doorbell_get_back_uid_step_3));
            }
        // 基站
        }else if (mDevType == 14) {
            // Type 14 ignores isStationDev and always uses the station text and image.
            mTitle3.setText(R.string.station_get_back_uid_step_3);
            mImage1.setImageResource(R.drawable.wifi_station);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // Home only closes this screen; the super call after the switch still runs.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
