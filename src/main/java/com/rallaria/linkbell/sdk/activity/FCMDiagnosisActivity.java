/*
 * Runs a notification diagnosis when the start button is tapped. It reads the stored FCM and DPS
 * tokens and, on a background thread, walks the rows returned by the device-list database. For
 * each row it asks EasyCamApi whether that device's push subscription is active. The worker builds
 * a per-device text summary and posts it through a handler that holds the activity only weakly;
 * the handler then shows the text and closes the loading dialog opened at the tap. onCreate sets
 * up the database helper and the dialog, and onDestroy releases them.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.model.DeviceItemInfo;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class FCMDiagnosisActivity extends SwipeBackBaseActivity {
    private Toolbar mToolbar;
    private TextView tvGooglePlayServiceCheckResult;
    private EditText mEtFCMToken;
    private Button mBtnStartDiagnosis;
    private TextView mTvSubscribeStatus;
    private DevListDatabaseHelper mDBHelper;
    private LoadingDialog mLoadingDialog;
    /**
     * Message ids that handleMsg switches on; only the subscribe-result id carries a payload, the
     * summary string in msg.obj.
     */
    private final int MSG_ID_GOOGLE_PLAY_SERVICE_CHECK_OK = 0;
    private final int MSG_ID_GOOGLE_PLAY_SERVICE_CHECK_NG = 1;
    private final int MSG_ID_CHECK_SUBSCRIBE_RESULT = 2;
    /**
     * Built during construction on the main thread, so the no-argument Handler binds to the main
     * looper and handleMsg runs where views may be touched.
     */
    private MyHandler mHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fcmdiagnosis);
        mToolbar = findViewById(R.id.toolbar);
        mBtnStartDiagnosis = findViewById(R.id.btn_fcm_diagnosis_start);
        tvGooglePlayServiceCheckResult = findViewById(R.id.tv_fcm_diagnosis_google_play_service_check_result);
        mEtFCMToken = findViewById(R.id.et_fcm_diagnosis_token);
        mTvSubscribeStatus = findViewById(R.id.tv_fcm_diagnosis_subscribe_status);


        mToolbar.setTitle("Notification diagnosis");
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mDBHelper = new DevListDatabaseHelper(this);
        mLoadingDialog = new LoadingDialog.Builder(this)
                .setCancelable(false)
                .create();
        mBtnStartDiagnosis.setOnClickListener(mOnClickListener);

    }

    /**
     * Tokens are read here on the UI thread and captured by the worker; a missing preference
     * yields an empty string rather than null.
     */
    private final View.OnClickListener mOnClickListener = (View v) -> {
        mLoadingDialog.toShow();
        SharedPreferences fcmSharedPreferences = getSharedPreferences("FCM_INFO", Context.MODE_PRIVATE);
        String fcmToken = fcmSharedPreferences.getString("FCM_TOKEN_LACS", "");
        mEtFCMToken.setText(fcmToken);
        SharedPreferences dpsSharedPreferences = getSharedPreferences("DPS_INFO", Context.MODE_PRIVATE);
        String DPS_token =  dpsSharedPreferences.getString("DPS_TOKEN","");
        // Keeps the cursor query and the per-device checkSubscribe calls off the UI thread while
        // the non-cancelable loading dialog blocks input.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor mCursor = null;
                try {
                    mCursor = mDBHelper.loadAllName();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // A null cursor is treated as zero devices, so the worker posts an empty summary
                // and the status view is cleared.
                int deviceCount = (mCursor != null) ? mCursor.getCount() : 0;
                DeviceItemInfo deviceItemInfo;
                StringBuilder stringBuilder = new StringBuilder();
                if (deviceCount > 0) {
                    // The first row is handled before the loop, which is the only place column 9
                    // is read; both paths take the UID from column 3 and the int notification
                    // token from column 8.
                    mCursor.moveToFirst();
                    deviceItemInfo = new DeviceItemInfo();
                    deviceItemInfo.mUid = mCursor.getString(3);
                    deviceItemInfo.mNotficationToken = mCursor.getInt(8);
                    deviceItemInfo.mMsgToken = mCursor.getString(9);
                    String pushArg = deviceItemInfo.mUid;
                    if(deviceItemInfo.mUid.endsWith("XY")&&deviceItemInfo.mUid.length()==19)
                        // 19-character UIDs ending in "XY" use their first 17 characters
                        pushArg = deviceItemInfo.mUid.substring(0,17);
                    // The "LBCS" prefix is tested on pushArg after trimming, and such devices are
                    // checked with the DPS token instead of the FCM token.
                    String msgToken = fcmToken;
                    if(pushArg.startsWith("LBCS")){
                        msgToken = DPS_token;
                    }

                    // Only a return value of 1 counts as subscribed. Note that the app name comes
                    // from the full UID here, while the loop passes the trimmed pushArg.
                    if (EasyCamApi.getInstance().checkSubscribe(pushArg, AppConstants.getAppName(deviceItemInfo.mUid), AppConstants.getPushArg(pushArg), msgToken, deviceItemInfo.mNotficationToken) == 1) {
                        // The first line ends with tab plus newline, and later lines end with
                        // CRLF.
                        stringBuilder.append(String.format(Locale.getDefault(), "%s: subscribed\t\n", deviceItemInfo.mUid));
                    } else {
                        stringBuilder.append(String.format(Locale.getDefault(), "%s: unSubscribed\t\n", deviceItemInfo.mUid));
                    }

                    // moveToNext returns false once past the last row, ending the scan; a
                    // single-row cursor skips the loop entirely.
                    while (mCursor.moveToNext()) {
                        deviceItemInfo = new DeviceItemInfo();
                        deviceItemInfo.mUid = mCursor.getString(3);
                        deviceItemInfo.mNotficationToken = mCursor.getInt(8);
                        pushArg = deviceItemInfo.mUid;
                        if(deviceItemInfo.mUid.endsWith("XY")&&deviceItemInfo.mUid.length()==19)
                            // 19-character UIDs ending in "XY" use their first 17 characters
                            pushArg = deviceItemInfo.mUid.substring(0,17);
                        msgToken = fcmToken;
                        if(pushArg.startsWith("LBCS")){
                            msgToken = DPS_token;
                        }
                        if (EasyCamApi.getInstance().checkSubscribe(pushArg, AppConstants.getAppName(pushArg), AppConstants.getPushArg(pushArg), msgToken, deviceItemInfo.mNotficationToken) == 1) {
                            stringBuilder.append(String.format(Locale.getDefault(), "%s: subscribed\r\n", deviceItemInfo.mUid));
                        } else {
                            stringBuilder.append(String.format(Locale.getDefault(), "%s: unSubscribed\r\n", deviceItemInfo.mUid));
                        }
                    }
                }
                // The cursor is closed before the result is posted, so the UI never waits on an
                // open cursor.
                if (mCursor != null)
                    mCursor.close();

                // sendMessage queues this on the main looper, and MyHandler forwards it to
                // handleMsg there.
                Message msg = new Message();
                msg.what = MSG_ID_CHECK_SUBSCRIBE_RESULT;
                msg.obj = stringBuilder.toString();
                mHandler.sendMessage(msg);
            }
        }).start();
    };

    public void handleMsg(Message msg) {
        switch (msg.what) {
            case MSG_ID_GOOGLE_PLAY_SERVICE_CHECK_OK:
                tvGooglePlayServiceCheckResult.setText("OK");
                break;
            case MSG_ID_GOOGLE_PLAY_SERVICE_CHECK_NG:
                tvGooglePlayServiceCheckResult.setText("NG");
                break;
            // This is the one path that dismisses the loading dialog opened by the click.
            case MSG_ID_CHECK_SUBSCRIBE_RESULT:
                mTvSubscribeStatus.setText((String) msg.obj);
                mLoadingDialog.toDismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow closes the screen, and the item is still passed to the superclass.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static with a WeakReference so queued messages do not keep a destroyed activity alive; a
     * message that arrives after the activity is collected is dropped.
     */
    private static class MyHandler extends Handler {
        private WeakReference<FCMDiagnosisActivity> reference;

        public MyHandler(FCMDiagnosisActivity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FCMDiagnosisActivity activity = reference.get();
            if (activity != null) {
                activity.handleMsg(msg);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the helper after close makes a repeated onDestroy a no-op for it.
        if (mDBHelper != null) {
            mDBHelper.close();
            mDBHelper = null;
        }
        // Dismissed here so the dialog does not outlive the activity's window if the worker has
        // not reported yet.
        if (mLoadingDialog != null)
            mLoadingDialog.toDismiss();
    }
}
