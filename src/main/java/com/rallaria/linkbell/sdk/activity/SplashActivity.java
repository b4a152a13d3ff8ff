/*
 * Shows the splash layout, then immediately starts the main doorbell screen and finishes, so the
 * splash leaves the back stack. A handler that holds the activity through a weak reference can
 * also start the main screen and finish when it receives message 0.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.rallaria.linkbell.sdk.R;

import java.lang.ref.WeakReference;

public class SplashActivity extends Activity {

    private final int MSG_ID_START_MAIN_ACTIVITY = 0;
    private MyHandler mHandle = new MyHandler(this);

    /**
     * The handler is a static nested class holding only a weak reference, so queued messages do
     * not keep the activity alive.
     */
    private static class MyHandler extends Handler {

        private WeakReference<SplashActivity> mReference;

        public MyHandler(SplashActivity activity) {
            mReference = new WeakReference<SplashActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            mReference.get().handleMsg(msg);
        }
    }

    public void handleMsg(Message msg) {
        switch (msg.what) {
            case MSG_ID_START_MAIN_ACTIVITY: {
                startActivity(new Intent(SplashActivity.this, DoorBellMainActivity.class));
                finish();
                break;
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Finishing right after starting the main screen means Back does not return to the splash.
        startActivity(new Intent(SplashActivity.this, DoorBellMainActivity.class));
        finish();
    }

}
