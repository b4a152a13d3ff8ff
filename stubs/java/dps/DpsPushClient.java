/*
 * STAND-IN for the DPS push client, the outside push service that "LBCS-" devices send their
 * alerts through (the app subscribes those devices with the DPS token instead of the FCM token,
 * see AddDeviceStep3_2Activity). The real client registers the phone with the DPS server, which
 * hands back a token. That service can't be reached, so this stand-in makes the token itself: a
 * random UUID, created once and then kept in its own preferences file ("DPS_STANDIN"). It hands
 * the token out on a background thread after a short delay, as a registration would. It opens no
 * socket and delivers no messages.
 */
package dps;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

/**
 * Registers with the (stand-in) DPS push service and reports the phone's push token.
 */
public class DpsPushClient {

    /** Receives the token; called on the client's own thread. */
    public interface TokenListener {
        void onToken(String token);
    }

    private static final String PREFS_NAME = "DPS_STANDIN";
    private static final String KEY_TOKEN = "TOKEN";
    /** How long the stand-in "registration" takes. */
    private static final long REGISTER_DELAY_MS = 300;

    private DpsPushClient() {
    }

    /**
     * Starts the client. The listener gets the token once, on a background thread. The token is
     * the same on every start.
     */
    public static void start(Context context, final TokenListener listener) {
        final Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(REGISTER_DELAY_MS);
                } catch (InterruptedException e) {
                    return;
                }
                String token = getOrCreateToken(appContext);
                Log.d("LinkBell", "DPS client registered");
                if (listener != null) {
                    listener.onToken(token);
                }
            }
        }, "DpsPushClient");
        thread.setDaemon(true);
        thread.start();
    }

    private static synchronized String getOrCreateToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = sp.getString(KEY_TOKEN, "");
        if (token == null || token.isEmpty()) {
            token = UUID.randomUUID().toString();
            sp.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }
}
