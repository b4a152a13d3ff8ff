/*
 * Shows the first step of adding a device: a picture of the device whose indicator light is
 * animated, prompt texts chosen by device type, vendor and network state, and links that lead to
 * the QR code scan or the station network setup screen. onCreate reads the device type and station
 * values from the launching intent, picks the texts and the first image, then starts a worker
 * thread that posts a message every 500 ms. The handler passes each message to handleMsg on the
 * main thread, which swaps the picture between lit and unlit drawables and uses mCurLedStatus as
 * the toggle. onDestroy stops that thread and waits for it to end. The click listener and the
 * battery dialogs forward the same type and station extras to the next screen.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;

import java.lang.ref.WeakReference;

/**
 * Views and intent values are filled in once in onCreate, while mLedBlinkThread, mCurLedStatus and
 * mIsLedBlinkThreadRun keep changing for as long as the screen is shown.
 */
public class AddDeviceStep1Activity extends SwipeBackBaseActivity {

    private Toolbar     mToolbar;
    private TextView  mToolbarTitle;
    /**
     * Main instruction text. For device type 14 its size is set to 14 and its string depends on
     * mIsNetSuccess.
     */
    private TextView    mTvPromopt;
    /**
     * Serves as both a hint label and a clickable link that opens the troubleshooting dialog built
     * in the click listener.
     */
    private TextView    mTvNotBlinking;
    /**
     * Its path depends on mDevType. Type 0 opens the battery type dialog, type 14 branches on
     * mIsNetSuccess, and every other type goes straight to the QR code scan.
     */
    private Button      mBtnNext;

    /**
     * Link for a device that is already online. It is hidden for type 14 and for station devices,
     * and otherwise opens the scan with SKIP_NET_CONFIG set to true.
     */
    private TextView    mTvAddOnlineDevice;

    /**
     * The only message code handleMsg reacts to. The blink thread sends it as an empty message
     * every 500 ms.
     */
    private final int   MSG_ID_BLINK_LED    = 0;

    /**
     * Read from the "isStationDev" extra with a default of false. It hides the online-device link
     * and is passed on unchanged to the scan screen.
     */
    private boolean isStationDev = false;
    /**
     * Replaced in onCreate by the "StationUID" extra. getStringExtra returns null when that extra
     * is absent, so the empty initial value does not survive in that case, and whatever was read
     * is forwarded as is.
     */
    private String mStationUID = "";

    /**
     * Target of both the first image set in onCreate and every blink swap done in handleMsg.
     */
    private ImageView   mImageLinkBell;

    /**
     * Stays null until startLedBlink runs. For the BESTHOME vendor it never runs, and stopLedBlink
     * checks for that null.
     */
    private Thread      mLedBlinkThread;
    /**
     * Toggle for the blink. 0 means the next tick shows the lit drawable, 1 means it shows the
     * unlit one. It starts at 0, so the first tick lights the LED.
     */
    private int         mCurLedStatus       = 0;
    /**
     * Volatile so the worker loop sees the false written by stopLedBlink on the main thread and
     * leaves its while loop.
     */
    private volatile boolean     mIsLedBlinkThreadRun = true;

    /**
     * Read from the "DEV_TYPE" extra, defaulting to 0. These numbers select images, texts and the
     * Next path, and 14 is treated as the station throughout.
     */
    private int         mDevType            = 0;

    /**
     * Consulted only for type 14. It chooses between the network LED and power LED texts, the help
     * dialog content, and whether Next opens the QR scan or the station network connection screen.
     */
    private boolean mIsNetSuccess = false;

    /**
     * Built during field initialisation on the main thread, so the no-argument Handler constructor
     * binds it to the main looper. Messages posted from the worker thread are therefore handled
     * where view changes are allowed.
     */
    private MyHandler   mHandler = new MyHandler(this);

