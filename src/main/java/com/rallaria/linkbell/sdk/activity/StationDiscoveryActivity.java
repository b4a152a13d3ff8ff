/*
 * Searches the local network for one station, identified by the UID passed in, and shows success
 * or failure. startSearchStation starts a background thread that works out the Wi-Fi broadcast
 * address and starts the SDK device search. It also schedules a timer task that polls the SDK's
 * device list every 100 ms. On finding the UID, or after 10 s, the task calls stopSearchStation
 * and posts a message to MyHandler, which hands it to handleMsg on the main thread to update the
 * views. stopSearchStation is shared by that task and by Retry, Next and onDestroy.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.DevListInfo;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

public class StationDiscoveryActivity extends SwipeBackBaseActivity {
    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private TextView mTvDiscoveryStatus;
    private TextView mTvDiscoveryPrompt;
    private TextView mTvDiscoveryPrompt2;
    private LinearLayout mLLDiscoveryPrompt;
    private TextView mTvDiscovery;
    private ProgressBar mProgressBar;
    private Button mBtnNext;
    private Button mBtnRetry;

    private Thread mDiscoveryThread;
    private Timer mSearchResultCheckTimer;
    private TimerTask mSearchResultCheckTimerTask;

    /**
     * Message codes sent from the discovery thread and the timer thread to mHandler; handleMsg
     * switches on them.
     */
    private final int MSG_ID_SEARCH_STATION_SUCCESS = 0x00;
    private final int MSG_ID_SEARCH_STATION_FAIL_GET_BROADCAST_IP_FAILED = 0x01;
    private final int MSG_ID_SEARCH_STATION_FAIL_DID_NOT_FIND_STATION = 0x02;

    /**
     * Elapsed search time, counted by the timer task in 100 ms ticks and reset to 0 each time a
     * search starts.
     */
    private int mTotalSearchTimeMS = 0;

    private int mDevType;
    private String mUid;

    /**
     * Runs on the main thread via MyHandler and sets which views show for each outcome; unknown
     * codes are ignored.
     */
    public void handleMsg(Message msg) {
        switch (msg.what) {
            case MSG_ID_SEARCH_STATION_SUCCESS: {
                mProgressBar.setVisibility(View.GONE);
                mTvDiscoveryStatus.setTextColor(Color.rgb(50, 205, 50));
                mTvDiscoveryStatus.setText(R.string.station_discover_successfully);

                mLLDiscoveryPrompt.setVisibility(View.GONE);

                mTvDiscovery.setVisibility(View.GONE);
                mBtnRetry.setVisibility(View.GONE);
                mBtnNext.setVisibility(View.VISIBLE);
                break;
            }
            // Only the spinner is hidden here; the status and prompt texts set by
            // startSearchStation stay as they are, and Retry and Next stay hidden.
            case MSG_ID_SEARCH_STATION_FAIL_GET_BROADCAST_IP_FAILED: {
                mProgressBar.setVisibility(View.GONE);
                break;
            }
            case MSG_ID_SEARCH_STATION_FAIL_DID_NOT_FIND_STATION: {
                mTvDiscoveryStatus.setTextColor(Color.rgb(255, 0, 0));
                mTvDiscoveryStatus.setText(R.string.station_discover_failed);
                mLLDiscoveryPrompt.setVisibility(View.VISIBLE);
                mTvDiscoveryPrompt.setText(R.string.station_discover_failed_tips_1);
                mTvDiscoveryPrompt2.setText(R.string.station_discover_failed_tips_2);

                mProgressBar.setVisibility(View.GONE);
                mBtnRetry.setVisibility(View.VISIBLE);
                mBtnNext.setVisibility(View.GONE);
                mTvDiscovery.setVisibility(View.GONE);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Static and holding only a weak reference, so pending messages do not keep the activity
     * alive; messages arriving after it is collected are dropped. It is created during field
     * initialisation, so it binds to the looper of the main thread that constructs the activity.
     */
    private static class MyHandler extends Handler {
        private WeakReference<StationDiscoveryActivity> reference;

        MyHandler(StationDiscoveryActivity mActivity) {
            reference = new WeakReference<>(mActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            StationDiscoveryActivity activity = reference.get();
            if (activity != null) {
                activity.handleMsg(msg);
            }
        }
    }

    private MyHandler mHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_station_discovery);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        mTvDiscoveryStatus = (TextView) findViewById(R.id.tv_station_discovery_status);
        mTvDiscoveryPrompt = (TextView) findViewById(R.id.tv_station_discovery_prompt);
        mTvDiscoveryPrompt2 = (TextView) findViewById(R.id.tv_station_discovery_prompt2);
        mLLDiscoveryPrompt = (LinearLayout) findViewById(R.id.ll_station_discovery_prompt);
        mTvDiscovery = (TextView) findViewById(R.id.tv_station_discovery);
        mProgressBar = (ProgressBar) findViewById(R.id.pb_station_discovery);
        mBtnNext = (Button) findViewById(R.id.btn_station_discovery_next);
        mBtnRetry = (Button) findViewById(R.id.btn_station_discovery_retry);

        // UID names the station to look for; if it is null, no device can match and the search
        // ends by timeout.
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mUid = getIntent().getStringExtra("UID");

        mToolbar.setTitle("");
        mToolbarTitle.setText(R.string.station_discover_title);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        mBtnNext.setOnClickListener(mOnClickListener);
        mBtnRetry.setOnClickListener(mOnClickListener);
        // One Timer serves the whole screen; each search schedules a new task on it, and onDestroy
        // cancels it.
        mSearchResultCheckTimer = new Timer();
        startSearchStation();
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == mBtnNext) {
                stopSearchStation();

                // Next stops the search first, so neither the SDK search nor the poll task keeps
                // running behind the next screen.
                Intent nextIntent = new Intent(StationDiscoveryActivity.this, AddDeviceStep2_2Activity.class);
                nextIntent.putExtra("FROM", 0);
                nextIntent.putExtra("UID", mUid);
                nextIntent.putExtra("DEV_TYPE", mDevType);
                startActivity(nextIntent);
            } else if (view == mBtnRetry) {
                startSearchStation();
            }
        }
    };

    /**
     * Always stops any running search first, so Retry never leaves two searches or two poll tasks
     * alive. The SDK search is requested for 15 s, while the poll task gives up after 10 s and
     * stops it then.
     */
    private void startSearchStation() {
        stopSearchStation();
        mTotalSearchTimeMS = 0;
        final int SEARCH_TIME_MS = 15 * 1000;

        mDiscoveryThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress bcaddr = getBroadcastAddress();
                    if (bcaddr != null) {
                        String address = bcaddr.toString();
                        EasyCamApi.getInstance().startSearchDev(SEARCH_TIME_MS, address);
                    } else {
                        mHandler.sendEmptyMessage(MSG_ID_SEARCH_STATION_FAIL_GET_BROADCAST_IP_FAILED);
                    }
                } catch (IOException e) {
                    Log.e("LinkBell", "Get broadcast address fail:" + e.getMessage());
                    mHandler.sendEmptyMessage(MSG_ID_SEARCH_STATION_FAIL_GET_BROADCAST_IP_FAILED);
                }
            }
        });
        mDiscoveryThread.start();

        if (mSearchResultCheckTimerTask != null) {
            mSearchResultCheckTimerTask.cancel();
        }
        mSearchResultCheckTimerTask = new SearchResultCheckTimerTask();
        // The first check runs at once, then one runs every 100 ms.
        mSearchResultCheckTimer.schedule(mSearchResultCheckTimerTask, 0, 100);

        int textColor = getResources().getColor(R.color.station_power_explain_title);
        mTvDiscoveryStatus.setTextColor(textColor);
        mTvDiscoveryStatus.setText(R.string.station_discovering_tips);
        mTvDiscovery.setText(R.string.station_discover_wait_tips);

        mTvDiscovery.setVisibility(View.VISIBLE);

        mLLDiscoveryPrompt.setVisibility(View.GONE);

        mProgressBar.setVisibility(View.VISIBLE);
        mBtnRetry.setVisibility(View.GONE);
        mBtnNext.setVisibility(View.GONE);
    }

    /**
     * Synchronized because it is called both from the main thread and from the timer thread. It
     * tells the SDK to stop, then join waits for the discovery thread to finish before the field
     * is cleared; if the join is interrupted, mDiscoveryThread is kept.
     */
    private synchronized void stopSearchStation() {
        if (mDiscoveryThread != null) {
            try {
                EasyCamApi.getInstance().stopSearchDev();
                mDiscoveryThread.join();
                mDiscoveryThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (mSearchResultCheckTimerTask != null) {
            mSearchResultCheckTimerTask.cancel();
            mSearchResultCheckTimerTask = null;
        }
    }

    /**
     * Runs on the Timer thread and counts 100 ms per run, so the 10 s timeout is reached on the
     * 100th run; if no match has turned up by then, it posts the not-found message.
     */
    private class SearchResultCheckTimerTask extends TimerTask {

        @Override
        public void run() {
            mTotalSearchTimeMS += 100;
            final int TIMEOUT = 10 * 1000;

            if (mTotalSearchTimeMS >= TIMEOUT) {
                stopSearchStation();
                mHandler.sendEmptyMessage(MSG_ID_SEARCH_STATION_FAIL_DID_NOT_FIND_STATION);
            } else {
                // Polls whatever list the SDK has collected so far; a null list counts as no
                // match.
                DevListInfo[] devListInfo = EasyCamApi.getInstance().getDevList();

                boolean findDev = false;
                if (devListInfo != null) {
                    for (DevListInfo dev : devListInfo) {
                        if (dev.uid.equals(mUid)) {
                            findDev = true;
                            break;
                        }
                    }
                }

                // Stopping cancels this very task, so no further runs follow a success.
                if (findDev) {
                    stopSearchStation();
                    mHandler.sendEmptyMessage(MSG_ID_SEARCH_STATION_SUCCESS);
                }
            }
        }
    }

    /**
     * Calculate ip broadcast address
     *
     * @return InetAddress
     * @throws IOException
     */
    private InetAddress getBroadcastAddress() throws IOException {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        // Null DHCP info yields null, which the discovery thread reports as a broadcast-address
        // failure.
        if (dhcp == null) {
            System.out.println("Could not get broadcast address");
            return null;
        }

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        // DhcpInfo holds the first octet in the lowest byte, so taking bytes from the low end
        // fills quads in the usual dotted order.
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }

    @Override
    protected void onDestroy() {
        // Stops the search and the poll task, then cancels the Timer so its thread ends with the
        // screen.
        stopSearchStation();
        mSearchResultCheckTimer.cancel();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
