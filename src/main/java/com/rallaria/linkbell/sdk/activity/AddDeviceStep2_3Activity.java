/*
 * Guides the user to join the device's own Wi-Fi hotspot and checks that the phone did so before
 * continuing. onCreate derives two accepted hotspot names from the UID extra, shows the UID-only
 * name in the prompt, and sets vendor-specific images. The Next button compares the currently
 * connected SSID with both names, ignoring case. On a match it forwards the UID, the device
 * password and the trimmed home Wi-Fi credentials with NET_CONFIG and AP_CONFIG set to true;
 * otherwise it shows a toast. A second control opens the system Wi-Fi settings so the user can
 * switch networks.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;

public class AddDeviceStep2_3Activity extends SwipeBackBaseActivity
{
    private Button mBtnNext;
    private ImageView mIvAPDemo;
    private String mDeviceAPSsid;
    private String mDeviceAPSsid2;
    private TextView mTvPrompt;
    private String mUid;
    private String mWifiSsid;
    private String mWifiPassword;
    private String mDevicePassword;
    private LinearLayout mLayoutOpenWiFiSetting;

    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private int mDevType;
    private ImageView mIvAppIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_step2_3);
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);

        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);

        mLayoutOpenWiFiSetting = findViewById(R.id.layout_add_device_step2_4_open_wifi_setting);
        mBtnNext = findViewById(R.id.btn_add_device_step2_3_next);
        mIvAPDemo = findViewById(R.id.iv_add_device_step2_3_ap_demo);
        mTvPrompt = findViewById(R.id.tv_add_device_step2_connect_to_ap_promopt2);
        mIvAppIcon = findViewById(R.id.iv_add_device_step2_3_app_icon);
        mUid = getIntent().getStringExtra("UID");
        mWifiSsid = getIntent().getStringExtra("WIFI_SSID");
        mWifiPassword = getIntent().getStringExtra("WIFI_PWD");
        mDevicePassword = getIntent().getStringExtra("PASSWORD");
        // The device hotspot may be named either "<product>_<uid>" or just "<uid>"
        mDeviceAPSsid = LinkBellSdkConfig.PRODUCT_NAME + "_" + mUid;
        // Spaces are stripped from both names, so a product name "Ab Cd" and UID "X1" give
        // "AbCd_X1" and "X1".
        mDeviceAPSsid = mDeviceAPSsid.replace(" ", "");
        mDeviceAPSsid2 = mUid;
        mDeviceAPSsid2 = mDeviceAPSsid2.replace(" ", "");
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ZJT))
        {
            mIvAppIcon.setVisibility(View.GONE);
        }
        // The prompt shows the UID-only name.
        mTvPrompt.setText(String.format(getString(R.string.add_device_step2_connect_to_ap_promopt2), mDeviceAPSsid2));

        mToolbar.setTitle("");
        mToolbarTitle.setText(getString(R.string.add_device_step2_connect_to_linkbell_title));
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ZJT))
        {
            mIvAPDemo.setImageResource(R.drawable.device_ap_demo_jd);
        }
        else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT))
        {
            mIvAPDemo.setImageResource(R.drawable.device_ap_demo_ylt);
        }
        mBtnNext.setOnClickListener(mOnClickListener);
        mLayoutOpenWiFiSetting.setOnClickListener(mOnClickListener);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v == mBtnNext)
            {
                String ssidString = "";
                // If no connection info is returned, ssidString stays empty and fails the
                // comparison for any non-empty UID.
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                if (connectionInfo != null)
                {
                    ssidString = connectionInfo.getSSID();
                    // Android reports an SSID wrapped in double quotes when it decodes as text, so
                    // the quotes are removed before comparing with the plain hotspot names.
                    ssidString = ssidString.replace("\"", "");
                }
                Log.d("LinkBell", "connectedSsid1:" + ssidString.toUpperCase()
                        + ",deviceAPSsid1:" + mDeviceAPSsid.toUpperCase());
                // Both sides are uppercased, so a connected "abcd_x1" matches the expected
                // "AbCd_X1"; either the prefixed name or the bare UID is accepted.
                if (!ssidString.toUpperCase().equals(mDeviceAPSsid.toUpperCase())
                        && !ssidString.toUpperCase().equals(mDeviceAPSsid2.toUpperCase()))
                {
                    ActivtyUtil.openToast(AddDeviceStep2_3Activity.this,
                            String.format(getString(R.string.add_device_step2_connect_to_linkbell_alert),
                                    LinkBellSdkConfig.PRODUCT_NAME));
                }
                else
                {
                    Intent intent;
                    // YLT goes to AddDeviceStep2_4_Yeiye_Activity and every other vendor goes to
                    // AddDeviceStep2_4Activity, the same routing that AddDeviceStep2_2Activity
                    // uses.
                    if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT))
                    {
                        intent = new Intent(AddDeviceStep2_3Activity.this, AddDeviceStep2_4_Yeiye_Activity.class);
                    }
                    else
                    {
                        intent = new Intent(AddDeviceStep2_3Activity.this, AddDeviceStep2_4Activity.class);
                    }
                    intent.putExtra("UID", mUid);
                    intent.putExtra("USERNAME", "admin");
                    intent.putExtra("PASSWORD", mDevicePassword);
                    intent.putExtra("WIFI_SSID", mWifiSsid.trim());
                    intent.putExtra("WIFI_PWD", mWifiPassword.trim());
                    intent.putExtra("NET_CONFIG", true);
                    intent.putExtra("DEV_TYPE", mDevType);
                    // AP_CONFIG is sent only from this screen, which separates this path from the
                    // save and smart-config paths. BAT_TYPE is not forwarded from here.
                    intent.putExtra("AP_CONFIG", true);
                    startActivity(intent);
                }
            }
            else if (v == mLayoutOpenWiFiSetting)
            {
                // After changing networks in system settings, the user comes back and taps Next
                // again to re-run the SSID check.
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar back arrow closes this screen; every item is still passed on to the
        // superclass.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