    /**
     * Runs on the main thread for each message the handler receives. It picks the lit or unlit
     * drawable for the current vendor and device type, then flips mCurLedStatus. Example: with
     * status 0, the tick at 500 ms shows the lit image and sets status 1, and the tick at 1000 ms
     * shows the unlit image and sets status 0, giving a one-second blink cycle.
     */
    public void handleMsg(Message msg) {
        // Any other message code is ignored.
        if (msg.what == MSG_ID_BLINK_LED) {
            // Lit half of the cycle.
            if (mCurLedStatus == 0) {
                // For the YLT vendor, types 3, 4, 5, 6, 13 and 15 have their own images. Any other
                // type falls through to the generic camera image.
                if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
                    if (mDevType == 3) {
                        mImageLinkBell.setImageResource(R.drawable.photoframe_led_on);
                    } else if (mDevType == 4) {
                        mImageLinkBell.setImageResource(R.drawable.wallclock_led_on);
                    } else if (mDevType == 5) {
                        mImageLinkBell.setImageResource(R.drawable.digitalclock_led_red);
                    } else if (mDevType == 6) {
                        mImageLinkBell.setImageResource(R.drawable.indoor_battery_led_on);
                    } else if (mDevType == 13) {
                        mImageLinkBell.setImageResource(R.drawable.decoy_camera_led_on);
                    } else if (mDevType == 15) {
                        mImageLinkBell.setImageResource(R.drawable.smoke_detector_led_on);
                    } else {
                        mImageLinkBell.setImageResource(R.drawable.yieye_camera_led_red);
                    }
                } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NVDP)) {
                    // For NVDP only types 8, 9 and 10 change the picture. Other types keep
                    // whatever is shown, although mCurLedStatus still flips below.
                    if (mDevType == 8) {
                        mImageLinkBell.setImageResource(R.drawable.nvdp_doorbell_red);
                    } else if (mDevType == 9) {
                        mImageLinkBell.setImageResource(R.drawable.nvdp_cam1_red);
                    } else if (mDevType == 10) {
                        mImageLinkBell.setImageResource(R.drawable.nvdp_cam2_red);
                    }
                } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ANGOO)) {
                    // ANGOO uses one image for every device type.
                    mImageLinkBell.setImageResource(R.drawable.ango_led_red);
                } else {
                    // Covers every vendor not matched above, including METZLER, which is only told
                    // apart inside type 1. Types 0, 11 and 12 share one camera picture, and types
                    // not listed here leave the image unchanged.
                    if ((mDevType == 0) || (mDevType == 11) || (mDevType == 12)) {
                        mImageLinkBell.setImageResource(R.drawable.camera_led_red);
                    } else if (mDevType == 1) {
                        // Same device type 1, but METZLER gets its own artwork in place of the
                        // default M8 image.
                        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_METZLER)) {
                            mImageLinkBell.setImageResource(R.drawable.vdm8_led_red);
                        } else {
                            mImageLinkBell.setImageResource(R.drawable.linkbell_m8_led_red);
                        }
                    } else if (mDevType == 2) {
                        mImageLinkBell.setImageResource(R.drawable.linkbell_m6_led_red);
                    } else if (mDevType == 14) {//Station
                        mImageLinkBell.setImageResource(R.drawable.station_s1_sys_led_orange);
                    } else if (mDevType == 17) {
                        mImageLinkBell.setImageResource(R.drawable.camera_c2_led_red);
                    } else if (mDevType == 16) {
                        mImageLinkBell.setImageResource(R.drawable.camera_c1_led_red);
                    } else if (mDevType == 18) {
                        mImageLinkBell.setImageResource(R.drawable.c3_red);
                    }
                }
                // Set only after the image swap, so the next tick takes the unlit branch.
                mCurLedStatus = 1;
            } else {
                // Unlit half of the cycle. It mirrors the lit branch type for type, with the same
                // fall-through and no-change cases.
                if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
                    if (mDevType == 3) {
                        mImageLinkBell.setImageResource(R.drawable.photoframe_led_off);
                    } else if (mDevType == 4) {
                        mImageLinkBell.setImageResource(R.drawable.wallclock_led_off);
                    } else if (mDevType == 5) {
                        mImageLinkBell.setImageResource(R.drawable.digitalclock_led_off);
                    } else if (mDevType == 6) {
                        mImageLinkBell.setImageResource(R.drawable.indoor_battery_led_off);
                    } else if (mDevType == 13) {
                        mImageLinkBell.setImageResource(R.drawable.decoy_camera_led_off);
                    } else if (mDevType == 15) {
                        mImageLinkBell.setImageResource(R.drawable.smoke_detector_led_off);
                    } else {
                        mImageLinkBell.setImageResource(R.drawable.yieye_camera_led_off);
                    }
                } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NVDP)) {
                    if (mDevType == 8) {
                        mImageLinkBell.setImageResource(R.drawable.nvdp_doorbell_off);
                    } else if (mDevType == 9) {
                        mImageLinkBell.setImageResource(R.drawable.nvdp_cam1_off);
                    } else if (mDevType == 10) {
                        mImageLinkBell.setImageResource(R.drawable.nvdp_cam2_off);
                    }
                } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ANGOO)) {
                    mImageLinkBell.setImageResource(R.drawable.ango_led_off);
                } else {
                    if ((mDevType == 0) || (mDevType == 11) || (mDevType == 12)) {
                        // Types 0, 11 and 12 use the "back" drawable as their unlit state, and so
                        // does M8 below.
                        mImageLinkBell.setImageResource(R.drawable.camera_led_back);
                    } else if (mDevType == 1) {
                        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_METZLER)) {
                            mImageLinkBell.setImageResource(R.drawable.vdm8_led_off);
                        } else {
                            mImageLinkBell.setImageResource(R.drawable.linkbell_m8_led_back);
                        }
                    } else if (mDevType == 2) {
                        mImageLinkBell.setImageResource(R.drawable.linkbell_m6_led_off);
                    } else if (mDevType == 14) {//Station
                        mImageLinkBell.setImageResource(R.drawable.station_s1_sys_led_off);
                    } else if (mDevType == 17) {
                        mImageLinkBell.setImageResource(R.drawable.camera_c2_led_off);
                    } else if (mDevType == 16) {
                        mImageLinkBell.setImageResource(R.drawable.camera_c1_led_off);
                    } else if (mDevType == 18) {
                        mImageLinkBell.setImageResource(R.drawable.c3_led_off);
                    }
                }
                // Returning to 0 makes the following tick light the LED again.
                mCurLedStatus = 0;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class is set up before the layout is inflated and the views are looked up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_step1);

        mToolbar            = (Toolbar) findViewById(R.id.toolbar);
        mToolbarTitle       = (TextView) findViewById(R.id.toolbar_title);
        mTvPromopt          = (TextView) findViewById(R.id.tv_add_device_step1_promopt);
        mTvNotBlinking      = (TextView) findViewById(R.id.tv_add_device_step1_not_blinking);
        mBtnNext            = (Button) findViewById(R.id.btn_add_device_step1_next);
        mImageLinkBell      = (ImageView) findViewById(R.id.iv_add_device_step1_linkbell);

        mTvAddOnlineDevice  = (TextView) findViewById(R.id.tv_add_online_device);

        // Missing extras fall back to type 0, not a station device, and network not reported as
        // successful.
        mDevType            = getIntent().getIntExtra("DEV_TYPE", 0);
        isStationDev = getIntent().getBooleanExtra("isStationDev", false);
        // Can yield null when the caller did not pass a station UID. The value is only stored and
        // forwarded from here.
        mStationUID = getIntent().getStringExtra("StationUID");
        mIsNetSuccess       = getIntent().getBooleanExtra("isNetSuccess", false);

        // Station setup. The prompt pair depends on whether the station already reports network
        // success, and the button uses the plain "next" label.
        if (mDevType == 14) {
            mTvPromopt.setTextSize(14);

            if (mIsNetSuccess) {
                mTvPromopt.setText(R.string.station_add_tips_network_led_state_check_1);
                mTvNotBlinking.setText(R.string.station_add_tips_network_led_state_check_2);
            } else {
                mTvPromopt.setText(R.string.station_add_tips_power_led_state_check_1);
                mTvNotBlinking.setText(R.string.station_add_tips_power_led_state_check_2);
            }
            mBtnNext.setText(R.string.btn_next);
        } else {
            // All non-station types share the generic prompt, hint and button texts.
            mTvPromopt.setText(R.string.add_device_step1_prompt);
            mTvNotBlinking.setText(R.string.add_device_step1_not_blinking);
            mBtnNext.setText(R.string.add_device_step1_next);
        }

        // Sets the picture shown before the first tick, 500 ms later. It mostly matches the lit
        // branch of handleMsg.
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
            if (mDevType == 3) {
                mImageLinkBell.setImageResource(R.drawable.photoframe_led_on);
            } else if (mDevType == 4) {
                mImageLinkBell.setImageResource(R.drawable.wallclock_led_on);
            } else if (mDevType == 5) {
                mImageLinkBell.setImageResource(R.drawable.digitalclock_led_red);
            } else if (mDevType == 6) {
                mImageLinkBell.setImageResource(R.drawable.indoor_battery_led_on);
            } else if (mDevType == 13) {
                mImageLinkBell.setImageResource(R.drawable.decoy_camera_led_on);
            } else if (mDevType == 15) {
                mImageLinkBell.setImageResource(R.drawable.smoke_detector_led_on);
            } else {
                // Unlike the lit branch of handleMsg, the YLT fallback starts with the off
                // drawable. The first tick then switches it to red.
                mImageLinkBell.setImageResource(R.drawable.yieye_camera_led_off);
            }
        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NVDP)) {
            if (mDevType == 8) {
                mImageLinkBell.setImageResource(R.drawable.nvdp_doorbell_red);
            } else if (mDevType == 9) {
                mImageLinkBell.setImageResource(R.drawable.nvdp_cam1_red);
            } else if (mDevType == 10) {
                mImageLinkBell.setImageResource(R.drawable.nvdp_cam2_red);
            }
        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ANGOO)) {
            mImageLinkBell.setImageResource(R.drawable.ango_led_red);
        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_BESTHOME)) {
            // BESTHOME loads its picture through Glide. Because startLedBlink is skipped for this
            // vendor further down, no tick replaces this image.
            Glide
                .with(this)
                .load(R.drawable.best_home_device_red_image)
                .into(mImageLinkBell);
        } else {
            // Same type-to-drawable choice as the default branch of the lit case in handleMsg.
            if ((mDevType == 0) || (mDevType == 11) || (mDevType == 12)) {
                mImageLinkBell.setImageResource(R.drawable.camera_led_red);
            } else if (mDevType == 1) {
                if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_METZLER)) {
                    mImageLinkBell.setImageResource(R.drawable.vdm8_led_red);
                } else {
                    mImageLinkBell.setImageResource(R.drawable.linkbell_m8_led_red);
                }
            } else if (mDevType == 2) {
                mImageLinkBell.setImageResource(R.drawable.linkbell_m6_led_red);
            } else if (mDevType == 14) {//Station
                mImageLinkBell.setImageResource(R.drawable.station_s1_sys_led_orange);
            } else if (mDevType == 17) {
                mImageLinkBell.setImageResource(R.drawable.camera_c2_led_red);
            } else if (mDevType == 16) {
                mImageLinkBell.setImageResource(R.drawable.camera_c1_led_red);
            } else if (mDevType == 18) {
                mImageLinkBell.setImageResource(R.drawable.c3_red);
            }
        }

        // The Toolbar's own title is cleared because the visible title is drawn by the separate
        // mToolbarTitle view.
        mToolbar.setTitle("");
        // The YLT title takes precedence, so a type 14 device under YLT still gets the YLT title.
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
            mToolbarTitle.setText(R.string.add_device_step1_title_ylt);
        } else if (mDevType == 14) {
            mToolbarTitle.setText(R.string.station_add_title);
        } else {
            mToolbarTitle.setText(R.string.add_device_step1_title);
        }
        // Installs the toolbar as the action bar. The up arrow then reports android.R.id.home,
        // which onOptionsItemSelected handles.
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The custom back icon is applied after setSupportActionBar and setDisplayHomeAsUpEnabled.
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        // Station setups, whether the station itself or a device added through a station, have no
        // "already online" shortcut.
        if(mDevType == 14 || isStationDev){
            mTvAddOnlineDevice.setVisibility(View.GONE);
        }

        // One listener serves all three views and tells them apart by reference identity in
        // onClick.
        mBtnNext.setOnClickListener(mBtnClickListener);
        mTvNotBlinking.setOnClickListener(mBtnClickListener);
        mTvAddOnlineDevice.setOnClickListener(mBtnClickListener);

        //开始闪烁指示灯
        if (!LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_BESTHOME)) {
            // Every vendor except BESTHOME gets the animated blink. The thread it starts is
            // stopped in onDestroy.
            startLedBlink();
        }
    }

    /**
     * Dispatches on the clicked view. Next continues setup, the not-blinking text opens a help
     * dialog, and the online-device link skips network configuration.
     */
    private View.OnClickListener mBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mBtnNext) {
                // Type 0 needs a battery type chosen first, and that choice is then sent as the
                // BAT_TYPE extra.
                if (mDevType == 0) {
                    //选择电池type
                    showBatterySelectionDlg();
                } else if (mDevType == 14) {
                   // On the station path the next screen gets DEV_TYPE, and the QR scan also gets
                   // SKIP_NET_CONFIG. isStationDev and StationUID are not forwarded on this path.
                   if(mIsNetSuccess){
                       Intent newActivity = new Intent(AddDeviceStep1Activity.this, QRCodeScan.class);
                       newActivity.putExtra("SKIP_NET_CONFIG", false);
                       newActivity.putExtra("DEV_TYPE", mDevType);
                       startActivity(newActivity);
                   } else {
                       // A station without network success is sent to the network connection
                       // screen with only its type.
                       Intent newActivity = new Intent(AddDeviceStep1Activity.this, StationAddNetworkConnectionActivity.class);
                       newActivity.putExtra("DEV_TYPE", mDevType);
                       startActivity(newActivity);
                   }
                } else {
                    //设置标志
                    if (mDevType == 11) {/*Solar-Panel-A6*/
                        // AppConstants.isA6SolarPanelFirstSetup is a shared static flag. Next sets
                        // it to true and the online-device link sets it to false, so whichever
                        // path runs last decides its value.
                        AppConstants.isA6SolarPanelFirstSetup = true;
                    }

                    // Normal setup continues at the QR scan with network configuration included.
                    Intent newActivity = new Intent(AddDeviceStep1Activity.this, QRCodeScan.class);

                    newActivity.putExtra("SKIP_NET_CONFIG", false);
                    newActivity.putExtra("DEV_TYPE", mDevType);
                    newActivity.putExtra("isStationDev",isStationDev);
                    newActivity.putExtra("StationUID",mStationUID);
                    startActivity(newActivity);
                }
            } else if (v == mTvNotBlinking) {
                // Inflated with no parent, because the AlertDialog builder below takes the view.
                View dialogLayout = LayoutInflater.from(AddDeviceStep1Activity.this).inflate(R.layout.red_led_not_blinking_alert_layout, null);
                TextView tvAction1 = (TextView) dialogLayout.findViewById(R.id.tv_red_led_not_blinking_action1);
                ImageView ivAction1Pic1 = (ImageView) dialogLayout.findViewById(R.id.iv_red_led_not_blinking_action1_pic1);
                ImageView ivAction1Pic2 = (ImageView) dialogLayout.findViewById(R.id.iv_red_led_not_blinking_action1_pic2);

                TextView tvAction2 = (TextView) dialogLayout.findViewById(R.id.tv_red_led_not_blinking_action2);
                ImageView ivAction2Pic1 = (ImageView) dialogLayout.findViewById(R.id.iv_red_led_not_blinking_action2_pic1);
                ImageView ivAction2Pic2 = (ImageView) dialogLayout.findViewById(R.id.iv_red_led_not_blinking_action2_pic2);

                TextView tvAction3 = (TextView) dialogLayout.findViewById(R.id.tv_red_led_not_blinking_action3);
                ImageView ivAction3Pic = (ImageView) dialogLayout.findViewById(R.id.iv_red_led_not_blinking_action3_pic);
                TextView tvTitle = (TextView) dialogLayout.findViewById(R.id.tv_red_led_not_blinking_title);

                // YLT uses its own three step texts and adds a reset picture only for types 3, 4,
                // 5, 6, 13 and 15. Other YLT types show no third-step picture from here.
                if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
                    tvAction1.setText(R.string.add_device_ylt_red_not_blinking_action1);
                    tvAction2.setText(R.string.add_device_ylt_red_not_blinking_action2);
                    tvAction3.setText(R.string.add_device_ylt_red_not_blinking_action3);

                    if (mDevType == 3) {
                        ivAction3Pic.setImageResource(R.drawable.photoframe_reset);
                        ivAction3Pic.setVisibility(View.VISIBLE);
                    } else if (mDevType == 4) {
                        ivAction3Pic.setImageResource(R.drawable.wallclock_reset);
                        ivAction3Pic.setVisibility(View.VISIBLE);
                    } else if (mDevType == 5) {
                        ivAction3Pic.setImageResource(R.drawable.digitalclock_reset);
                        ivAction3Pic.setVisibility(View.VISIBLE);
                    } else if (mDevType == 6) {
                        ivAction3Pic.setImageResource(R.drawable.indoor_battery_camera_reset);
                        ivAction3Pic.setVisibility(View.VISIBLE);
                    } else if (mDevType == 13) {
                        ivAction3Pic.setImageResource(R.drawable.decoy_camera_reset);
                        ivAction3Pic.setVisibility(View.VISIBLE);
                    } else if (mDevType == 15) {
                        ivAction3Pic.setImageResource(R.drawable.smoke_detector_cam_reset);
                        ivAction3Pic.setVisibility(View.VISIBLE);
                    }
                } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ANGOO)
                    || LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NVDP)) {
                        // these vendors keep the layout's default tips
                } else {
                    // Default vendors fill steps and pictures per type. Types not listed, such as
                    // 1, keep the layout's default texts and pictures.
                    if (mDevType == 0) {
                        tvAction1.setText(R.string.add_device_camera_red_not_blinking_action1);
                        ivAction1Pic1.setImageResource(R.drawable.camera_open_bat_cover);
                        ivAction1Pic1.setVisibility(View.VISIBLE);
                        ivAction1Pic2.setImageResource(R.drawable.camera_battery_installation_demo);
                        ivAction1Pic2.setVisibility(View.VISIBLE);
                        tvAction2.setText(R.string.add_device_camera_red_not_blinking_action2);
                        ivAction2Pic1.setImageResource(R.drawable.cam_reset);
                        ivAction2Pic1.setVisibility(View.VISIBLE);
                        // The camera variants blank the third step text but leave its view
                        // visible. The later types hide it with GONE instead.
                        tvAction3.setText("");
                    } else if (mDevType == 12/*Built-In-Battery-A6*/) {
                        tvAction1.setText(R.string.a6_built_in_battery_pwr_on_tips);
                        ivAction1Pic1.setImageResource(R.drawable.camera_open_bat_cover);
                        ivAction1Pic1.setVisibility(View.VISIBLE);
                        ivAction1Pic2.setImageResource(R.drawable.camera_battery_switch_on);
                        ivAction1Pic2.setVisibility(View.VISIBLE);
                        tvAction2.setText(R.string.add_device_camera_red_not_blinking_action2);
                        ivAction2Pic1.setImageResource(R.drawable.cam_reset);
                        ivAction2Pic1.setVisibility(View.VISIBLE);
                        tvAction3.setText("");
                    } else if (mDevType == 11/*Solar-Panel-A6*/) {
                        tvAction1.setText(R.string.a6_solar_panel_pwr_on_tips);
                        ivAction1Pic1.setImageResource(R.drawable.camera_plug_dc);
                        ivAction1Pic1.setVisibility(View.VISIBLE);
                        tvAction2.setText(R.string.add_device_camera_red_not_blinking_action2);
                        ivAction2Pic1.setImageResource(R.drawable.cam_reset);
                        ivAction2Pic1.setVisibility(View.VISIBLE);
                        tvAction3.setText("");
                    } else if (mDevType == 2) {
                        tvAction1.setText(R.string.a6_built_in_battery_pwr_on_tips);
                        tvAction2.setText(R.string.m6_reset_tips);
                        ivAction2Pic1.setImageResource(R.drawable.m6_pwr_on_reset);
                        ivAction2Pic1.setVisibility(View.VISIBLE);
                        // For type 2 only step one's text is changed. Its pictures stay as the
                        // layout defines them.
                        tvAction3.setVisibility(View.GONE);
                    } else if (mDevType == 14) {//Station
                        // The dialog title and both steps follow the same mIsNetSuccess choice
                        // that picked the prompt texts in onCreate.
                        if(mIsNetSuccess){
                            tvTitle.setText(R.string.station_add_tips_network_led_state_check_2);

                            tvAction1.setText(R.string.station_network_state_error_tips_1);
                            tvAction2.setText(R.string.station_network_state_error_tips_2);
                            ivAction1Pic1.setImageResource(R.drawable.station_router_connect_one);
                            ivAction1Pic1.setVisibility(View.VISIBLE);
                            ivAction2Pic1.setImageResource(R.drawable.station_router_connect_two);
                            ivAction2Pic1.setVisibility(View.VISIBLE);
                        }else{
                            tvTitle.setText(R.string.station_add_tips_power_led_state_check_2);

                            // The two views are independent, so setting step two before step one
                            // has no effect on the result.
                            tvAction2.setText(R.string.station_reset_tips_2);
                            tvAction1.setText(R.string.station_reset_tips_1);
                            ivAction1Pic1.setImageResource(R.drawable.station_reset_image1);
                            ivAction1Pic1.setVisibility(View.VISIBLE);
                            ivAction2Pic1.setImageResource(R.drawable.station_reset_image2);
                            ivAction2Pic1.setVisibility(View.VISIBLE);
                        }
                        // The station help uses two steps in both cases.
                        tvAction3.setVisibility(View.GONE);
                    } else if (mDevType == 16) {
                        ivAction1Pic1.setImageResource(R.drawable.c1_switch_on_one);
                        ivAction1Pic1.setVisibility(View.VISIBLE);
                        ivAction1Pic2.setImageResource(R.drawable.c1_switch_on_two);
                        ivAction1Pic2.setVisibility(View.VISIBLE);

                        // Reuses the step-three string as step two by replacing the first "3" in
                        // it with "2". A string with no "3" is shown unchanged, and "3" as a regex
                        // matches only that digit.
                        tvAction2.setText(getString(R.string.add_device_linkbell_red_not_blinking_action3).replaceFirst("3", "2"));
                        ivAction2Pic1.setImageResource(R.drawable.c1_reset);
                        ivAction2Pic1.setVisibility(View.VISIBLE);

                        tvAction3.setVisibility(View.GONE);
                    } else if (mDevType == 17) {
                        ivAction1Pic1.setImageResource(R.drawable.c2_switch_on_one);
                        ivAction1Pic1.setVisibility(View.VISIBLE);
                        ivAction1Pic2.setImageResource(R.drawable.c2_switch_on_two);
                        ivAction1Pic2.setVisibility(View.VISIBLE);

                        tvAction2.setText(getString(R.string.add_device_linkbell_red_not_blinking_action3).replaceFirst("3", "2"));
                        ivAction2Pic1.setImageResource(R.drawable.c2_reset);
                        ivAction2Pic1.setVisibility(View.VISIBLE);

                        tvAction3.setVisibility(View.GONE);
                    } else if (mDevType == 18) {
                        ivAction1Pic1.setImageResource(R.drawable.c3_switch_on);
                        ivAction1Pic1.setVisibility(View.VISIBLE);

                        tvAction2.setText(getString(R.string.add_device_linkbell_red_not_blinking_action3).replaceFirst("3", "2"));
                        ivAction2Pic1.setImageResource(R.drawable.c3_reset);
                        ivAction2Pic1.setVisibility(View.VISIBLE);

                        tvAction3.setVisibility(View.GONE);
                    }
                }

                // Looked up before the dialog is shown. Its listener is attached afterwards
                // because it needs the dialog instance that show() returns.
                final Button closeButton = (Button) dialogLayout.findViewById(R.id.btn_alert_dialog_close);

                AlertDialog.Builder alertBuiler = new AlertDialog.Builder(AddDeviceStep1Activity.this, R.style.CustomAlertDialogStyle);
                alertBuiler.setView(dialogLayout);
                // show() both creates and displays the dialog and returns it, so the close button
                // can dismiss this exact instance.
                final AlertDialog alertDialog = alertBuiler.show();

                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener belongs only to closeButton, so this check always matches.
                        if (v == closeButton) {
                            alertDialog.dismiss();
                        }
                    }
                });
            } else if (v == mTvAddOnlineDevice) {
                //设置标志
                if (mDevType == 11/*Solar-Panel-A6*/) {
                    // Clears the shared solar-panel flag that the Next path sets to true.
                    AppConstants.isA6SolarPanelFirstSetup = false;
                }

                Intent newActivity = new Intent(AddDeviceStep1Activity.this, QRCodeScan.class);

                // Same extras as the Next path, except SKIP_NET_CONFIG is true so the scan flow
                // skips network setup.
                newActivity.putExtra("SKIP_NET_CONFIG", true);
                newActivity.putExtra("DEV_TYPE", mDevType);
                newActivity.putExtra("isStationDev",isStationDev);
                newActivity.putExtra("StationUID",mStationUID);
                startActivity(newActivity);
            }
        }
    };

    //选择电池type
    private void showBatterySelectionDlg() {
        // Builds the battery type dialog for type 0. Two tappable rows drive the radio buttons,
        // the info buttons open explanatory dialogs, and OK starts the scan with BAT_TYPE 0 or 1.
        // With no choice made, OK shows a toast and starts nothing.
        CustomAlertDialog.Builder alertDialogBuilder = new CustomAlertDialog.Builder(this);
        LayoutInflater alertDialogInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // If the inflater service is unavailable, nothing is shown and the Next click has no
        // visible effect.
        if (alertDialogInflater != null) {
            View alertDialogView = alertDialogInflater.inflate(R.layout.battery_selection_dlg, null);
            RelativeLayout layoutUnRechargeable = (RelativeLayout) alertDialogView.findViewById(R.id.layout_bat_type_unrechargeable);
            RelativeLayout layoutRechargeable = (RelativeLayout) alertDialogView.findViewById(R.id.layout_bat_type_rechargeable);
            final RadioButton rbBatTypeUnRechargeable = (RadioButton) alertDialogView.findViewById(R.id.rb_bat_type_unrechargeable);
            final RadioButton rbBatTypeRechargeable = (RadioButton) alertDialogView.findViewById(R.id.rb_bat_type_rechargeable);
            ImageButton btnUnRechargeableInfo = (ImageButton) alertDialogView.findViewById(R.id.btn_battery_type_unrechargeable_info);
            ImageButton btnRechargeableInfo = (ImageButton) alertDialogView.findViewById(R.id.btn_battery_type_rechargeable_info);

            // INVISIBLE rather than GONE, so the info buttons keep their space and the row layout
            // does not shift.
            if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_THINK_PROTECTION)) {
                btnUnRechargeableInfo.setVisibility(View.INVISIBLE);
                btnRechargeableInfo.setVisibility(View.INVISIBLE);
            }

            // Each row checks its own radio button and unchecks the other, keeping at most one of
            // them checked through row taps.
            layoutUnRechargeable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rbBatTypeUnRechargeable.setChecked(true);
                    rbBatTypeRechargeable.setChecked(false);
                }
            });

            layoutRechargeable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rbBatTypeUnRechargeable.setChecked(false);
                    rbBatTypeRechargeable.setChecked(true);
                }
            });

            btnUnRechargeableInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showBatterySelectionTipDlg(0/*UnRechargeable*/);
                }
            });

            btnRechargeableInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showBatterySelectionTipDlg(1/*Rechargeable*/);
                }
            });

            alertDialogBuilder.setTitle(R.string.battery_type_setting);
            alertDialogBuilder.setContentView(alertDialogView);
            // Only a checked choice leads on. The activity launched carries the same station
            // extras as the other scan paths, plus BAT_TYPE.
            alertDialogBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (rbBatTypeUnRechargeable.isChecked()) {
                        dialog.dismiss();
                        Intent newActivity = new Intent(AddDeviceStep1Activity.this, QRCodeScan.class);
                        newActivity.putExtra("SKIP_NET_CONFIG", false);
                        newActivity.putExtra("DEV_TYPE", mDevType);
                        newActivity.putExtra("BAT_TYPE", 0);//0: UnRechargeable, 1: Rechargeable
                        newActivity.putExtra("isStationDev",isStationDev);
                        newActivity.putExtra("StationUID",mStationUID);
                        startActivity(newActivity);
                    } else if (rbBatTypeRechargeable.isChecked()) {
                        dialog.dismiss();
                        Intent newActivity = new Intent(AddDeviceStep1Activity.this, QRCodeScan.class);
                        newActivity.putExtra("SKIP_NET_CONFIG", false);
                        newActivity.putExtra("DEV_TYPE", mDevType);
                        newActivity.putExtra("BAT_TYPE", 1);//0: UnRechargeable, 1: Rechargeable
                        newActivity.putExtra("isStationDev",isStationDev);
                        newActivity.putExtra("StationUID",mStationUID);
                        startActivity(newActivity);
                    } else {
                        // Neither option is checked, so the user is asked to pick one and no
                        // screen is opened.
                        ActivtyUtil.openToast(AddDeviceStep1Activity.this, getString(R.string.battery_type_select_alert));
                    }
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            CustomAlertDialog alertDialog = alertDialogBuilder.create();
            // Tapping outside the dialog cancels it, which has the same effect as the Cancel
            // button.
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        }
    }

    //选择电池type时候的提示信息
    private void showBatterySelectionTipDlg(int nType) {
        // Skips building a dialog while the activity is finishing, because showing a window then
        // would have no valid host.
        if (!this.isFinishing()) {
            CustomAlertDialog.Builder alertDialogBuilder = new CustomAlertDialog.Builder(this);
            LayoutInflater alertDialogInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (alertDialogInflater != null) {
                View alertDialogView = alertDialogInflater.inflate(R.layout.battery_selection_tips_dlg, null);
                TextView tvTips1 = (TextView) alertDialogView.findViewById(R.id.tv_battery_type_recognize_tips_1);
                TextView tvTips2 = (TextView) alertDialogView.findViewById(R.id.tv_battery_type_recognize_tips_2);
                TextView tvTips3 = (TextView) alertDialogView.findViewById(R.id.tv_battery_type_recognize_tips_3);
                ImageView ivRecognizeDiagram = (ImageView) alertDialogView.findViewById(R.id.tv_battery_type_recognize_diagram);

                // 0 selects the non-rechargeable texts and diagram. Any other value, which is 1
                // from the rechargeable info button, shows the rechargeable set.
                if (nType == 0/*UnRechargeable*/) {
                    alertDialogBuilder.setTitle(R.string.battery_type_how_to_recognize_unrechargeable_bat);
                    tvTips1.setText(R.string.battery_type_recognize_unrechargeable_bat_1);
                    tvTips2.setText(R.string.battery_type_recognize_unrechargeable_bat_2);
                    tvTips3.setText(R.string.battery_type_recognize_unrechargeable_bat_3);
                    ivRecognizeDiagram.setImageResource(R.drawable.battery_type_unrechargeable);
                } else/*Rechargeable*/ {
                    alertDialogBuilder.setTitle(R.string.battery_type_how_to_recognize_rechargeable_bat);
                    tvTips1.setText(R.string.battery_type_recognize_rechargeable_bat_1);
                    tvTips2.setText(R.string.battery_type_recognize_rechargeable_bat_2);
                    tvTips3.setText(R.string.battery_type_recognize_rechargeable_bat_3);
                    ivRecognizeDiagram.setImageResource(R.drawable.battery_type_rechargeable);
                }

                alertDialogBuilder.setContentView(alertDialogView);
                // The tip dialog has a single button that only closes it, leaving the battery
                // selection dialog underneath.
                alertDialogBuilder.setPositiveButton(R.string.battery_type_select_got_it, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                CustomAlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
            }
        }
    }

    /**
     * Sets the run flag before creating the thread, so the loop condition is already true when it
     * starts. Each pass sleeps 500 ms and then posts one blink message.
     */
    private void startLedBlink() {
        mIsLedBlinkThreadRun = true;
        mLedBlinkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mIsLedBlinkThreadRun) {
                    try {
                        Thread.sleep(500);//每隔500毫秒
                    } catch (InterruptedException e) {
                        // An interrupted sleep is only logged. The message is still sent, and the
                        // loop continues while the flag is true.
                        e.printStackTrace();
                    }
                    // The loop sends after sleeping and only then re-checks the flag. If
                    // stopLedBlink clears the flag during a sleep, one more message is posted
                    // before the thread exits.
                    mHandler.sendEmptyMessage(MSG_ID_BLINK_LED);
                }
            }
        });
        // From here the loop runs until stopLedBlink clears mIsLedBlinkThreadRun.
        mLedBlinkThread.start();
    } // end startLedBlink

    /**
     * Clears the flag and then join blocks until the worker finishes, which can take up to one 500
     * ms sleep plus a final post.
     */
    private void stopLedBlink() {
        mIsLedBlinkThreadRun = false;
        // Null when startLedBlink never ran, as for BESTHOME, and then there is nothing to wait
        // for.
        if (mLedBlinkThread != null) {
            try {
                // Waits on the calling thread, which is the main thread when called from
                // onDestroy.
                mLedBlinkThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    } // end stopLedBlink

    /**
     * A static nested class holding only a weak reference, so queued blink messages do not keep a
     * strong reference to the activity.
     */
    private static class MyHandler extends Handler {
        /**
         * Set once in the constructor to the activity that created the handler.
         */
        private WeakReference<AddDeviceStep1Activity> reference;

        public MyHandler(AddDeviceStep1Activity activity) {
            reference = new WeakReference<AddDeviceStep1Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Resolves the weak reference at delivery time and hands the message to handleMsg.
            AddDeviceStep1Activity instance = reference.get();

            instance.handleMsg(msg);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar up arrow closes this step and returns to the previous screen.
        if (id == android.R.id.home) {
            finish();
        }

        // The result of the base class is returned for every item, including home after finish().
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        //结束闪烁指示灯
        stopLedBlink();
        // stopLedBlink runs before this call, so the worker thread has already ended when the base
        // class tears the activity down.
        super.onDestroy();
    }
}
