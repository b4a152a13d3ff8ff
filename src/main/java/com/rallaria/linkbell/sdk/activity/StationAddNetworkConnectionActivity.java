/*
 * Checks that the phone is on Wi-Fi before moving station setup on to AddDeviceStep1Activity.
 * onCreate reads the device type from the launching intent and wires up the toolbar and the Next
 * button. The click listener then either forwards that type with isNetSuccess set to true, or
 * shows a toast when Wi-Fi is not connected.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.WifiUtils;

public class StationAddNetworkConnectionActivity extends SwipeBackBaseActivity {
    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private Button mBtnNext;

    private int mDevType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_station_add_network_connection);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        mBtnNext = (Button) findViewById(R.id.btn_station_network_connection_next);

        // Defaults to 0 when the caller passes no DEV_TYPE; the value is only passed on unchanged.
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);

        // The title text lives in the separate toolbar_title view, so the toolbar's own title is
        // blanked and only one title shows.
        mToolbar.setTitle("");
        mToolbarTitle.setText(getString(R.string.station_add_title));
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        mBtnNext.setOnClickListener(mOnClickListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The Up arrow closes this screen; the call still falls through to the superclass
        // afterwards.
        if (itemId == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == mBtnNext) {
                // Only a connected Wi-Fi lets setup continue; this screen is not finished, so it
                // stays underneath the next one.
                if (WifiUtils.isWifiConnect(getApplicationContext())) {
                    Intent nextIntent = new Intent(StationAddNetworkConnectionActivity.this, AddDeviceStep1Activity.class);

                    nextIntent.putExtra("DEV_TYPE", mDevType);
                    nextIntent.putExtra("isNetSuccess", true);
                    startActivity(nextIntent);
                } else {
                    ActivtyUtil.openToast(StationAddNetworkConnectionActivity.this, getString(R.string.station_wifi_tips));
                }
            }
        }
    };

}
