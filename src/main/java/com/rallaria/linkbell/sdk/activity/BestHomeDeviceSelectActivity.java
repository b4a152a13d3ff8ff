/*
 * Shows a grid of three device-kind labels and opens StationAddModeSelActivity with a DEV_TYPE
 * extra chosen by the tapped position. onCreate sets up the toolbar, fills the label list in a
 * fixed order, binds it through the adapter and installs the click listener. The switch reads that
 * list order back from the click position, and the toolbar's up arrow closes the screen through
 * onOptionsItemSelected.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.BestHomeDeviceGridViewAdapter;
import com.rallaria.linkbell.sdk.util.ImmersionBarUtil;
import com.rallaria.linkbell.sdk.widget.StationGridView;

import java.util.ArrayList;
import java.util.List;

public class BestHomeDeviceSelectActivity extends SwipeBackBaseActivity {

    private Toolbar mToolbar;
    private TextView mTitleBar;
    private StationGridView mDeivceGridView;
    private BestHomeDeviceGridViewAdapter mBestHomeDeviceGridViewAdapter;
    /**
     * Grid positions 0 to 2 in the click listener match the index at which each label is added
     * here, so the list order and the switch must change together.
     */
    private List<String> mList = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_best_home_device_select);

        mToolbar = findViewById(R.id.toolbar);
        mTitleBar = findViewById(R.id.toolbar_title);
        mDeivceGridView = findViewById(R.id.activity_best_home_device_select_gridView);

        ImmersionBarUtil.setTopBar(this,R.id.toolbar_layout);
        // Clearing the toolbar's own title leaves mTitleBar as the only visible title text.
        mToolbar.setTitle("");
        mTitleBar.setText(R.string.device_select_title);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        // These adds fix the grid order: camera at 0, doorbell at 1 and the other entry at 2,
        // which the click switch below relies on.
        mList.add(BestHomeDeviceSelectActivity.this.getString(R.string.device_select_camera));
        mList.add(BestHomeDeviceSelectActivity.this.getString(R.string.device_select_doorbell));
        mList.add(BestHomeDeviceSelectActivity.this.getString(R.string.other_title));

        mBestHomeDeviceGridViewAdapter = new BestHomeDeviceGridViewAdapter(BestHomeDeviceSelectActivity.this,mList);
        mDeivceGridView.setAdapter(mBestHomeDeviceGridViewAdapter);
        mBestHomeDeviceGridViewAdapter.notifyDataSetChanged();

        // Every handled position opens the same screen and differs only in DEV_TYPE: position 0
        // sends 20, position 1 sends 21 and position 2 sends 22; any other position does nothing.
        mDeivceGridView.setOnItemClickListener((parent, view, position, id) -> {
            switch (position){
                case 0:{
                    Intent cameraIntent = new Intent(BestHomeDeviceSelectActivity.this,StationAddModeSelActivity.class);
                    cameraIntent.putExtra("DEV_TYPE",20);
                    BestHomeDeviceSelectActivity.this.startActivity(cameraIntent);
                    break;
                }
                case 1:{
                    Intent doorIntent = new Intent(BestHomeDeviceSelectActivity.this,StationAddModeSelActivity.class);
                    doorIntent.putExtra("DEV_TYPE",21);
                    BestHomeDeviceSelectActivity.this.startActivity(doorIntent);
                    break;
                }
                case 2:{
                    Intent otherIntent = new Intent(BestHomeDeviceSelectActivity.this,StationAddModeSelActivity.class);
                    otherIntent.putExtra("DEV_TYPE",22);
                    BestHomeDeviceSelectActivity.this.startActivity(otherIntent);
                    break;
                }
                default:{

                    break;
                }
            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home; finish closes the screen,
        // and the super call still runs for every item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isShowWhiteBar() {
        return false;
    }
}
