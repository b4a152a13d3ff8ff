/*
 * Shows and edits the PIR settings of one device: an area bitmask with left, middle and right
 * bits, and a sensitivity of low, middle or high, held in the shared mPIRInfoParam. onCreate seeds
 * the switches and the ring seek bar from an optional PIR_PARAM extra, and every UI listener
 * writes back into that same object. onResume opens a peer connection when mHandle is negative,
 * through either a station or a direct connector chosen by device type. A successful connect sends
 * a get command whose success redraws the controls from mPIRInfoParam, and Save sends a set
 * command with the same object. Leaving by back or up hands the handle and parameters to the
 * caller and keeps the link, while any other stop logs out on a background thread and clears
 * mHandle.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECGetPIRInfoCommand;
import com.rallaria.easycamsdk.ECPIRInfoParam;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECSetPIRInfoCommand;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.ImmersionBarUtil;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;
import com.rallaria.linkbell.sdk.widget.RingSeekBar;
import com.rallaria.linkbell.sdk.widget.SwitchView;

import java.util.concurrent.Executors;

public class PIRAreaSettingActivity extends SwipeBackBaseActivity {
    private ImageView mIvPIRAreaLeft;
    private ImageView mIvPIRAreaMid;
    private ImageView mIvPIRAreaRight;
    private SwitchView mSwPIRAreaLeft;
    private Switch mSwPIRAreaMid;
    private SwitchView mSwPIRAreaRight;
    private TextView mTvPIRSensLow;
    private TextView mTvPIRSensMid;
    private TextView mTvPIRSensHigh;
    private Button mBtnSave;
    private Toolbar mToolbar;
    private Animation mBigAnimation;
    private Animation mMiddleBigAimation;
    private Animation mHigBigAnimation;
    private TextView mTvPirLow;
    private TextView mTvPirMedium;
    private TextView mTvPirHigh;
    private TextView mToolbalTitle;
    private TextView mTvSensHeadTitle;
    private RingSeekBar mRingSeekBar;
    private LinearLayout mLeftRightSwitchLayout;
    private LinearLayout mTopLinearLayout;

    /**
     * Connection handle for the device; -1 (any negative value) means no live connection, which is
     * what lets onResume start a new one.
     */
    private int mHandle = -1;
    private LoadingDialog mLoadingDialog;
    private CustomAlertDialog mCustomAlertDialog;

    /**
     * Single working copy of the settings: edited by the switches, tabs and seek bar, filled by
     * the get command and sent by the set command.
     */
    private ECPIRInfoParam mPIRInfoParam;

    /**
     * Only one of these two is created in onCreate, chosen by mDevType; code that uses them
     * repeats the same 768..773 range test, so both tests must stay in step.
     */
    private EasyCamPeerConnector mECPeerConnector;
    private StationPeerConnector mStationPeerConnector;

    /**
     * Passed to ECTerminateTask; only TERMINATE_TYPE_FINISH makes the task finish the activity
     * when the logout returns.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;
    /**
     * Set just before returning to the caller so onStop skips the logout and the handle handed
     * back stays usable; onResume clears it again.
     */
    private boolean mIsBackToPrevious = false;

    private String mUid;
    private String mDevMac = "";
    private int mDevType;
    private AlertDialog mConnectFailDialog;
    /**
     * When true the zone switches, top layout and sensitivity heading are hidden and the three
     * levels are labelled as near, middle and far distances instead.
     */
    private boolean isVthreeDevice;
    private DevListDatabaseHelper mDBHelper;

    /**
     * Binds the views and listeners, then reads the intent extras and seeds the controls. The
     * listeners are registered before mPIRInfoParam is assigned, so none of them may fire before
     * that assignment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pirarea_setting);
        ImmersionBarUtil.setTopBar(this,R.id.pir_area_setting_top_view);

        mToolbar = findViewById(R.id.toolbar);
        mToolbalTitle = findViewById(R.id.toolbar_title);
        mIvPIRAreaLeft = (ImageView) findViewById(R.id.iv_pir_area_left);
        mIvPIRAreaMid = (ImageView) findViewById(R.id.iv_pir_area_mid);
        mIvPIRAreaRight = (ImageView) findViewById(R.id.iv_pir_area_right);
        mSwPIRAreaLeft = (SwitchView) findViewById(R.id.sw_pir_area_left);
        mSwPIRAreaMid = (Switch) findViewById(R.id.sw_pir_area_mid);
        mSwPIRAreaRight = (SwitchView) findViewById(R.id.sw_pir_area_right);
        mTvPIRSensLow = (TextView) findViewById(R.id.tv_pir_sens_low);
        mTvPIRSensMid = (TextView) findViewById(R.id.tv_pir_sens_middle);
        mTvPIRSensHigh = (TextView) findViewById(R.id.tv_pir_sens_high);
        mBtnSave = (Button) findViewById(R.id.btn_pir_area_save);
        mTopLinearLayout = (LinearLayout) findViewById(R.id.activity_pirArea_setting_top_linearLayout);
        mLeftRightSwitchLayout = (LinearLayout) findViewById(R.id.activity_pirArea_left_right_switch_layout);

        mRingSeekBar = (RingSeekBar) findViewById(R.id.sb_pir_area_setting_sensitivity);
        mTvPirLow = (TextView) findViewById(R.id.tv_activity_pir_area_setting_title_low);
        mTvPirMedium = (TextView) findViewById(R.id.tv_activity_pir_area_setting_title_medium);
        mTvPirHigh = (TextView) findViewById(R.id.tv_activity_pir_area_setting_title_high);
        mTvSensHeadTitle = findViewById(R.id.activity_pirArea_sens_head_title);

        mBigAnimation = AnimationUtils.loadAnimation(this, R.anim.textview_big);
        mMiddleBigAimation = AnimationUtils.loadAnimation(this, R.anim.textview_middle_big);
        mHigBigAnimation = AnimationUtils.loadAnimation(this, R.anim.textview_hig_big);

        mToolbar.setTitle("");
        mToolbalTitle.setText(R.string.pir_setting_zone_setting_title);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        // Built non-cancelable; onPreparedConnection makes it cancelable while connecting, and the
        // Save click sets it non-cancelable again.
        mLoadingDialog = new LoadingDialog.Builder(PIRAreaSettingActivity.this)
                .setCancelable(false)
                .create();


        // Each zone switch sets or clears only its own bit. For example, with left and right both
        // on, turning left off keeps only the right bit.
        mSwPIRAreaLeft.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(SwitchView switchView) {
                mSwPIRAreaLeft.setOpened(true);
                mPIRInfoParam.setArea(mPIRInfoParam.getArea() | ECPIRInfoParam.PIR_AREA_LEFT);
                mIvPIRAreaLeft.setVisibility(View.VISIBLE);
            }

            @Override
            public void toggleToOff(SwitchView switchView) {
                mSwPIRAreaLeft.setOpened(false);
                mPIRInfoParam.setArea(mPIRInfoParam.getArea() & ~ECPIRInfoParam.PIR_AREA_LEFT);
                mIvPIRAreaLeft.setVisibility(View.INVISIBLE);
            }
        });
        // The middle zone uses a plain Switch, so it goes through an OnCheckedChangeListener
        // instead of the SwitchView callbacks.
        mSwPIRAreaMid.setOnCheckedChangeListener(mOnPIRAreaSwCheckedChangeListener);
        mSwPIRAreaRight.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(SwitchView switchView) {
                mSwPIRAreaRight.setOpened(true);
                mPIRInfoParam.setArea(mPIRInfoParam.getArea() | ECPIRInfoParam.PIR_AREA_RIGHT);
                mIvPIRAreaRight.setVisibility(View.VISIBLE);
            }

            @Override
            public void toggleToOff(SwitchView switchView) {
                mSwPIRAreaRight.setOpened(false);
                mPIRInfoParam.setArea(mPIRInfoParam.getArea() & ~ECPIRInfoParam.PIR_AREA_RIGHT);
                mIvPIRAreaRight.setVisibility(View.INVISIBLE);
            }
        });

        // Progress runs over 0..100, but only the exact values 0, 50 and 100 stand for a level.
        mRingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mRingSeekBar.setmProgress(progress);
                mTvPirLow.clearAnimation();
                mTvPirMedium.clearAnimation();
                mTvPirHigh.clearAnimation();
                mTvPirLow.setSelected(false);
                mTvPirMedium.setSelected(false);
                mTvPirHigh.setSelected(false);
                // While dragging, values in between only clear the selection and animations;
                // sensitivity and images change only when the progress lands exactly on a level.
                if (seekBar.getProgress() == 0){
                    mTvPirLow.setSelected(true);
                    mTvPirLow.startAnimation(mBigAnimation);
                    mPIRInfoParam.setSensitivity(ECPIRInfoParam.PIR_SENS_LOW);
                    mIvPIRAreaLeft.setImageResource(R.drawable.pir_area_left_1);
                    mIvPIRAreaMid.setImageResource(R.drawable.pir_area_mid_1);
                    mIvPIRAreaRight.setImageResource(R.drawable.pir_area_right_1);
                }else if(seekBar.getProgress() == 50){
                    mTvPirMedium.setSelected(true);
                    mTvPirMedium.startAnimation(mMiddleBigAimation);
                    mPIRInfoParam.setSensitivity(ECPIRInfoParam.PIR_SENS_MIDDLE);
                    mIvPIRAreaLeft.setImageResource(R.drawable.pir_area_left_2);
                    mIvPIRAreaMid.setImageResource(R.drawable.pir_area_mid_2);
                    mIvPIRAreaRight.setImageResource(R.drawable.pir_area_right_2);
                }else if (seekBar.getProgress() == 100){
                    mTvPirHigh.setSelected(true);
                    mTvPirHigh.startAnimation(mHigBigAnimation);
                    mPIRInfoParam.setSensitivity(ECPIRInfoParam.PIR_SENS_HIGH);
                    mIvPIRAreaLeft.setImageResource(R.drawable.pir_area_left_3);
                    mIvPIRAreaMid.setImageResource(R.drawable.pir_area_mid_3);
                    mIvPIRAreaRight.setImageResource(R.drawable.pir_area_right_3);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Snap the released thumb to the nearest of the three levels.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Ranges: 0..33 goes to 0, 34..66 goes to 50, 67 and above goes to 100. For
                // example, releasing at 40 sets 50, and that setProgress runs onProgressChanged
                // again, which stores PIR_SENS_MIDDLE.
                if (seekBar.getProgress() <= 33){
                    seekBar.setProgress(0);
                }else if (seekBar.getProgress() > 33 && seekBar.getProgress() <= 66) {
                    seekBar.setProgress(50);
                }else {
                    seekBar.setProgress(100);
                }
            }
        });

        // DEV_MAC is only used by the station connector; DEV_TYPE defaults to 0, which selects the
        // direct connector.
        mDevMac = getIntent().getStringExtra("DEV_MAC");
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mTvPIRSensLow.setOnClickListener(mOnSensTabClickListener);
        mTvPIRSensMid.setOnClickListener(mOnSensTabClickListener);
        mTvPIRSensHigh.setOnClickListener(mOnSensTabClickListener);
        mBtnSave.setOnClickListener(mOnSaveButtonClicked);
        mDBHelper = new DevListDatabaseHelper(this);

        // Device types 768..773 connect through a station.
        if (mDevType >= 768 && mDevType <= 773) {
            mStationPeerConnector = new StationPeerConnector();
        } else {
            mECPeerConnector = new EasyCamPeerConnector();
        }

        // Must be assigned before the setChecked and setProgress calls below, because those can
        // run listeners that write into mPIRInfoParam. An absent PIR_PARAM leaves this default
        // object in place.
        mPIRInfoParam = new ECPIRInfoParam();
        mUid = getIntent().getStringExtra("UID");
        // A HANDLE of 0 or more passed in means onResume will not start its own connection.
        mHandle = getIntent().getIntExtra("HANDLE", -1);
        if (getIntent().getSerializableExtra("PIR_PARAM") != null){
            mPIRInfoParam = (ECPIRInfoParam) getIntent().getSerializableExtra("PIR_PARAM");
        }

        isVthreeDevice = getIntent().getBooleanExtra("isVthreeDevice",false);
        // Only labels and visibility change; area bits and sensitivity are still read and written
        // the same way.
        if (isVthreeDevice){
            mToolbalTitle.setText(R.string.motion_detection_range);
            mTopLinearLayout.setVisibility(View.GONE);
            mLeftRightSwitchLayout.setVisibility(View.GONE);

            mTvPirLow.setText(R.string.camera_distance_nearly);
            mTvPirMedium.setText(R.string.camera_distance_mid);
            mTvPirHigh.setText(R.string.camera_distance_far);
            mTvSensHeadTitle.setVisibility(View.GONE);
        }

        // Switches are only turned on here, never off, so a switch keeps whatever state it already
        // has when its bit is clear.
        if ((mPIRInfoParam.getArea() & ECPIRInfoParam.PIR_AREA_LEFT) != 0) {
            mSwPIRAreaLeft.setOpened(true);
        }
        if ((mPIRInfoParam.getArea() & ECPIRInfoParam.PIR_AREA_MIDDLE) != 0) {
            mSwPIRAreaMid.setChecked(true);
        }
        if ((mPIRInfoParam.getArea() & ECPIRInfoParam.PIR_AREA_RIGHT) != 0) {
            mSwPIRAreaRight.setOpened(true);
        }
        // Writes the left and right bits back from the switch states, so after this the mask
        // matches what the switches show and the zone images match both.
        getPirLeftAndRightState();
        // Any sensitivity other than low or high, including an unknown value, is shown as the
        // middle position (50).
        if (mPIRInfoParam.getSensitivity() == ECPIRInfoParam.PIR_SENS_LOW) {
            mRingSeekBar.setProgress(0);
        } else if (mPIRInfoParam.getSensitivity() == ECPIRInfoParam.PIR_SENS_HIGH) {
            mRingSeekBar.setProgress(100);
        } else {
            mRingSeekBar.setProgress(50);
        }
    }

    /**
     * Writes the middle bit and toggles the middle image; the buttonView check keeps other buttons
     * from changing the mask if this listener is ever shared.
     */
    private CompoundButton.OnCheckedChangeListener mOnPIRAreaSwCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView == mSwPIRAreaMid) {
                if (isChecked) {
                    mPIRInfoParam.setArea(mPIRInfoParam.getArea() | ECPIRInfoParam.PIR_AREA_MIDDLE);
                    mIvPIRAreaMid.setVisibility(View.VISIBLE);
                } else {
                    mPIRInfoParam.setArea(mPIRInfoParam.getArea() & ~ECPIRInfoParam.PIR_AREA_MIDDLE);
                    mIvPIRAreaMid.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    /**
     * Makes the left and right bits follow the switches rather than the reverse, setting each bit
     * when its switch is open and clearing it otherwise. The middle bit is left alone because its
     * Switch listener already keeps it in step.
     */
    private void getPirLeftAndRightState(){
        if (mSwPIRAreaLeft.isOpened()){
            mPIRInfoParam.setArea(mPIRInfoParam.getArea() | ECPIRInfoParam.PIR_AREA_LEFT);
            mIvPIRAreaLeft.setVisibility(View.VISIBLE);
        }else {
            mPIRInfoParam.setArea(mPIRInfoParam.getArea() & ~ECPIRInfoParam.PIR_AREA_LEFT);
            mIvPIRAreaLeft.setVisibility(View.INVISIBLE);
        }

        if (mSwPIRAreaRight.isOpened()){
            mPIRInfoParam.setArea(mPIRInfoParam.getArea() | ECPIRInfoParam.PIR_AREA_RIGHT);
            mIvPIRAreaRight.setVisibility(View.VISIBLE);
        }else {
            mPIRInfoParam.setArea(mPIRInfoParam.getArea() & ~ECPIRInfoParam.PIR_AREA_RIGHT);
            mIvPIRAreaRight.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The three text tabs set sensitivity and zone images directly without moving the ring seek
     * bar, so whichever control was used last decides the value sent on Save.
     */
    private View.OnClickListener mOnSensTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mTvPIRSensLow) {
                mTvPIRSensLow.setTextColor(Color.WHITE);
                mTvPIRSensMid.setTextColor(getResources().getColor(R.color.pir_setting_area_tab_bg));
                mTvPIRSensHigh.setTextColor(getResources().getColor(R.color.pir_setting_area_tab_bg));
                mTvPIRSensLow.setBackgroundResource(R.drawable.pir_setting_week_tab_bg_left_select);
                mTvPIRSensMid.setBackgroundResource(R.drawable.pir_setting_week_tab_bg_middle_normal);
                mTvPIRSensHigh.setBackgroundResource(R.drawable.pir_setting_week_tab_bg_right_normal);
                mPIRInfoParam.setSensitivity(ECPIRInfoParam.PIR_SENS_LOW);
                mIvPIRAreaLeft.setImageResource(R.drawable.pir_area_left_1);
                mIvPIRAreaMid.setImageResource(R.drawable.pir_area_mid_1);
                mIvPIRAreaRight.setImageResource(R.drawable.pir_area_right_1);
            } else if (v == mTvPIRSensMid) {
                mTvPIRSensLow.setTextColor(getResources().getColor(R.color.pir_setting_area_tab_bg));
                mTvPIRSensMid.setTextColor(Color.WHITE);
                mTvPIRSensHigh.setTextColor(getResources().getColor(R.color.pir_setting_area_tab_bg));
                mTvPIRSensLow.setBackgroundResource(R.drawable.pir_setting_week_tab_bg_left_normal);
                mTvPIRSensMid.setBackgroundResource(R.drawable.pir_setting_week_tab_bg_middle_selected);
                mTvPIRSensHigh.setBackgroundResource(R.drawable.pir_setting_week_tab_bg_right_normal);
                mPIRInfoParam.setSensitivity(ECPIRInfoParam.PIR_SENS_MIDDLE);
                mIvPIRAreaLeft.setImageResource(R.drawable.pir_area_left_2);
                mIvPIRAreaMid.setImageResource(R.drawable.pir_area_mid_2);
                mIvPIRAreaRight.setImageResource(R.drawable.pir_area_right_2);
            } else if (v == mTvPIRSensHigh) {
                mTvPIRSensLow.setTextColor(getResources().getColor(R.color.pir_setting_area_tab_bg));
                mTvPIRSensMid.setTextColor(getResources().getColor(R.color.pir_setting_area_tab_bg));
                mTvPIRSensHigh.setTextColor(Color.WHITE);
                mTvPIRSensLow.setBackgroundResource(R.drawable.pir_setting_week_tab_bg_left_normal);
                mTvPIRSensMid.setBackgroundResource(R.drawable.pir_setting_week_tab_bg_middle_normal);
                mTvPIRSensHigh.setBackgroundResource(R.drawable.pir_setting_week_tab_bg_right_selected);
                mPIRInfoParam.setSensitivity(ECPIRInfoParam.PIR_SENS_HIGH);
                mIvPIRAreaLeft.setImageResource(R.drawable.pir_area_left_3);
                mIvPIRAreaMid.setImageResource(R.drawable.pir_area_mid_3);
                mIvPIRAreaRight.setImageResource(R.drawable.pir_area_right_3);
            }
        }
    };

    /**
     * Sends the current mPIRInfoParam on mHandle. The result arrives later in
     * EasyCamSetPIRInfoCommand, which dismisses the dialog.
     */
    private View.OnClickListener mOnSaveButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mBtnSave) {
                mLoadingDialog.setCancelable(false);
                mLoadingDialog.toShow();
                EasyCamSetPIRInfoCommand ecSetPIRInfoCommand = new EasyCamSetPIRInfoCommand(mHandle, mPIRInfoParam);
                // A negative return means the command was not queued, so no callback will come;
                // the dialog is dismissed here and the failure dialog, whose OK button closes the
                // screen, is shown.
                if (ECCommander.getInstance().send(ecSetPIRInfoCommand) < 0) {
                    mLoadingDialog.toDismiss();
                    showSetParamFailDialog();
                }
            }
        }
    };

    /**
     * Up navigation returns the same result as back: the handle and the current parameters, with
     * mIsBackToPrevious set so onStop keeps the connection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            mIsBackToPrevious = true;
            Intent returnIntent = new Intent();
            returnIntent.putExtra("HANDLE", mHandle);
            // This is the in-memory copy, so edits that were never saved are returned too.
            returnIntent.putExtra("PIR_PARAM", mPIRInfoParam);
            setResult(Activity.RESULT_OK, returnIntent);
            this.finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Returns RESULT_OK with the handle and parameters, then closes; the flag set first stops
     * onStop from logging out the handle being handed back.
     */
    @Override
    public void onBackPressed() {
        mIsBackToPrevious = true;
        Intent returnIntent = new Intent();
        returnIntent.putExtra("HANDLE", mHandle);
        returnIntent.putExtra("PIR_PARAM", mPIRInfoParam);
        setResult(Activity.RESULT_OK, returnIntent);
        this.finish();
        super.onBackPressed();
    }

    @Override
    protected boolean isShowWhiteBar() {
        return false;
    }

    /**
     * Runs on each return to the screen: looks up the password, closes leftover dialogs and
     * reconnects if needed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mIsBackToPrevious = false;
        String dev_pwd = null;
        if (mUid != null){
            Cursor cursor = null;
            try {
                // The password is column index 5 of the row for mUid. Any exception, such as an
                // empty cursor, is caught and leaves dev_pwd null, which is then passed to the
                // connector.
                cursor = mDBHelper.query(mUid);
                cursor.moveToFirst();
                dev_pwd = cursor.getString(5);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (cursor != null) {
                cursor.close();
            }
        }
        // Old dialogs are closed so a reconnect attempt is not hidden behind a dialog from an
        // earlier failure.
        if (mCustomAlertDialog != null && mCustomAlertDialog.isShowing()) {
            mCustomAlertDialog.dismiss();
        }
        if (mConnectFailDialog != null && mConnectFailDialog.isShowing()) {
            mConnectFailDialog.dismiss();
        }

        // A new connection starts only when none is in progress and mHandle is negative. The
        // returned handle is stored so onConnectResult can drop results from other attempts.
        if (mDevType >= 768 && mDevType <= 773) {
            if (!mStationPeerConnector.isConnecting() && mHandle < 0) {
                mHandle = mStationPeerConnector.start(mUid, dev_pwd, mDevMac);
            }
        } else {
            if (!mECPeerConnector.isConnecting() && mHandle < 0) {
                mHandle = mECPeerConnector.start(mUid, dev_pwd);
            }
        }
    }

    /**
     * Any stop not caused by back or up, such as the app going to the background, logs out and
     * sets mHandle to -1, so the next onResume connects again. TERMINATE_TYPE_FAIL keeps the
     * activity open.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!mIsBackToPrevious) {
            terminateConnection(true, TERMINATE_TYPE_FAIL);
        }
    }

    /**
     * Get command built around mPIRInfoParam, so its success handler redraws the controls from
     * that same shared object.
     */
    private class EasyCamGetPIRInfoCommand extends ECGetPIRInfoCommand {
        EasyCamGetPIRInfoCommand(int handle, ECPIRInfoParam paramECPIR) {
            super(handle, paramECPIR);
        }

        /**
         * Applies the fetched values to the switches and the bar, reading them from mPIRInfoParam,
         * the object the command was built with. Unlike onCreate, switches are turned on or off here
         * to match the device.
         */
        @Override
        protected void onCommandSuccess(ECGetPIRInfoCommand command, ECPIRInfoParam paramECPIR) {
            // Callbacks can arrive after the screen began closing; the isFinishing checks avoid
            // touching dialogs and views then.
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                mSwPIRAreaLeft.setOpened((mPIRInfoParam.getArea() & ECPIRInfoParam.PIR_AREA_LEFT) != 0);
                mSwPIRAreaMid.setChecked((mPIRInfoParam.getArea() & ECPIRInfoParam.PIR_AREA_MIDDLE) != 0);
                mSwPIRAreaRight.setOpened((mPIRInfoParam.getArea() & ECPIRInfoParam.PIR_AREA_RIGHT) != 0);
                getPirLeftAndRightState();
                if (mPIRInfoParam.getSensitivity() == ECPIRInfoParam.PIR_SENS_LOW) {
                    mRingSeekBar.setProgress(0);

                } else if (mPIRInfoParam.getSensitivity() == ECPIRInfoParam.PIR_SENS_HIGH) {
                    mRingSeekBar.setProgress(100);
                } else {
                    mRingSeekBar.setProgress(50);
                }
            }
        }

        /**
         * A failed read shows a dialog whose OK closes the screen, so the user never edits values
         * that were not loaded.
         */
        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "ECDevInfoSet onCommandFail, errorCode:" + errorCode);
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showGetParamFailDialog();
            }
        }
    }

    /**
     * Set command carrying mPIRInfoParam; success only shows a toast and keeps the screen open,
     * failure shows the dialog that closes it.
     */
    private class EasyCamSetPIRInfoCommand extends ECSetPIRInfoCommand {
        EasyCamSetPIRInfoCommand(int handle, ECPIRInfoParam paramECPIR) {
            super(handle, paramECPIR);
        }

        @Override
        protected void onCommandSuccess(ECSetPIRInfoCommand command, ECPIRInfoParam paramECPIR) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                ActivtyUtil.openToast(PIRAreaSettingActivity.this, getString(R.string.doorbell_setting_pir_settings_saved_success));
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
                showSetParamFailDialog();
            }
        }
    }

    /**
     * Non-cancelable, so the only way out is OK, which closes the screen.
     */
    private void showGetParamFailDialog() {
        if (!isFinishing()) {
            mCustomAlertDialog=new CustomAlertDialog.Builder(PIRAreaSettingActivity.this)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.doorbell_setting_get_param_fail))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }).create();
            mCustomAlertDialog.setCancelable(false);
            mCustomAlertDialog.show();
        }
    }

    /**
     * Same behaviour as the get-failure dialog with the set-failure message, but without its own
     * isFinishing check, so callers check it where needed.
     */
    private void showSetParamFailDialog() {
        mCustomAlertDialog = new CustomAlertDialog.Builder(PIRAreaSettingActivity.this)
                .setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.doorbell_setting_set_param_fail))
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }).create();
        mCustomAlertDialog.setCancelable(false);
        mCustomAlertDialog.show();
    }

    /**
     * Turns a connect error code into a readable reason, drops the current connection and offers
     * Retry or Cancel.
     */
    private void onConnectFail(final int errorCode, final String uid) {
        String strErrorCode = "";
        // For example, -6 gives the message with "(-6)" on the first line and the timeout text
        // under it; -4, -5 and any unlisted code all show the unknown-reason text.
        switch (errorCode) {
            case -1:
                strErrorCode = getString(R.string.Camera_Offline);
                break;
            case -2:
                strErrorCode = getString(R.string.Unauthorized);
                break;
            // -3 leaves the reason empty, so only the code is shown.
            case -3:
                break;
            case -4:
            case -5:
                strErrorCode = getString(R.string.Unknown_Reason);
                break;
            case -6:
                strErrorCode = getString(R.string.Timeout);
                break;
            default:
                strErrorCode = getString(R.string.Unknown_Reason);
                break;
        }
        Log.d("LinkBell", "Connect fail:" + strErrorCode);

        // Logging out first sets mHandle to -1, so the Retry button starts from a clean state.
        terminateConnection(true, TERMINATE_TYPE_FAIL);
        if (!isFinishing()) {
            mConnectFailDialog = new AlertDialog.Builder(PIRAreaSettingActivity.this, R.style.CustomAlertDialogStyle)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")" + "\n" + strErrorCode)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                        // Stores the handle of the new attempt so its onConnectResult passes the
                        // stale-result check.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mDevType >= 768 && mDevType <= 773) {
                                mHandle = mStationPeerConnector.retry();
                            } else {
                                mHandle = mECPeerConnector.retry();
                            }
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        }
    }

    /**
     * Logs out a handle on a background thread and, for TERMINATE_TYPE_FINISH only, closes the
     * activity afterwards on the UI thread.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mLocalHandle = -1;
        private int mType = 0;

        /**
         * The handle is captured now because terminateConnection sets mHandle to -1 right after
         * creating the task.
         */
        private ECTerminateTask(int handle) {
            mLocalHandle = handle;
        }

        @Override
        protected void onPreExecute() {

        }

        /**
         * params[0] is the terminate type; the logout call depends on the same device-type range
         * as the connector choice.
         */
        @Override
        protected Void doInBackground(Integer... params) {
            mType = params[0];
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            int ret = -1;
            if (mDevType >= 768 && mDevType <= 773) {
                ret = EasyCamApi.getInstance().logoutStation(mLocalHandle);
            } else {
                ret = EasyCamApi.getInstance().logOut(mLocalHandle);
            }
            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);
            return null;
        }

        /**
         * TERMINATE_TYPE_FAIL does nothing here, which leaves the activity open for its failure
         * dialog or a later reconnect.
         */
        @Override
        protected void onPostExecute(Void Param) {
            if (mType == TERMINATE_TYPE_FINISH) {
                finish();
            }
        }
    }

    /**
     * Starts the logout without waiting for it and clears mHandle at once, so later callbacks for
     * the old handle are ignored and onResume may reconnect.
     */
    private synchronized void terminateConnection(boolean forceClose, int type) {
        new ECTerminateTask(mHandle).executeOnExecutor(Executors.newCachedThreadPool(), type);
        mHandle = -1;
    }

    /**
     * Direct connector that keeps uid and password so retry can repeat the same start call.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {
        private String mUid;
        private String mPassword;
        /**
         * 30 * 1000 = 30000, passed as the connect timeout argument.
         */
        static final int CONNECT_TIMEOUT = 30 * 1000;

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid );
            mUid = uid;
            mPassword = password;
            // The local broadcast address is passed along with uid and password; the return value
            // becomes mHandle.
            return super.start(7, uid, password, BroastAddr.getAddr(getApplicationContext()), CONNECT_TIMEOUT, 0, 0);
        }

        /**
         * Starts a fresh attempt with the stored uid and password, even if one is already running.
         */
        public int retry() {
            return start(mUid, mPassword);
        }

        /**
         * Shown while connecting; cancelling it closes the screen instead of leaving the user with
         * no settings.
         */
        @Override
        protected void onPreparedConnection(int handle, String uid) {
            mLoadingDialog.setCancelable(true);
            mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            mLoadingDialog.toShow();
        }


        /**
         * Handles the result of a connect attempt: on success it reads the settings, on error it
         * hands the code to onConnectFail.
         */
        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            if (!isFinishing()) {
                // A result whose handle differs from mHandle belongs to an earlier or already
                // terminated attempt and is dropped.
                if (mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }
                if (errorCode == 0) {
                    // Send command in here.
                    mHandle = handle;

                    // The get command fills mPIRInfoParam, which its success handler reads back; a
                    // negative send result means no callback and ends at the failure dialog.
                    EasyCamGetPIRInfoCommand ecGetPIRInfoCommand = new EasyCamGetPIRInfoCommand(mHandle, mPIRInfoParam);
                    if (ECCommander.getInstance().send(ecGetPIRInfoCommand) < 0) {
                        mLoadingDialog.toDismiss();
                        showGetParamFailDialog();
                    }
                } else {
                    mLoadingDialog.toDismiss();
                    onConnectFail(errorCode, uid);
                }
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }

            // A cancel without timeout closes the screen. A timeout is reported like a connect
            // failure with code -1, which shows the offline reason.
            if (!timeout) {
                finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }

    /**
     * Station connector for device types 768..773; it also keeps the MAC for retries.
     */
    private class StationPeerConnector extends ESPeerConnector {
        private String mUid;
        private String mPassword;
        private String mMac;
        static final int CONNECT_TIMEOUT = 30 * 1000;

        public int start(String uid, String password, String mac) {
            Log.d("LinkBell", "Start station connect to peer:" +uid + "---" +mac);
            mUid = uid;
            mPassword = password;
            mMac = mac;
            // The base call takes the MAC before the password, unlike the order of this method's
            // own parameters.
            return super.start(7, uid, mac, password, CONNECT_TIMEOUT, 0, 0);
        }

        /**
         * Returns -1 without starting when an attempt is already running; the Retry handler stores
         * that -1 as mHandle.
         */
        public int retry() {
            if (!mStationPeerConnector.isConnecting()) {
                return start(mUid, mPassword, mMac);
            }
            return -1;
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {
            mLoadingDialog.setCancelable(true);
            mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            mLoadingDialog.toShow();
        }

        /**
         * Same flow as the direct connector: stale results are dropped, success sends the get
         * command and an error goes to onConnectFail.
         */
        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            if (!isFinishing()) {
                if (mHandle != handle) {
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }
                Log.d("LinkBell", "station connect success" + errorCode);
                if (errorCode == 0) {
                    // Send command in here.
                    mHandle = handle;

                    EasyCamGetPIRInfoCommand ecGetPIRInfoCommand = new EasyCamGetPIRInfoCommand(mHandle, mPIRInfoParam);
                    if (ECCommander.getInstance().send(ecGetPIRInfoCommand) < 0) {
                        mLoadingDialog.toDismiss();
                        showGetParamFailDialog();
                    }
                } else {
                    Log.d("LinkBell", "station errorCode:" + errorCode);
                    mLoadingDialog.toDismiss();
                    onConnectFail(errorCode, uid);
                }
            }
        }

        /**
         * Follows the same cancel and timeout rule as the direct connector.
         */
        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!isFinishing()) {
                mLoadingDialog.toDismiss();
            }

            if (!timeout) {
                finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }

    /**
     * The loading dialog is dismissed before super.onDestroy so its window is not left attached to
     * the destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (mLoadingDialog != null) {
            mLoadingDialog.toDismiss();
        }

        super.onDestroy();
    }
}
