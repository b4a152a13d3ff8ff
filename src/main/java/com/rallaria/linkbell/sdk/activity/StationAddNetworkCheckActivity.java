/*
 * Shows a network-check step with a toolbar and a Next button. The device type from the DEV_TYPE
 * extra (default 0) is stored in a field. The home arrow closes the screen.
 */
package com.rallaria.linkbell.sdk.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.R;

public class StationAddNetworkCheckActivity extends SwipeBackBaseActivity {

    private Toolbar mToolbar;
    private Button mBtnNext;
    private int mDevType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_add_network_check);
        mToolbar = findViewById(R.id.toolbar);
        mBtnNext = findViewById(R.id.btn_station_net_led_status_check_next);

        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);

        // The title is set on the toolbar itself, unlike the sibling screens, which blank the
        // toolbar title and use a separate TextView.
        mToolbar.setTitle("设备添加T.B.D");
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mBtnNext.setOnClickListener(mOnCLickListener);
    }

    private View.OnClickListener mOnCLickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
