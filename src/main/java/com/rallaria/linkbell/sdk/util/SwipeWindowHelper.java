package com.rallaria.linkbell.sdk.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Edge swipe-back for one activity window, fed from Activity.dispatchTouchEvent (see
 * SwipeBackBaseActivity). A drag that starts at the left edge slides the window content to the
 * right over a dimmed picture of the previous page, painted by PreviousPageView. Released past a
 * third of the width, or flung to the right, it goes back as the back key would
 * (Activity.onBackPressed, so screens that hand results back on back still do); otherwise the
 * content slides back into place.
 * <p>
 * The previous page is found among the activities seen since the first helper was made; a page
 * opened before that (e.g. the main screen on the first swipe) is not known, and the window
 * background shows in its place.
 */
public class SwipeWindowHelper {

    private static final int EDGE_SIZE_DP = 24;
    private static final int FLING_VELOCITY_DP = 1000;
    private static final float FINISH_FRACTION = 1f / 3f;
    /** The previous page starts this fraction of the width to the left and moves in with the drag. */
    private static final float PREVIOUS_PAGE_OFFSET = 0.3f;
    private static final float MAX_SHADOW_ALPHA = 0.5f;
    private static final long MAX_SETTLE_MS = 250;

    private final Window mWindow;
    private final int mEdgeSize;
    private final int mTouchSlop;
    private final float mFlingVelocity;

    private VelocityTracker mVelocityTracker;
    private boolean mTracking;
    private boolean mDragging;
    private boolean mSettling;
    private int mPointerId;
    private float mDownX;
    private float mDownY;
    private float mDragStartX;
    private float mOffset;
    private int mWidth;

    private final List<View> mMovedViews = new ArrayList<>();
    private PreviousPageView mPreviousPageView;
    private View mShadowView;

    public SwipeWindowHelper(Window window) {
        if (window == null) {
            throw new IllegalArgumentException("window is null");
        }
        mWindow = window;
        Context context = window.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        mEdgeSize = (int) (EDGE_SIZE_DP * density + 0.5f);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mFlingVelocity = FLING_VELOCITY_DP * density;
        Activity activity = getActivity();
        if (activity != null) {
            ActivityTracker.attach(activity);
        }
    }

