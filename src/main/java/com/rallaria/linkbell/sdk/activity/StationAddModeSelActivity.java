/*
 * First step of adding a device, where the user picks first-time setup or adding a device that is
 * already online. The DEV_TYPE extra (default 0) is forwarded to whichever screen comes next. For
 * first-time setup, type 14 goes to the station wiring screen, and every other type goes to the
 * generic add-device step. The online path always goes to QR scanning with SKIP_NET_CONFIG set to
 * true.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.R;

public class StationAddModeSelActivity extends SwipeBackBaseActivity {
    private Toolbar mToolbar;
    private TextView mToolbarTitle;

    private Button mBtnAddFirstTime;
    private Button mBtnAddOnline;

    private int mDevType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_add_mode_sel);
        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mBtnAddFirstTime = findViewById(R.id.station_add_mode_first_time);
        mBtnAddOnline= findViewById(R.id.station_add_mode_online_dev);

        mToolbar.setTitle("");
        mToolbarTitle.setText(getString(R.string.add_device_step1_title));
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        // 0 when the caller sends no DEV_TYPE; 0 takes the generic paths below.
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);

        mBtnAddFirstTime.setOnClickListener(mOnClickListener);
        mBtnAddOnline.setOnClickListener(mOnClickListener);
    }

    /**
     * One listener serves both buttons and tells them apart by view identity.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == mBtnAddFirstTime) {
                // Type 14 starts with the wiring screen; all other types start with the generic
                // first step.
                if (mDevType== 14) {
                    Intent intent = new Intent(StationAddModeSelActivity.this, StationAddWiringActivity
                            .class);
                    intent.putExtra("DEV_TYPE", mDevType);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(StationAddModeSelActivity.this, AddDeviceStep1Activity.class);
                    intent.putExtra("DEV_TYPE", mDevType);
                    startActivity(intent);
                }
            } else if (v == mBtnAddOnline) {

                // For type 11, the shared isA6SolarPanelFirstSetup flag is set to false before
                // scanning; other types leave it unchanged.
                if( mDevType== 11) {
                    AppConstants.isA6SolarPanelFirstSetup = false;
                }

                Intent intent = new Intent(StationAddModeSelActivity.this,QRCodeScan.class);
                intent.putExtra("SKIP_NET_CONFIG", true);
                intent.putExtra("DEV_TYPE", mDevType);
                startActivity(intent);
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
