/*
 * Collects the home router's SSID and password for a device being added, checks them, and passes
 * them to AddDeviceStep2_2Activity along with the UID and type extras this screen received.
 * onResume fills the SSID from the current Wi-Fi connection and restores a password saved under
 * the same SSID. A broadcast receiver, registered only when SdkVersionUtils.checkedAndroid_Q()
 * holds, refills the SSID when the network changes. Two text watchers keep the shared flags
 * mIsSsidError and mIsPasswordValid current as the user types, and the connect click reads those
 * flags before anything is saved or started. Location permission and the GPS provider gate both
 * the automatic prompts and the scan-based Wi-Fi picker, using dialogs built once in initView and
 * dismissed in onDestroy.
 */
package com.rallaria.linkbell.sdk.activity;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.WifiListAdapter;
import com.rallaria.linkbell.sdk.model.MyWifiInfo;
import com.rallaria.linkbell.sdk.util.SdkVersionUtils;
import com.rallaria.linkbell.sdk.util.WifiUtils;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Router-credentials screen. It implements the permission-result callback so that the location
 * requests made in onCreate, from the picker icon and from the re-ask dialog all report back to
 * onRequestPermissionsResult.
 */
public class AddDeviceStep2_1Activity extends SwipeBackBaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Request code used each time the system Wi-Fi panel is launched for a result, both from the
     * picker icon and from toSetWifi.
     */
    private static final int Android_Q_WIFI_CODE = 100;
    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    EditText mEtWifiSsid;

    EditText mEtWifiPassword;

    TextView mTvWiFiRequirement;
    private ImageView mIvPasswordHintOpen;
    private Button mBtnSkip;
    Button mBtnConnectToWifi;
    ImageView mIvLoadMoreWifi;
    CustomAlertDialog mGPSPermissionDialog;
    /**
     * mUid, mDevType and mBatType are read from the launching intent in onCreate and forwarded
     * unchanged to the next step; mUid also supplies the serial used to build the device's own
     * hotspot names.
     */
    String mUid;
    int mDevType;
    int mBatType;
    private CustomAlertDialog mWifiDialog;
    private TextView mWifiTips;
    private TextView mTxStep5g;
    /**
     * Rebuilt from the latest scan on each tap of the picker icon; it is cleared first so repeated
     * taps never pile up entries, and the list dialog reads it by row position.
     */
    ArrayList<MyWifiInfo> mWifiList = new ArrayList<>();

    boolean mIsPasswordValid = true;// 用来标记密码是否合法，如果密码不合法，则在点击下一步时提示用户
    /**
     * True means the SSID is acceptable: the SSID watcher sets it false only while the text
     * contains '%', and the connect click stops early while it is false.
     */
    boolean mIsSsidError = true;// 用来标记SSID是否合法，如果SSID不合法，则在点击下一步时提示用户
    /**
     * Built only after a denial that can still be re-asked, so it can be null when onDestroy
     * checks it.
     */
    private CustomAlertDialog mRequestPermissionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Views are wired, the intent extras are read, the network receiver is registered on
        // Q-level systems and the dialogs are built, in that order; fine location is requested
        // last, on 8.1 or later, when it is not yet granted.
        setContentView(R.layout.activity_add_device_step2_1);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);

        mEtWifiSsid = (EditText) findViewById(R.id.et_wifi_ssid);
        mEtWifiPassword = (EditText) findViewById(R.id.et_wifi_password);

        mTvWiFiRequirement = (TextView) findViewById(R.id.tv_add_device_step2_1_network_requirement);
        mBtnSkip = (Button) findViewById(R.id.btn_add_device_step2_skip);
        mBtnConnectToWifi = (Button) findViewById(R.id.btn_add_device_step2_connect_to_wifi);
        mIvLoadMoreWifi = findViewById(R.id.iv_loadMore_wifi);

        mWifiTips = findViewById(R.id.tv_wifi_unopened_tips);
        // Title and link text are joined here so that initView can find the link text inside this
        // string and make only that part clickable; the 5G prompt below is built the same way.
        mWifiTips.setText(getString(R.string.wifi_not_opened_title) + getString(R.string.open_wifi_limits));
        mTxStep5g = findViewById(R.id.tv_add_device_step2_1_5g_prompt);
        mTxStep5g.setText(getString(R.string.add_device_step2_no_support_5G) + getString(R.string.add_device_step2_no_support_5G_more));
        mIvPasswordHintOpen = (ImageView) findViewById(R.id.iv_wifi_password_hint);

        // In right-to-left locales both inputs align their text to the end, so typed text follows
        // the reading direction.
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
            mEtWifiSsid.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            mEtWifiPassword.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        }
        mToolbar.setTitle("");

        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
            mToolbarTitle.setText(R.string.add_device_step2_title_ylt);
        } else {
            mToolbarTitle.setText(R.string.add_device_step2_title);
        }

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);
        mBtnSkip.setOnClickListener(mOnBtnClickListener);
        mBtnConnectToWifi.setOnClickListener(mOnBtnClickListener);
        mTvWiFiRequirement.setOnClickListener(mOnBtnClickListener);
        mIvLoadMoreWifi.setOnClickListener(mOnBtnClickListener);

        // Absent type extras default to 0, and an absent UID leaves mUid null.
        mUid = getIntent().getStringExtra("UID");
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mBatType = getIntent().getIntExtra("BAT_TYPE", 0);
        mEtWifiPassword.addTextChangedListener(new WiFiPasswordTextWatcher(mEtWifiPassword));
        mEtWifiPassword.requestFocus();
        mEtWifiSsid.addTextChangedListener(new WifiSsidTextWatcher(mEtWifiSsid));
        // Focus is requested on the password field and then on the SSID field, so the SSID field
        // ends up focused.
        mEtWifiSsid.requestFocus();
        // 点击图标切换密码的明文/密文显示
        mIvPasswordHintOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The test compares against exactly the input type the else branch sets, so each
                // tap flips between visible and masked text and swaps the icon to match.
                if (mEtWifiPassword.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    mIvPasswordHintOpen.setImageResource(R.drawable.icon_password_close);
                    mEtWifiPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    mIvPasswordHintOpen.setImageResource(R.drawable.icon_password_open);
                    mEtWifiPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
            }
        });
        //增加wifi变化的广播接收
        if (SdkVersionUtils.checkedAndroid_Q()) {
            // Only network-state changes are acted on in onReceive; the other two actions reach
            // the receiver but change nothing.
            IntentFilter intent = new IntentFilter();
            intent.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intent.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intent.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            wifiSwitchBroadCastReceiver = new WifiSwitchBroadCastReceiver();
            // The receiver field stays null when this block is skipped, and onDestroy uses that
            // null to skip unregistering.
            registerReceiver(wifiSwitchBroadCastReceiver, intent);
        }

        // initView builds the dialogs and clickable spans that onResume, the permission callback
        // and the click handler later show.
        initView();
        /* 获取设备定位权限,Android 8.1或以上 */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            if (checkSelfPermission(ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{ACCESS_FINE_LOCATION}, 0);
                // Marks a request as pending; while this stays true, onResume holds back its Wi-Fi
                // and GPS dialogs, and only a result with no denial clears it.
                isPermissionsFail = true;
            }
        }
    }

    private void initView() {
        // Offered by onResume when Wi-Fi is not connected; its positive button hands off to
        // toSetWifi.
        mWifiDialog = new CustomAlertDialog.Builder(this).setTitle(getString(R.string.add_device_step2_title_ylt)).setMessage(R.string.add_device_step2_no_wifi_connected_alert).setPositiveButton(getString(R.string.go_setting), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                toSetWifi();
            }
        }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        // Not cancelable, so it closes only through one of its two buttons.
        mWifiDialog.setCancelable(false);

        /* 打开WiFi权限提示文字点击事件 */
        String wifiTipsText = mWifiTips.getText().toString();
        String tartgetStr = getString(R.string.open_wifi_limits);
        // indexOf returns the first place the link text occurs; onCreate appended that text to the
        // title, so it is found, and the span covers exactly its length. Example: a 10-character
        // title followed by a 6-character link gives a span from 10 to 16.
        int startIndex = wifiTipsText.indexOf(getString(R.string.open_wifi_limits));
        SpannableString spannableString = new SpannableString(wifiTipsText);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Hides the tip, then opens this app's details page in settings so location can be
                // granted there.
                mWifiTips.setVisibility(View.GONE);
                try {
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                } catch (Exception e) {
                    // The general settings page is the fallback when the app-details page can't be
                    // started.
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } finally {
                    // finish() sits in finally, so this screen closes whichever settings page was
                    // opened.
                    finish();
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(Color.BLUE);
                ds.setUnderlineText(true);
            }
        }, startIndex, startIndex + tartgetStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mWifiTips.setText(spannableString);
        mWifiTips.setMovementMethod(LinkMovementMethod.getInstance());

        /* 部分5G路由不支持说明文字点击事件 */
        String wifi5GText = mTxStep5g.getText().toString();
        String tartgetStr2 = getString(R.string.add_device_step2_no_support_5G_more);
        // Same pattern as the Wi-Fi tip: the span covers the first occurrence of the appended
        // "more" text inside the 5G prompt.
        int startIndex2 = wifi5GText.indexOf(tartgetStr2);
        SpannableString spannableString2 = new SpannableString(wifi5GText);
        spannableString2.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                final View wifiRequirementView = LayoutInflater.from(AddDeviceStep2_1Activity.this).inflate(R.layout.wifi_network_requirement_alert_layout, null);
                TextView textView = wifiRequirementView.findViewById(R.id.tv_wifi_requirement_4);
                // For this vendor the fourth requirement line in the dialog is hidden.
                if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_THINK_PROTECTION)) {
                    textView.setVisibility(View.GONE);
                }
                final Button mBtnClose = wifiRequirementView.findViewById(R.id.btn_alert_dialog_close);
                final AlertDialog.Builder wifiRequireDialogBuilder = new AlertDialog.Builder(AddDeviceStep2_1Activity.this, R.style.CustomAlertDialogStyle);
                wifiRequireDialogBuilder.setView(wifiRequirementView);
                // show() returns the dialog, so the close button below can dismiss exactly this
                // instance.
                final AlertDialog wifiRequireDialog = wifiRequireDialogBuilder.show();
                mBtnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v == mBtnClose)
                            wifiRequireDialog.dismiss();
                    }
                });
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.CircleProgressView_text_Color));
                ds.setUnderlineText(false);
            }
        }, startIndex2, startIndex2 + tartgetStr2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTxStep5g.setText(spannableString2);
        mTxStep5g.setMovementMethod(LinkMovementMethod.getInstance());

        /* 未打开定位功能提示对话框 */
        mGPSPermissionDialog = new CustomAlertDialog.Builder(this).setTitle(getString(R.string.authority_request_title)).setMessage(getString(R.string.request_gps_power_message)).setPositiveButton(getString(R.string.go_setting), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        mGPSPermissionDialog.setCancelable(false);
    }


    /**
     * Suppresses the automatic dialogs in onResume while a location request is outstanding or was
     * last denied.
     */
    private boolean isPermissionsFail = false;

    //权限的回调
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.e("TAN", "权限回调" + requestCode);
        boolean grantResult = false;
        // Any non-zero result counts as a denial, because PERMISSION_GRANTED is 0; results {0, -1}
        // make grantResult true. An empty results array leaves it false and goes to the branch
        // that clears the pending flag.
        for (int result : grantResults) {
            grantResult = grantResult | (result != 0);
        }
        if (grantResult) {
            // shouldShowRequestPermissionRationale is false after the user chose not to be asked
            // again, so only the inline tip with its settings link appears; otherwise a dialog
            // offers to ask again.
            if (!shouldShowRequestPermissionRationale(permissions[0])) {  //已选择不在提示
                mWifiTips.setVisibility(View.VISIBLE);
            } else {
                mRequestPermissionDialog = new CustomAlertDialog.Builder(AddDeviceStep2_1Activity.this)
                        .setTitle(R.string.authority_request_title).setMessage(getString(R.string.authority_access_location))
                        .setPositiveButton(R.string.authority_allow, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Re-asks with the same request code, so the answer comes back
                                // into this method.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
                                    requestPermissions(new String[]{ACCESS_FINE_LOCATION}, 0);
                            }
                        }).setNegativeButton(R.string.authority_deny, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining shows the inline tip, whose link leads to this app's
                                // settings page.
                                mWifiTips.setVisibility(View.VISIBLE);
                                dialog.dismiss();
                            }
                        }).create();
                mRequestPermissionDialog.setCancelable(false);
                mRequestPermissionDialog.show();
            }
        } else {
            // Only when nothing was denied is the pending flag cleared, which lets onResume show
            // its dialogs again.
            isPermissionsFail = false;
        }
    }

    /**
     * One handler serves every view registered in onCreate and branches on which view was clicked.
     */
    private View.OnClickListener mOnBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            /* 连接按钮 */
            if (v == mBtnConnectToWifi) {

                // Checks run in this order: an SSID containing '%', an empty SSID, an invalid
                // password, the device's own hotspot, then a 5G-looking name. The first that fails
                // shows a toast or dialog and stops.
                if (!mIsSsidError) {
                    Toast.makeText(AddDeviceStep2_1Activity.this, getString(R.string.wifi_ssid_name_error_tips), Toast.LENGTH_SHORT).show();
                    return;
                }

                // 首先检查路由器名称是否为空，如果为空的话，那么提示。
                if (mEtWifiSsid.getText().length() == 0) {
                    Toast.makeText(AddDeviceStep2_1Activity.this, getString(R.string.add_device_step2_no_wifi_connected_alert), Toast.LENGTH_SHORT).show();
                } else if (!mIsPasswordValid) {
                    // 如果路由器密码不合法，则立即弹出一个Toast。
                    Toast.makeText(AddDeviceStep2_1Activity.this, getString(R.string.add_device_step2_wifi_password_check_fail_prompt), Toast.LENGTH_SHORT).show();
                } else {
                    // The serial is the part of mUid before the first '@'; "ABC123@host" gives
                    // "ABC123".
                    String deviceSn = null;
                    if (mUid.contains("@")) {
                        deviceSn = mUid.substring(0, mUid.indexOf('@'));
                    }
                    // The three hotspot names built from the serial are compared with the trimmed
                    // SSID, so the device's own access point can't be entered as the router.
                    String deviceName = AppConstants.DEVICE_NAME_PREFIX + "_" + deviceSn;
                    String deviceNameJDBell = "JDBell_" + deviceSn;
                    String deviceNameJDCamera = "JDCamera_" + deviceSn;
                    final String ssid = mEtWifiSsid.getText().toString().trim();
                    // 不允许把设备自身的热点当作路由器
                    if (deviceName.equals(ssid) || deviceNameJDBell.equals(ssid) || deviceNameJDCamera.equals(ssid)) {
                        Toast.makeText(AddDeviceStep2_1Activity.this, getString(R.string.add_device_step2_connect_to_router_alert), Toast.LENGTH_SHORT).show();
                    } else if (ssid.contains("_5G") || ssid.contains("-5G") || ssid.contains("_5g") || ssid.contains("-5g")) {
                        // The 5G test is a plain substring match: "Home_5G", "net-5g" and
                        // "Home_5GHz" all bring up this confirmation, while "Home5G" goes straight
                        // through.
                        new AlertDialog.Builder(AddDeviceStep2_1Activity.this)
                                .setMessage(R.string.wifi_config_5G_alert_msg)
                                .setPositiveButton(R.string.wifi_config_5G_alert_msg_continue, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Continuing repeats the same save-and-start steps as the
                                        // direct path below, so a change to the stored keys or
                                        // extras must be made in both places.
                                        final String wifiPassword = mEtWifiPassword.getText().toString().trim();
                                        // The SSID and trimmed password stored under
                                        // SAVED_WIFI_INFO are what onResume reads back to refill
                                        // the password for the same network.
                                        SharedPreferences sharedPreferences = getSharedPreferences("SAVED_WIFI_INFO", MODE_PRIVATE);
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putString("SSID", ssid);
                                        editor.putString("PASSWORD", wifiPassword);
                                        editor.apply();
                                        // The next step gets the SSID, the password, a fixed admin
                                        // login and the type extras from onCreate, with FROM set
                                        // to 0 on this path.
                                        Intent intent = new Intent(AddDeviceStep2_1Activity.this, AddDeviceStep2_2Activity.class);
                                        intent.putExtra("FROM", 0);
                                        intent.putExtra("UID", mUid);
                                        intent.putExtra("WIFI_SSID", ssid);
                                        intent.putExtra("WIFI_PWD", wifiPassword);
                                        intent.putExtra("USERNAME", "admin");
                                        intent.putExtra("PASSWORD", "admin");
                                        intent.putExtra("DEV_TYPE", mDevType);
                                        intent.putExtra("BAT_TYPE", mBatType);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                    } else {
                        // The password is trimmed before it is saved and sent, so leading or
                        // trailing spaces typed by the user are dropped.
                        final String wifiPassword = mEtWifiPassword.getText().toString().trim();
                        SharedPreferences sharedPreferences = getSharedPreferences("SAVED_WIFI_INFO", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("SSID", ssid);
                        editor.putString("PASSWORD", wifiPassword);
                        editor.apply();
                        Intent intent = new Intent(AddDeviceStep2_1Activity.this, AddDeviceStep2_2Activity.class);
                        intent.putExtra("FROM", 0);
                        intent.putExtra("UID", mUid);
                        intent.putExtra("WIFI_SSID", ssid);
                        intent.putExtra("WIFI_PWD", wifiPassword);
                        intent.putExtra("USERNAME", "admin");
                        intent.putExtra("PASSWORD", "admin");
                        intent.putExtra("DEV_TYPE", mDevType);
                        intent.putExtra("BAT_TYPE", mBatType);
                        startActivity(intent);
                    }
                }
            } else if (v == mTvWiFiRequirement) {

            } else if (v == mIvLoadMoreWifi) {
                // Without fine location the picker only asks for it and returns; the user has to
                // tap again after granting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
                    if (checkSelfPermission(ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{ACCESS_FINE_LOCATION}, 0);
                        return;
                    }
                // With GPS off, the location dialog appears unless it is already showing, and no
                // scan results are read.
                if (!checkGPSIsOpen()) {
                    if (mGPSPermissionDialog != null && !mGPSPermissionDialog.isShowing())
                        mGPSPermissionDialog.show();
                    return;
                }
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

                // getScanResults returns the last results the system holds, and no new scan is
                // started here. Entries with an empty SSID are skipped, and one name can appear
                // several times when several access points broadcast it.
                List<ScanResult> scanResults = wifiManager.getScanResults();
                mWifiList.clear();
                if (scanResults != null && scanResults.size() > 0) {
                    for (ScanResult scanResult : scanResults) {
                        if (!TextUtils.isEmpty(scanResult.SSID)) {
                            MyWifiInfo info = new MyWifiInfo();
                            info.setWifiSSID(scanResult.SSID);
                            info.setWifiValue(scanResult.level);
                            mWifiList.add(info);
                        }
                        Log.e("TAN", "SSID " + scanResult.SSID + "--level" + scanResult.level);
                    }
                }

                if (mWifiList.size() > 0) {
                    // Even with results, Q-level systems open the system Wi-Fi panel instead of
                    // the list dialog; a network joined there reaches the SSID field through the
                    // receiver or onResume.
                    if (SdkVersionUtils.checkedAndroid_Q()) {
                        Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
                        startActivityForResult(panelIntent, Android_Q_WIFI_CODE);
                    } else {
                        View dialogView = LayoutInflater.from(AddDeviceStep2_1Activity.this).inflate(R.layout.dialog_add_device_step2_1_wifi_list, null);
                        ListView listView = dialogView.findViewById(R.id.lv_dialog_wifi_list);
                        ImageView mIvWifiListDialogClose = dialogView.findViewById(R.id.iv_wifi_list_dialog_close);
                        listView.setAdapter(new WifiListAdapter(AddDeviceStep2_1Activity.this, mWifiList));
                        AlertDialog alertDialog = new AlertDialog.Builder(AddDeviceStep2_1Activity.this).setView(dialogView).create();
                        alertDialog.show();
                        Window window = alertDialog.getWindow();
                        if (window != null)
                            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        // Choosing a row dismisses the dialog and fills the SSID field with that
                        // entry's name, which also runs WifiSsidTextWatcher and updates
                        // mIsSsidError.
                        listView.setOnItemClickListener((parent, view, position, id) -> {
                            alertDialog.dismiss();
                            mEtWifiSsid.setText(mWifiList.get(position).getWifiSSID());
                        });
                        mIvWifiListDialogClose.setOnClickListener(v1 -> alertDialog.dismiss());
                    }
                } else {
                    // With no usable scan entries, the user is sent to the Wi-Fi settings through
                    // toSetWifi.
                    Log.e("TAN", "没有wifi数据");
                    toSetWifi();
                }

            }
        }
    };


    /**
     * The toolbar back arrow finishes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("TAN", "onResume");
        // 首先检查当前连接并且可用的Wi-Fi，如果有的话，那么将这个wifi的名称填充进去
        mEtWifiPassword.setText("");
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (TextUtils.isEmpty(mEtWifiSsid.getText().toString())) {
            mEtWifiSsid.setText("");
        }
        String ssid = null;


        if (manager != null) {
            // The SSID is read only when Wi-Fi is enabled and connected; a result of "<unknown
            // ssid>" from WifiUtils.replaceSSID is ignored, so that text never reaches the field.
            WifiInfo connectionInfo = manager.getConnectionInfo();
            if (connectionInfo != null && manager.isWifiEnabled() && isWifiConnected(this)) {
                ssid = WifiUtils.replaceSSID(connectionInfo.getSSID());
                if (ssid != null && !ssid.equals("<unknown ssid>")) {
                    mEtWifiSsid.setText(ssid);
                    mWifiTips.setVisibility(View.GONE);
                }
            } else {
                Log.e("TAN", "wifiManager.isWifiEnabled()" + manager.isWifiEnabled());
                Log.e("TAN", "isWifiConnected(this)" + isWifiConnected(this));
            }
        }
        // 读取之前保存的Wi-Fi信息
        SharedPreferences preferences = getSharedPreferences("SAVED_WIFI_INFO", MODE_PRIVATE);
        // Saved values default to empty strings. The password is restored only when the SSID just
        // read from the connection equals the saved one, so a name typed by hand never brings it
        // back.
        String savedSsid = preferences.getString("SSID", "");
        String savedPassword = preferences.getString("PASSWORD", "");
        // 如果当前连接的Wi-Fi与之前保存的Wi-Fi相同，那么填充之前的密码
        if (ssid != null && ssid.equals(savedSsid)) {
            mEtWifiPassword.setText(savedPassword);
        }
        // 如果没有获取到SSID，检查Wi-Fi连接和定位是否开启，并提示用户
        if (mEtWifiSsid.getText().length() == 0) {
            //首先判断是否连接wifi
            if (!isWifiConnected(AddDeviceStep2_1Activity.this)) {
                // With the SSID still empty, the Wi-Fi dialog comes first. The GPS dialog waits
                // while the Wi-Fi dialog is showing, so the two never stack, and both wait while a
                // permission request is pending.
                if (mWifiDialog != null && !mWifiDialog.isShowing() && !isPermissionsFail) {
                    mWifiDialog.show();
                }
            }
            if (!checkGPSIsOpen()) {
                if (mGPSPermissionDialog != null && !mGPSPermissionDialog.isShowing() && !(mWifiDialog != null && mWifiDialog.isShowing()) && !isPermissionsFail) {
                    mGPSPermissionDialog.show();
                }
            }
        }
    }

    /**
     * Returns true only when the connectivity service reports the Wi-Fi network type as connected;
     * no service or no Wi-Fi info gives false.
     */
    public boolean isWifiConnected(Context paramContext) {
        // 获取网络连接管理的对象
        ConnectivityManager cm = (ConnectivityManager) paramContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        //获取当前Wi-Fi网络状态信息
        NetworkInfo mWiFiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWiFiNetworkInfo == null) {
            return false;
        } else {
            return mWiFiNetworkInfo.isConnected();
        }
    }

    /**
     * Clears the SSID field on each network-state change and writes the new name once connected,
     * so a disconnect leaves the field empty.
     */
    private class WifiSwitchBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (SdkVersionUtils.checkedAndroid_Q()) {
                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    mEtWifiSsid.setText("");
                    // Only the CONNECTED state reads the current name, with the same "<unknown
                    // ssid>" filter that onResume applies.
                    if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                        if (wifiManager != null) {
                            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                            if (connectionInfo != null) {
                                String ssid = WifiUtils.replaceSSID(connectionInfo.getSSID());
                                if (ssid != null && !ssid.equals("<unknown ssid>")) {
                                    mEtWifiSsid.setText(ssid);
                                }
                            }

                        }

                    }
                }
            }
        }
    }

    private WifiSwitchBroadCastReceiver wifiSwitchBroadCastReceiver;

    /**
     * 检测本机的GPS定位功能是否开启了
     */
    final boolean checkGPSIsOpen() {
        // Only the GPS provider counts, so location served by other providers alone is reported as
        // off.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    /**
     * 跳转wifi
     */
    final void toSetWifi() {
        // On Q-level systems this opens the Wi-Fi panel for a result; otherwise it opens the Wi-Fi
        // picker in a new task and, if that launch throws, the general settings page.
        if (SdkVersionUtils.checkedAndroid_Q()) {
            Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
            startActivityForResult(panelIntent, Android_Q_WIFI_CODE);
        } else {
            try {
                Intent intent = new Intent();
                intent.setAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dialogs still showing are dismissed before the activity goes away. The receiver is
        // unregistered only if onCreate registered it, and the field is then set to null.
        if (mGPSPermissionDialog != null && mGPSPermissionDialog.isShowing())
            mGPSPermissionDialog.dismiss();
        if (mWifiDialog != null && mWifiDialog.isShowing())
            mWifiDialog.dismiss();
        if (mRequestPermissionDialog != null && mRequestPermissionDialog.isShowing())
            mRequestPermissionDialog.dismiss();
        if (wifiSwitchBroadCastReceiver != null) {
            unregisterReceiver(wifiSwitchBroadCastReceiver);
            wifiSwitchBroadCastReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Validates on every change: more than 63 characters is an error, an empty field counts as
     * valid, and otherwise each encoded byte must appear in invalidPaswordChars.
     */
    private class WiFiPasswordTextWatcher implements TextWatcher {

        private EditText mEdit;
        /**
         * Letters, digits and the listed symbols pass the byte check; any byte outside this set
         * marks the password invalid.
         */
        private String invalidPaswordChars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ@_~!#$%^&*,:;./\\[]{}<>|`+-=\"()?\'";

        private WiFiPasswordTextWatcher(EditText mEdit) {
            this.mEdit = mEdit;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Example: 64 characters fail the length check before any character is examined, while
            // "abc12345" passes both checks.
            if (s.length() > 63) {
                mIsPasswordValid = false;
                mEdit.setError(getString(R.string.add_device_step2_wifi_password_length_error_prompt));
            } else if (s.length() > 0) {
                boolean getErr = false;
                // getBytes uses the platform default charset, which is UTF-8 on Android. Any
                // non-ASCII character becomes bytes that are negative as Java bytes, so indexOf
                // finds none of them; "pässword" is rejected.
                for (byte b : s.toString().getBytes()) {
                    if (invalidPaswordChars.indexOf(b) == -1) {
                        // 如果遇到了不在invalidPaswordChars里面的字符，那么将getErr置true
                        getErr = true;
                        break;
                    }
                }
                // mIsPasswordValid is read only by the connect click; the error text lists the
                // accepted symbols after the prompt.
                if (!getErr) {
                    mIsPasswordValid = true;
                } else {
                    mEdit.setError(getString(R.string.add_device_step2_wifi_password_format_error_prompt) + "\n@_~!#$%^&*,:;./\\[]{}<>|`+-=\"()?\'");
                    mIsPasswordValid = false;
                }
            } else {
                mIsPasswordValid = true;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Keeps mIsSsidError in step with the SSID field. It runs for typing and for each setText from
     * the picker, onResume and the receiver.
     */
    private class WifiSsidTextWatcher implements TextWatcher {

        private EditText mSsidEditext;

        public WifiSsidTextWatcher(EditText mSsidEditext) {
            this.mSsidEditext = mSsidEditext;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //ssid不允许出现%号
            if (s.toString().contains("%")) {
                mIsSsidError = false;
                mSsidEditext.setError(getString(R.string.wifi_ssid_name_error_tips));
            } else {
                // Clearing the error removes the field's marker as soon as the '%' is gone.
                mSsidEditext.setError(null);
                mIsSsidError = true;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }


}
