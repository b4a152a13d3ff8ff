package com.rallaria.linkbell.sdk.widget;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import com.rallaria.linkbell.sdk.R;

/**
 * A small modal dialog with an indeterminate spinner, shown while the app waits for a device.
 * {@link #toShow()} and {@link #toDismiss()} may be called any number of times, from any thread,
 * and after the host activity is finishing or destroyed: they do nothing when there is nothing
 * to do. A dialog still showing when its activity is destroyed closes itself, so it never leaks
 * the activity's window. Not cancelable by an outside touch; back cancels it only when
 * cancelable.
 */
public class LoadingDialog extends Dialog {

    private final Context mHostContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Runnable mApplyRunnable = new Runnable() {
        @Override
        public void run() {
            applyWantedState();
        }
    };
    private volatile boolean mWantShown;
    private Application.ActivityLifecycleCallbacks mHostWatcher;

    private LoadingDialog(Context context) {
        super(context, R.style.WidgetLoadingDialogTheme);
        mHostContext = context;
        setContentView(R.layout.dialog_loading);
        setCanceledOnTouchOutside(false);
    }

    /** Shows the spinner unless it is already showing or the host activity is going away. */
    public void toShow() {
        mWantShown = true;
        applyOnMainThread();
    }

    /** Hides the spinner; does nothing when it is not showing. */
    public void toDismiss() {
        mWantShown = false;
        applyOnMainThread();
    }

    /**
     * A call from another thread is posted to the main thread; the last request wins, so a
     * posted show cannot override a later dismiss.
     */
    private void applyOnMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            applyWantedState();
        } else {
            mMainHandler.post(mApplyRunnable);
        }
    }

    private void applyWantedState() {
        if (!mWantShown) {
            if (isShowing()) {
                dismiss();
            }
            return;
        }
        if (isShowing() || !isHostAlive()) {
            return;
        }
        try {
            show();
        } catch (WindowManager.BadTokenException | IllegalStateException e) {
            Log.d("LinkBell", "LoadingDialog not shown: " + e.getMessage());
        }
    }

    /** Safe to call more than once, and after the host window is gone. */
    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
            Log.d("LinkBell", "LoadingDialog already detached: " + e.getMessage());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        watchHost();
    }

    @Override
    protected void onStop() {
        unwatchHost();
        super.onStop();
    }

    private boolean isHostAlive() {
        Activity activity = hostActivity();
        if (activity == null) {
            return true;
        }
        if (activity.isFinishing()) {
            return false;
        }
        return !activity.isDestroyed();
    }

    private Activity hostActivity() {
        Context context = mHostContext;
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** While showing, closes the dialog when the host activity is destroyed. */
    private void watchHost() {
        final Activity activity = hostActivity();
        if (activity == null || mHostWatcher != null) {
            return;
        }
        mHostWatcher = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity destroyed) {
                if (destroyed == activity) {
                    dismiss();
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }
        };
        activity.getApplication().registerActivityLifecycleCallbacks(mHostWatcher);
    }

    private void unwatchHost() {
        Activity activity = hostActivity();
        if (activity != null && mHostWatcher != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(mHostWatcher);
        }
        mHostWatcher = null;
    }

    /**
     * Creates a {@link LoadingDialog}; it is cancelable unless told otherwise.
     */
    public static class Builder {
        private final Context mContext;
        private boolean mCancelable = true;

        public Builder(Context context) {
            mContext = context;
        }

        /** Whether back cancels the dialog (an outside touch never does). */
        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public LoadingDialog create() {
            LoadingDialog dialog = new LoadingDialog(mContext);
            dialog.setCancelable(mCancelable);
            return dialog;
        }
    }
}
