package com.rallaria.linkbell.sdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Toasts and a one-button alert for the screens. The toasts may be called from any thread; they
 * are shown on the main thread.
 */
public class ActivtyUtil {

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Short toast with the message.
     */
    public static void openToast(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_SHORT);
    }

    /**
     * Long toast about the device. It uses the application context, so it stays on screen when
     * the caller finishes right after showing it (as RingActivity does for an unknown device).
     */
    public static void showDeviceToast(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_LONG);
    }

    /**
     * Alert with a title, a message and one button that only dismisses it. Nothing is shown when
     * the context is an activity that is finishing.
     */
    public static void showAlert(Context context, String title, String msg, String button) {
        if (context == null) {
            return;
        }
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            Log.d("LinkBell", "showAlert skipped, activity finishing: " + title);
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private static void showToast(Context context, final String msg, final int duration) {
        if (context == null) {
            return;
        }
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, msg, duration).show();
        } else {
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, msg, duration).show();
                }
            });
        }
    }
}