    /**
     * Returns true when the event belongs to a swipe-back (it must then not be dispatched to the
     * views); false leaves it to normal dispatch. A drag start cancels the touch the views have
     * already seen.
     */
    public boolean processTouchEvent(MotionEvent ev) {
        if (mSettling) {
            // The content is sliding by itself; touches wait for it.
            return true;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                reset();
                if (ev.getX() <= mEdgeSize && getActivity() != null) {
                    mTracking = true;
                    mPointerId = ev.getPointerId(0);
                    mDownX = ev.getX();
                    mDownY = ev.getY();
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(ev);
                }
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!mDragging) {
                    // A second finger makes it a gesture for the views.
                    mTracking = false;
                }
                return mDragging;
            case MotionEvent.ACTION_MOVE: {
                if (!mTracking) {
                    return false;
                }
                int index = ev.findPointerIndex(mPointerId);
                if (index < 0) {
                    return mDragging;
                }
                mVelocityTracker.addMovement(ev);
                float x = ev.getX(index);
                if (!mDragging) {
                    float dx = x - mDownX;
                    float dy = ev.getY(index) - mDownY;
                    if (dx > mTouchSlop && dx > Math.abs(dy)) {
                        if (!startDrag(ev)) {
                            mTracking = false;
                            return false;
                        }
                        mDragStartX = x;
                    } else if (Math.abs(dy) > mTouchSlop || dx < -mTouchSlop) {
                        mTracking = false;
                        return false;
                    } else {
                        return false;
                    }
                }
                setOffset(x - mDragStartX);
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP:
                return mDragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (!mDragging) {
                    reset();
                    return false;
                }
                boolean finish = false;
                if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    mVelocityTracker.addMovement(ev);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocityX = mVelocityTracker.getXVelocity(mPointerId);
                    finish = mOffset > mWidth * FINISH_FRACTION || (velocityX > mFlingVelocity && mOffset > 0);
                }
                mTracking = false;
                mDragging = false;
                recycleVelocityTracker();
                settle(finish);
                return true;
            }
            default:
                return mDragging;
        }
    }

    private boolean startDrag(MotionEvent ev) {
        View decorView = mWindow.getDecorView();
        if (!(decorView instanceof ViewGroup) || decorView.getWidth() == 0) {
            return false;
        }
        ViewGroup decor = (ViewGroup) decorView;
        mWidth = decor.getWidth();
        mMovedViews.clear();
        for (int i = 0; i < decor.getChildCount(); i++) {
            mMovedViews.add(decor.getChildAt(i));
        }
        if (mMovedViews.isEmpty()) {
            return false;
        }
        // The views got the down event: end their touch before the content starts to move.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        mWindow.superDispatchTouchEvent(cancel);
        cancel.recycle();

        Context context = decor.getContext();
        mShadowView = new View(context);
        mShadowView.setBackgroundColor(Color.BLACK);
        mShadowView.setAlpha(MAX_SHADOW_ALPHA);
        decor.addView(mShadowView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Activity previous = ActivityTracker.previousOf(getActivity());
        if (previous != null && previous.getWindow() != null) {
            mPreviousPageView = new PreviousPageView(context);
            decor.addView(mPreviousPageView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mPreviousPageView.cacheView(previous.getWindow().getDecorView());
        }
        mDragging = true;
        setOffset(0);
        return true;
    }

    private void setOffset(float offset) {
        mOffset = Math.max(0, Math.min(offset, mWidth));
        float progress = mWidth > 0 ? mOffset / mWidth : 0;
        for (View view : mMovedViews) {
            view.setTranslationX(mOffset);
        }
        if (mShadowView != null) {
            mShadowView.setAlpha(MAX_SHADOW_ALPHA * (1 - progress));
        }
        if (mPreviousPageView != null) {
            mPreviousPageView.setTranslationX(-mWidth * PREVIOUS_PAGE_OFFSET * (1 - progress));
        }
    }

    /**
     * Slides the content out (finish) or back into place, then goes back or cleans up.
     */
    private void settle(final boolean finish) {
        float target = finish ? mWidth : 0;
        long duration = mWidth > 0 ? (long) (MAX_SETTLE_MS * Math.abs(target - mOffset) / mWidth) : 0;
        mSettling = true;
        ValueAnimator animator = ValueAnimator.ofFloat(mOffset, target);
        animator.setDuration(Math.max(duration, 1));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mSettling = false;
                if (finish) {
                    goBack();
                } else {
                    removeSwipeViews();
                }
            }
        });
        animator.start();
    }

    private void goBack() {
        Activity activity = getActivity();
        if (activity == null) {
            removeSwipeViews();
            return;
        }
        Log.d("LinkBell", "swipe back: " + activity.getClass().getSimpleName());
        activity.onBackPressed();
        if (activity.isFinishing()) {
            // The page is already off screen; no closing animation.
            activity.overridePendingTransition(0, 0);
        } else {
            // The screen kept itself open (e.g. it asks first): bring the content back.
            settle(false);
        }
    }

    private void removeSwipeViews() {
        for (View view : mMovedViews) {
            view.setTranslationX(0);
        }
        mMovedViews.clear();
        View decorView = mWindow.getDecorView();
        if (decorView instanceof ViewGroup) {
            ViewGroup decor = (ViewGroup) decorView;
            if (mPreviousPageView != null) {
                decor.removeView(mPreviousPageView);
            }
            if (mShadowView != null) {
                decor.removeView(mShadowView);
            }
        }
        mPreviousPageView = null;
        mShadowView = null;
        mOffset = 0;
    }

    private void reset() {
        mTracking = false;
        mDragging = false;
        recycleVelocityTracker();
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private Activity getActivity() {
        Context context = mWindow.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Activities in creation order, weakly held, to find the page under the current one.
     */
    private static final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

        private static ActivityTracker sInstance;

        private final List<WeakReference<Activity>> mActivities = new ArrayList<>();

        static synchronized void attach(Activity activity) {
            if (sInstance == null) {
                sInstance = new ActivityTracker();
                activity.getApplication().registerActivityLifecycleCallbacks(sInstance);
            }
            if (sInstance.indexOf(activity) < 0) {
                sInstance.mActivities.add(new WeakReference<>(activity));
            }
        }

        /**
         * The nearest live activity opened before this one, or null.
         */
        static synchronized Activity previousOf(Activity activity) {
            if (sInstance == null || activity == null) {
                return null;
            }
            int index = sInstance.indexOf(activity);
            for (int i = index - 1; i >= 0; i--) {
                Activity candidate = sInstance.mActivities.get(i).get();
                if (candidate != null && !candidate.isFinishing() && !candidate.isDestroyed()) {
                    return candidate;
                }
            }
            return null;
        }

        private int indexOf(Activity activity) {
            for (int i = 0; i < mActivities.size(); i++) {
                if (mActivities.get(i).get() == activity) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            synchronized (ActivityTracker.class) {
                if (indexOf(activity) < 0) {
                    mActivities.add(new WeakReference<>(activity));
                }
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (ActivityTracker.class) {
                for (int i = mActivities.size() - 1; i >= 0; i--) {
                    Activity a = mActivities.get(i).get();
                    if (a == null || a == activity) {
                        mActivities.remove(i);
                    }
                }
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}
