/*
 * Shows an incoming doorbell event as a full-screen call or as live video, depending on the FROM
 * extra. It takes the device's credentials and identifiers from the launch intent and looks up the
 * rest of the device in the local device database by UID. For a station record (type 14), it
 * parses the stored station list JSON to find the attached device by MAC and uses that device's
 * type. It builds both fragments up front and switches from the call to the video when the user
 * answers. A shared END_RING flag in the LINKBELL preferences is set to true whenever the screen
 * ends, and a VIDEO_CALL launch that finds it true opens the main screen instead.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ESDevListParam;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The two fragments report user actions back through these listener interfaces, so all fragment
 * switching and database writes happen here.
 */
public class RingActivity extends FragmentActivity implements CallFragment.OnFragmentInteractionListener,
        VideoFragmentLiteOS.OnFragmentInteractionListener {
    private String mDevName;
    private String mUid;
    private String mUserName;
    private String mPassword;
    /**
     * Defaults to 0 when the intent carries no EVENT_TIME.
     */
    private long mEventTime;
    /**
     * Defaults to -1 when the intent carries no LINE_ID; it is passed only to the call fragment.
     */
    private int mLineId;

    /**
     * Tracks whichever fragment was last placed in the container, so onKeyDown can send the back
     * key to it; it must be updated on every replace.
     */
    private Fragment mCurSelectedFragment;
    private CallFragment mCallFragment;
    private VideoFragmentLiteOS mVideoFragmentLiteOS;

    private DevListDatabaseHelper mDBHelper;

    private String from; //launch source: "DEVICE_LIST" or "VIDEO_CALL"

    private int mRecordId; //录像记录Id

    /**
     * Starts empty, so if Gson throws while parsing, the later size check finds nothing to match.
     */
    private List<ESDevListParam.ESDevListInfo> mStationList = new ArrayList<>();
    private String stationMac = "";
    private String stationSn = "";
    private int mStationDev;
    /**
     * Stays -1 unless the device row's column 15 holds exactly 300; the value is passed on to the
     * video fragment.
     */
    private int mIsVthreeDevice = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is chosen before setContentView so that it applies to the inflated layout; a
        // missing or unknown FROM value takes the last branch.
        from = getIntent().getStringExtra("FROM");
        Log.i("LinkBell", "Ring activity comes from:" + from);
        if ("DEVICE_LIST".equals(from)) {
            setTheme(android.R.style.Theme_Light_NoTitleBar);
            Log.d("LinkBell", "Set theme to Theme_Light_NoTitleBar");
        } else if ("VIDEO_CALL".equals(from)) {
            setTheme(android.R.style.Theme_Wallpaper_NoTitleBar);
            Log.d("LinkBell", "Set theme to Wallpaper_NoTitleBar");
        } else {
            Log.d("LinkBell", "End ring activity, start to DoorBellMainActivity");
            finish();
            startActivity(new Intent(RingActivity.this, DoorBellMainActivity.class));
            return;
        }

        // Makes the hardware volume keys adjust the media stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        boolean needFinish = false;
        if ("VIDEO_CALL".equals(from)) {
            SharedPreferences sharedPreferences = getSharedPreferences("LINKBELL", MODE_PRIVATE);
            // onDestroy and the home button set END_RING to true, so a VIDEO_CALL launch that
            // arrives after an earlier ring screen has ended is dropped here.
            needFinish = sharedPreferences.getBoolean("END_RING", false);
            if(needFinish) {
                Log.i("LinkBell", "End ring activity, start to DoorBellMainActivity");
                finish();
                startActivity(new Intent(RingActivity.this, DoorBellMainActivity.class));
                return;
            }
        }
        mDBHelper = new DevListDatabaseHelper(this);



        // needFinish is always false here, because the true case has already returned.
        if (!needFinish) {
            //Show over the lock screen, dismiss the keyguard and turn the screen on
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            //Keep screen on
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


            setContentView(R.layout.activity_ring);
            mDevName = getIntent().getStringExtra("DEV_NAME");
            mUid = getIntent().getStringExtra("UID");
            mUserName = getIntent().getStringExtra("USERNAME");
            mPassword = getIntent().getStringExtra("PASSWORD");
            mLineId = getIntent().getIntExtra("LINE_ID", -1);
            mEventTime = getIntent().getLongExtra("EVENT_TIME", 0);
            mRecordId = getIntent().getIntExtra("RECORD_ID", 0);

            stationMac = getIntent().getStringExtra("MAC");
            stationSn = getIntent().getStringExtra("SN");
            mStationDev = getIntent().getIntExtra("DEV_TYPE",0);

            // When the activity was opened by a full-screen notification, a broadcast restricted
            // to this app's package carries the event time and UID to any receiver that listens
            // for that action.
            boolean fromNc = getIntent().getBooleanExtra("isFullScreenIntent", false);

            if (fromNc) {
                Intent data1 = new Intent();
                data1.putExtra("EVENT_TIME", mEventTime);
                data1.putExtra("UID", mUid);
                data1.setAction("action_full_screen_onclick");
                data1.setPackage(getPackageName());
                sendBroadcast(data1);
            }

            //寻找设备
            int devType = 0;
            // These defaults are what the fragments receive if reading the cursor throws before a
            // field is set.
            String lockId = "";
            String msgToken = "";
            String reserve2 = "";
            String reserve3 = "";
            String stationslis="";

            Cursor cursor = null;
            try {
                // Only the first matching row is read. The column indexes (1 type, 7 lockId, 9
                // msgToken, 11, 12, 13 station JSON, 15 V3 marker) must match the helper's table
                // layout.
                cursor = mDBHelper.query(mUid);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    devType = cursor.getInt(1);
                    lockId = cursor.getString(7);
                    msgToken = cursor.getString(9);
                    reserve2 = cursor.getString(11);
                    reserve3 = cursor.getString(12);
                    // A type 14 row must hold a non-empty station list whose raw JSON text
                    // contains the intent's MAC as a substring; otherwise the user gets a toast
                    // and is sent to the main screen.
                    if(devType==14){
                        stationslis = cursor.getString(13);
                        if(TextUtils.isEmpty(stationslis)){
                            ActivtyUtil.showDeviceToast(RingActivity.this, getString(R.string.remote_video_playback_fail_dev_unexist));

                            startActivity(new Intent(RingActivity.this, DoorBellMainActivity.class));
                            finish();
                            return;
                        }
                        if(!stationslis.contains(stationMac)){
                            ActivtyUtil.showDeviceToast(RingActivity.this, getString(R.string.remote_video_playback_fail_dev_unexist));

                            startActivity(new Intent(RingActivity.this, DoorBellMainActivity.class));
                            finish();
                            return;
                        }

                    }

                    int isVThreeDevice = cursor.getInt(15);
                    if (isVThreeDevice == 300) {
                        mIsVthreeDevice = 300;
                    }
                } else {
                    ActivtyUtil.showDeviceToast(RingActivity.this, getString(R.string.remote_video_playback_fail_dev_unexist));
                    //If the device is not found, return to DoorBellMainActivity
                    startActivity(new Intent(RingActivity.this, DoorBellMainActivity.class));
                    finish();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Example: a station row has devType 14, and its list holds an entry whose mDevMac
            // equals stationMac and whose mDevType is 11, so 11 is passed to both fragments. If no
            // entry matches, devType stays 14; if several match, the last one wins.
            if(devType==14){

                Log.e("TAN","开始转换类型");

                Gson gson=new Gson();
                Type listType = new TypeToken<ArrayList<ESDevListParam.ESDevListInfo>>(){}.getType();
                try {
                    mStationList =  gson.fromJson(stationslis, listType);
                }catch (Exception e){
                    Log.d("LinkBell", "DeviceStaionRecyclerViewAdapter:"+e.getMessage());
                }
                if(mStationList.size()>0){
                    for (ESDevListParam.ESDevListInfo info:mStationList){
                        if(info.mDevMac.equals(stationMac)){
                            devType=info.mDevType;
                        }
                    }
                }

            }
            Log.e("TAN", "devType " + devType);

            // Both fragments are created now, so that answering the call can swap in the
            // ready-made video fragment.
            mCallFragment = CallFragment.newInstance(mLineId, mUid, mDevName, mEventTime, mRecordId,stationMac,stationSn,devType);
            mVideoFragmentLiteOS = VideoFragmentLiteOS.newInstance(mDevName, mUid, mUserName, mPassword,
                    lockId, devType, msgToken, reserve2, reserve3,stationMac,stationSn, mIsVthreeDevice);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // DEVICE_LIST opens the video directly, and VIDEO_CALL shows the call screen first;
            // the commit is applied asynchronously.
            if ("DEVICE_LIST".equals(from)) {
                transaction.replace(R.id.fragment_container, mVideoFragmentLiteOS);
                mCurSelectedFragment = mVideoFragmentLiteOS;
            } else if ("VIDEO_CALL".equals(from)) {
                transaction.replace(R.id.fragment_container, mCallFragment);
                mCurSelectedFragment = mCallFragment;
            }
            transaction.commit();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Sets END_RING before finishing, the same as onDestroy.
            SharedPreferences sharedPreferences = getSharedPreferences("LINKBELL", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("END_RING", true);
            editor.apply();

            Log.d("LinkBell", "Set to need end ring activity");
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mDBHelper can be null here, because the early-finish paths return before the helper is
        // created.
        if (mDBHelper != null) {
            mDBHelper.close();
            mDBHelper = null;
        }
        // This runs for every instance that is destroyed, including those that finished early, so
        // END_RING is true after any ring screen ends.
        SharedPreferences sharedPreferences = getSharedPreferences("LINKBELL", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("END_RING", true);
        editor.apply();

        Log.d("LinkBell", "Set to need end ring activity");
    }


    @Override
    public void onCallFragmentInteraction(int function) {
        // Code 0 closes the screen, code 1 switches to the video fragment, and any other value is
        // ignored.
        if (0 == function) { //refuse calling
            Log.i("LinkBell", "Refuse call");
            finish();
        } else if (1 == function) { //answer calling
            Log.d("LinkBell", "Answer call");
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, mVideoFragmentLiteOS);
            transaction.commit();
            mCurSelectedFragment = mVideoFragmentLiteOS;
        }
    }

    @Override
    public void onVideoFragmentInteraction(int function, Object obj) {
        //device info received from the video fragment: update the stored device record
        if (0 == function) {
            Cursor cursor = null;
            try {
                //refresh device information each time when play real video
                ECDevInfoParam devInfoParam = (ECDevInfoParam) obj;
                cursor = mDBHelper.query(mUid);
                // If no row exists, moveToFirst returns false, and the first getInt throws into
                // the catch, so no update happens.
                cursor.moveToFirst();
                ContentValues values = new ContentValues();
                values.put("devType", cursor.getInt(1));
                values.put("devName", cursor.getString(2));
                values.put("uid", cursor.getString(3));
                values.put("userName", cursor.getString(4));
                values.put("password", cursor.getString(5));
                values.put("notification", cursor.getInt(6));
                values.put("lockId", cursor.getString(7));
                values.put("reserve2", cursor.getInt(8));
                values.put("msgToken", cursor.getString(9));
                values.put("reserve3", devInfoParam.getFWVerCode());
                values.put("productName", devInfoParam.getProductName());
                values.put("modelName", devInfoParam.getModelName());
                if (devInfoParam.getCapability() != null) {
                    values.put("isVThreeDevice", 300);
                } else {
                    values.put("isVThreeDevice", -1);
                }

                mDBHelper.update(values, mUid);

            } catch (Exception e) {
                e.printStackTrace();
            }
            // The cursor is closed outside the try block; it is still null if the cast or the
            // query threw.
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    //Forward the back key to the current fragment
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed only when a known fragment is tracked, and that fragment
        // handles it; otherwise default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mCurSelectedFragment instanceof VideoFragmentLiteOS) {
                ((VideoFragmentLiteOS) mCurSelectedFragment).onBackPressed();
                return true;
            } else if (mCurSelectedFragment instanceof CallFragment) {
                ((CallFragment) mCurSelectedFragment).onBackPressed();
                return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
