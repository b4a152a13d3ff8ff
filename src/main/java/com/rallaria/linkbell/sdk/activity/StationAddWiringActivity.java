package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.R;

/**
 * First-time station setup: shows how to wire the base station (network cable to the router,
 * power), then Next opens AddDeviceStep1Activity for the station (DEV_TYPE, isNetSuccess false), which
 * checks the power LED and goes on to the network check.
 */
public class StationAddWiringActivity extends SwipeBackBaseActivity {
    private Toolbar mToolbar;
    private TextView mToolbarTitle;

    private Button mBtnNext;

    private int mDevType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_add_wiring);
        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mBtnNext = findViewById(R.id.btn_station_add_wiring_next);

        mToolbar.setTitle("");
        mToolbarTitle.setText(getString(R.string.station_add_title));
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        // StationAddModeSelActivity sends type 14, the only station type it routes here.
        mDevType = getIntent().getIntExtra("DEV_TYPE", 14);

        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The station is not on the network yet, so step 1 starts with the power LED.
                Intent intent = new Intent(StationAddWiringActivity.this, AddDeviceStep1Activity.class);
                intent.putExtra("DEV_TYPE", mDevType);
                intent.putExtra("isNetSuccess", false);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
