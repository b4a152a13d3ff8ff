package com.rallaria.linkbell.sdk.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.rallaria.linkbell.sdk.R;

/**
 * A full-width sheet anchored to the bottom of the screen that shows the given layout (its views
 * are reachable through {@link #findViewById(int)} right after construction). An outside touch
 * closes it when {@code isCancelable}, the back key when {@code isBackCancelable}. While
 * {@link #setSuppotDownClose(boolean) down-close} is on (the default), dragging the sheet
 * downward moves it along, and releasing it past a third of its height, or with a downward
 * fling, closes it.
 */
public class ButtomDialogView extends Dialog {

    private final boolean mBackCancelable;
    private boolean mSupportDownClose = true;

    public ButtomDialogView(Context context, int layoutRes, boolean isCancelable, boolean isBackCancelable) {
        super(context, R.style.WidgetBottomDialogTheme);
        mBackCancelable = isBackCancelable;

        DragCloseLayout sheet = new DragCloseLayout(context);
        sheet.setBackgroundResource(R.drawable.widget_bottom_dialog_background);
        LayoutInflater.from(context).inflate(layoutRes, sheet, true);
        setContentView(sheet, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // setCanceledOnTouchOutside(true) also makes the dialog cancelable; back is filtered in
        // onBackPressed when only outside touches may close it.
        setCancelable(isCancelable || isBackCancelable);
        setCanceledOnTouchOutside(isCancelable);

        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** Turns closing by a downward drag on or off. */
    public void setSuppotDownClose(boolean support) {
        mSupportDownClose = support;
    }

    @Override
    public void onBackPressed() {
        if (mBackCancelable) {
            super.onBackPressed();
        }
    }

    /** Safe to call more than once, and after the host window is gone. */
    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
            Log.d("LinkBell", "ButtomDialogView already detached: " + e.getMessage());
        }
    }

    /**
     * Holds the sheet's layout and turns a downward drag into a translation, stealing the drag
     * from the children once it passes the touch slop.
     */
    private class DragCloseLayout extends FrameLayout {
        private final int mTouchSlop;
        private final int mMinFlingVelocity;
        private float mDownY;
        private float mDownX;
        private boolean mDragging;
        private VelocityTracker mVelocityTracker;

        DragCloseLayout(Context context) {
            super(context);
            ViewConfiguration config = ViewConfiguration.get(context);
            mTouchSlop = config.getScaledTouchSlop();
            mMinFlingVelocity = config.getScaledMinimumFlingVelocity() * 4;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            if (!mSupportDownClose) {
                return false;
            }
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = ev.getRawX();
                    mDownY = ev.getRawY();
                    mDragging = false;
                    trackVelocity(ev, true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    trackVelocity(ev, false);
                    float dy = ev.getRawY() - mDownY;
                    float dx = ev.getRawX() - mDownX;
                    if (dy > mTouchSlop && dy > Math.abs(dx)) {
                        mDragging = true;
                    }
                    break;
                default:
                    break;
            }
            return mDragging;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (!mSupportDownClose) {
                return super.onTouchEvent(ev);
            }
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Nothing below took the touch: the sheet itself follows it.
                    mDownX = ev.getRawX();
                    mDownY = ev.getRawY();
                    mDragging = false;
                    trackVelocity(ev, true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    trackVelocity(ev, false);
                    float dy = ev.getRawY() - mDownY;
                    if (!mDragging && dy > mTouchSlop) {
                        mDragging = true;
                    }
                    if (mDragging) {
                        setTranslationY(Math.max(0f, dy));
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    trackVelocity(ev, false);
                    if (mDragging) {
                        mVelocityTracker.computeCurrentVelocity(1000);
                        float velocityY = mVelocityTracker.getYVelocity();
                        if (getTranslationY() > getHeight() / 3f || velocityY > mMinFlingVelocity) {
                            slideOutAndDismiss();
                        } else {
                            animate().translationY(0f).setDuration(150).setListener(null).start();
                        }
                    }
                    endDrag();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    if (mDragging) {
                        animate().translationY(0f).setDuration(150).setListener(null).start();
                    }
                    endDrag();
                    return true;
                default:
                    return true;
            }
        }

        private void trackVelocity(MotionEvent ev, boolean reset) {
            if (mVelocityTracker == null) {
                mVelocityTracker = VelocityTracker.obtain();
            } else if (reset) {
                mVelocityTracker.clear();
            }
            // Raw coordinates: the view itself moves while it is dragged.
            MotionEvent raw = MotionEvent.obtain(ev);
            raw.setLocation(ev.getRawX(), ev.getRawY());
            mVelocityTracker.addMovement(raw);
            raw.recycle();
        }

        private void endDrag() {
            mDragging = false;
            if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }
        }

        private void slideOutAndDismiss() {
            animate().translationY(getHeight()).setDuration(150)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animate().setListener(null);
                            dismiss();
                            // A dialog shown again starts in place.
                            setTranslationY(0f);
                        }
                    }).start();
        }
    }
}
