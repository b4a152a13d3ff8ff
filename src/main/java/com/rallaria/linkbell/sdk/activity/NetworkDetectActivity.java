/*
 * Runs a network check screen that reports whether the device has a network, whether it can reach
 * the internet over HTTPS, and whether the cameras whose UIDs were passed in the intent can be
 * reached. A worker thread started by startNetworkDetect runs the checks in order and stops at the
 * first failure, posting one message id to mHandler. handleMsg then swaps the progress layout for
 * the result layout and fills in the icon and texts for that id. The recheck link runs the same
 * path again.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Context;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ImmersionBarUtil;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class NetworkDetectActivity extends AppCompatActivity {

    /**
     * The checks run in this order, and each run sends exactly one of these ids, because every
     * failing step returns straight after posting its id.
     */
    private final int MSG_ID_NETWORK_DETECT_RESULT_SUCCESS     = 0;
    private final int MSG_ID_NETWORK_DETECT_RESULT_NO_NETWORK  = 1;
    private final int MSG_ID_NETWORK_DETECT_RESULT_NO_INTERNET = 2;
    private final int MSG_ID_NETWORK_DETECT_RESULT_UDP_BLOCKED = 3;

    /**
     * Values returned by getConnectivityStatus; the runnable only tests for TYPE_NOT_CONNECTED, so
     * Wi-Fi and mobile lead to the same next step.
     */
    private static int TYPE_NOT_CONNECTED = 0;
    private static int TYPE_WIFI = 1;
    private static int TYPE_MOBILE = 2;
    private TextView mTextView;

    private TextView        mTvRecheck;
    private LinearLayout    mNetworkDetectProgress;
    private LinearLayout    mNetworkDetectResult;
    private ImageView       mIvCheckResultIcon;
    private TextView        mTvCheckResultPrompt;
    private TextView        mTvCheckResultAction;

    /**
     * UIDs from the "uidList" intent extra; the runnable passes each one to
     * EasyCamApi.networkDetect in the UDP step.
     */
    private ArrayList<String> mUidList;

    /**
     * Built while the activity object is constructed, so the no-argument Handler binds to the
     * thread running that construction, and handleMsg runs there too; results from the worker
     * thread reach the views only through this handler.
     */
    private MyHandler           mHandler                = new MyHandler(this);
    private Thread              mNetworkDetectThread;
    private String              mNetTypeString          = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_detect);
        ImmersionBarUtil.setTopBar(this, R.id.toolbar_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        mTextView = findViewById(R.id.toolbar_title);

        mNetworkDetectResult    = findViewById(R.id.layout_network_detect_result);
        mNetworkDetectProgress  = findViewById(R.id.layout_network_detect_progress);
        mTvRecheck              = findViewById(R.id.tv_network_detect_recheck);
        mIvCheckResultIcon      = findViewById(R.id.tv_network_detect_result_icon);
        mTvCheckResultPrompt    = findViewById(R.id.tv_network_detect_result_prompt);
        mTvCheckResultAction    = findViewById(R.id.tv_network_detect_error_action);


        toolbar.setTitle("");
        mTextView.setText(R.string.network_check_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        // Null when the extra is absent; then no check starts until the recheck link is tapped.
        mUidList = getIntent().getStringArrayListExtra("uidList");

        mTvRecheck.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mTvRecheck.getPaint().setAntiAlias(true);
        mTvRecheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNetworkDetect();
            }
        });

        // An empty but non-null list still starts a check at once; the runnable then skips the UDP
        // step.
        if (mUidList != null) {
            startNetworkDetect();
        }
    }


    /**
     * Runs on the worker thread; the HTTPS request and networkDetect calls block, so they must
     * stay off the UI thread, and the views are left to handleMsg.
     */
    private Runnable mNetworkDetectRunnable = new Runnable() {
        @Override
        public void run() {
            if (getConnectivityStatus(NetworkDetectActivity.this) == TYPE_NOT_CONNECTED) {
                mHandler.sendEmptyMessage(MSG_ID_NETWORK_DETECT_RESULT_NO_NETWORK);
                return;
            }

            if (!checkHttpConnection()) {
                mHandler.sendEmptyMessage(MSG_ID_NETWORK_DETECT_RESULT_NO_INTERNET);
                return;
            }

            // When the list is null or empty, passing the HTTPS check alone ends in SUCCESS.
            if (mUidList != null && mUidList.size() > 0) {
                int udpBlocked = 0;

                // Each UID is checked one after another on this thread, so the run takes as long
                // as all the networkDetect calls added together.
                for (String uid : mUidList) {
                    int result = EasyCamApi.getInstance().networkDetect(uid);

                    // A return of 0 from networkDetect is counted toward udpBlocked; any other
                    // value is not.
                    if (result == 0) {
                        ++udpBlocked;
                    }
                }

                // UDP_BLOCKED is sent only when every UID returned 0. For example, with 3 UIDs of
                // which 2 return 0, udpBlocked is 2, which is below 3, so SUCCESS is sent.
                if (udpBlocked >= mUidList.size()) {
                    mHandler.sendEmptyMessage(MSG_ID_NETWORK_DETECT_RESULT_UDP_BLOCKED);
                    return;
                }
            }

            mHandler.sendEmptyMessage(MSG_ID_NETWORK_DETECT_RESULT_SUCCESS);
        }
    };


    /**
     * Ignores the call while an earlier detect thread is still running, so only one runs at a
     * time. The calling (UI) thread is not made to wait for that run.
     */
    private void startNetworkDetect() {
        if (mNetworkDetectThread != null && mNetworkDetectThread.isAlive()) {
            return;
        }

        // The progress layout is shown and the old result hidden before the thread starts, so the
        // last outcome is not on screen while the new run is going.
        mNetTypeString = "";
        mNetworkDetectProgress.setVisibility(View.VISIBLE);
        mNetworkDetectResult.setVisibility(View.GONE);

        mNetworkDetectThread = new Thread(mNetworkDetectRunnable);
        mNetworkDetectThread.start();
    }


    /**
     * Returns true once the HTTPS connection is made and a status code is read, and false if any
     * step throws. Because the request blocks, it is only called from the worker thread.
     */
    private boolean checkHttpConnection() {
        HttpURLConnection connection = null;
        boolean result = false;
        try {
            URL url = new URL("https://www.apple.com");
            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("GET");
            // The limits are 10000 ms to connect and 15000 ms to read, so a check with no reply
            // ends within about 25 seconds.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.connect();

            // Any status code counts as reachable, including an error status, because result is
            // set to true without checking the code.
            Log.d("LinkBell", "http req statusCode:" + connection.getResponseCode());
            result = true;

        } catch (Exception e) {
            // Timeouts, DNS failures and I/O errors all end here and leave result false.
            e.printStackTrace();

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }


    /**
     * Uses the legacy active-network API. An active network that is neither Wi-Fi nor mobile, such
     * as Ethernet, falls through to TYPE_NOT_CONNECTED, and the runnable reports it as no network.
     */
    private int getConnectivityStatus(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

            if (activeNetwork != null) {
                if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    return TYPE_WIFI;
                }
                if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return TYPE_MOBILE;
                }
            }
        }
        return TYPE_NOT_CONNECTED;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A static class holding only a WeakReference, so pending messages do not keep a closed
     * activity alive; messages that arrive after the activity is collected are dropped.
     */
    private static class MyHandler extends Handler {

        private WeakReference<NetworkDetectActivity> reference;

        public MyHandler(NetworkDetectActivity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            NetworkDetectActivity activity = reference.get();
            if (activity != null) {
                activity.handleMsg(msg);
            }
        }
    }


    /**
     * Runs on the handler's thread. Every case hides the progress layout and shows the result
     * layout; the three error cases also show an action hint, and SUCCESS hides it.
     */
    public void handleMsg(Message msg) {
        switch (msg.what) {
            case MSG_ID_NETWORK_DETECT_RESULT_SUCCESS :
                mIvCheckResultIcon.setImageResource(R.drawable.ic_network_ok_large);
                mTvCheckResultPrompt.setText(R.string.network_check_info_network_ok);
                mTvCheckResultAction.setVisibility(View.GONE);
                mNetworkDetectProgress.setVisibility(View.GONE);
                mNetworkDetectResult.setVisibility(View.VISIBLE);
                break;

            case MSG_ID_NETWORK_DETECT_RESULT_NO_NETWORK :
                mIvCheckResultIcon.setImageResource(R.drawable.ic_network_error_large);
                mTvCheckResultPrompt.setText(R.string.network_check_info_no_network);
                mTvCheckResultAction.setText(R.string.network_check_info_no_network_handle);
                mTvCheckResultAction.setVisibility(View.VISIBLE);
                mNetworkDetectProgress.setVisibility(View.GONE);
                mNetworkDetectResult.setVisibility(View.VISIBLE);
                break;

            case MSG_ID_NETWORK_DETECT_RESULT_NO_INTERNET :
                mIvCheckResultIcon.setImageResource(R.drawable.ic_network_error_large);
                mTvCheckResultPrompt.setText(R.string.network_check_info_no_internet);
                mTvCheckResultAction.setText(R.string.network_check_info_no_internet_handle);
                mTvCheckResultAction.setVisibility(View.VISIBLE);
                mNetworkDetectProgress.setVisibility(View.GONE);
                mNetworkDetectResult.setVisibility(View.VISIBLE);
                break;

            case MSG_ID_NETWORK_DETECT_RESULT_UDP_BLOCKED :
                mIvCheckResultIcon.setImageResource(R.drawable.ic_network_error_large);
                mTvCheckResultPrompt.setText(R.string.network_check_info_no_udp);
                mTvCheckResultAction.setText(R.string.network_check_info_no_udp_handle);
                mTvCheckResultAction.setVisibility(View.VISIBLE);
                mNetworkDetectProgress.setVisibility(View.GONE);
                mNetworkDetectResult.setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * Maps 1 to 3 to fixed names; 0 and any other value give "Unknown".
     */
    private String getNatTypeString(int natType) {
        switch (natType) {
            case 0 :
                return "Unknown";

            case 1 :
                return "IP-Restricted Cone";

            case 2 :
                return "Port-Restricted Cone";

            case 3 :
                return "Symmetric";

            default :
                return "Unknown";
        }
    }
}
