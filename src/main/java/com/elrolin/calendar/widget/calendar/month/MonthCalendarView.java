package com.elrolin.calendar.widget.calendar.month;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.elrolin.calendar.widget.calendar.OnCalendarClickListener;

import java.util.Calendar;

/**
 * A month calendar: one {@link MonthView}, opening on the current month with today selected. A
 * horizontal swipe (left for the next month, right for the month before) or
 * {@link #SelectedLastMonth()}/{@link #SelectedNextMonth()} change the month at once, keep the
 * selected day number (clamped to the month's length), clear the day flags and report
 * {@link OnCalendarClickListener#onPageChange}. A tap on a day selects it and reports
 * {@link OnCalendarClickListener#onClickDate}. Months given to the listener are 0-based.
 */
public class MonthCalendarView extends FrameLayout implements MonthView.OnDayClickListener {

    private final MonthView mMonthView;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;

    private OnCalendarClickListener mOnCalendarClickListener;
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mDownY;
    private boolean mIsDragging;

    public MonthCalendarView(Context context) {
        this(context, null);
    }

    public MonthCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;

        Calendar today = Calendar.getInstance();
        mMonthView = new MonthView(context, today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                today.get(Calendar.DAY_OF_MONTH));
        mMonthView.setOnDayClickListener(this);
        addView(mMonthView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnCalendarClickListener(OnCalendarClickListener listener) {
        mOnCalendarClickListener = listener;
    }

    /**
     * The view of the month shown now.
     */
    public MonthView getCurrentMonthView() {
        return mMonthView;
    }

    /**
     * Flags the days of the month shown: bit (day - 1) set marks that day. 0 clears the flags.
     */
    public void setMonthFlagBitmap(int bitmap) {
        mMonthView.setFlagBitmap(bitmap);
    }

    /**
     * Shows the month before.
     */
    public void SelectedLastMonth() {
        changeMonth(-1);
    }

    /**
     * Shows the month after.
     */
    public void SelectedNextMonth() {
        changeMonth(1);
    }

    /**
     * Shows a month and selects a day on it, without reporting a click. The month here is
     * 1-based (1 to 12), as the only caller passes it (VthreeRemoteSdCardActivity's playingMonth).
     * Showing another month reports onPageChange and clears the flags, as paging does. A date that
     * is not one (such as -1, -1, -1 when nothing has been played yet) is ignored.
     */
    public void SelectedMonth(int year, int month, int day) {
        if (year < 1 || month < 1 || month > 12 || day < 1) {
            Log.d("LinkBell", "MonthCalendarView ignores date " + year + "-" + month + "-" + day);
            return;
        }
        if (year == mMonthView.getYear() && month - 1 == mMonthView.getMonth()) {
            mMonthView.setSelectDay(day);
        } else {
            showMonth(year, month - 1, day);
        }
    }

    @Override
    public void onDayClick(int year, int month, int day) {
        if (mOnCalendarClickListener != null) {
            mOnCalendarClickListener.onClickDate(year, month, day);
        }
    }

    /**
     * Takes over the touch stream once it turns into a horizontal drag, so that the day under the
     * finger is not tapped.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mIsDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownX);
                float dy = Math.abs(ev.getY() - mDownY);
                if (dx > mTouchSlop && dx > dy) {
                    mIsDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
            default:
                break;
        }
        return mIsDragging;
    }

    /**
     * While dragging, the month follows the finger; on release, a drag over a third of the width
     * or a fling pages to the neighbouring month, and the month slides back in place.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        trackVelocity(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mIsDragging && Math.abs(event.getX() - mDownX) > mTouchSlop) {
                    mIsDragging = true;
                }
                if (mIsDragging) {
                    mMonthView.setTranslationX(event.getX() - mDownX);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mIsDragging) {
                    float dx = event.getX() - mDownX;
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocityX = mVelocityTracker.getXVelocity();
                    boolean fling = Math.abs(velocityX) > mMinFlingVelocity && Math.signum(velocityX) == Math.signum(dx);
                    if (Math.abs(dx) > getWidth() / 3f || fling) {
                        changeMonth(dx < 0 ? 1 : -1);
                    }
                }
                endDrag();
                return true;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                return true;
            default:
                return true;
        }
    }

    private void trackVelocity(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mVelocityTracker.clear();
        }
        mVelocityTracker.addMovement(event);
    }

    private void endDrag() {
        mIsDragging = false;
        mMonthView.setTranslationX(0);
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private void changeMonth(int delta) {
        showMonth(mMonthView.getYear(), mMonthView.getMonth() + delta, mMonthView.getSelectDay());
    }

    /**
     * Shows a month (0-based, rolling over the year), selects the day on it and reports the page.
     */
    private void showMonth(int year, int month, int day) {
        // The flags belong to the month they were sent for; the caller sends the new month's.
        mMonthView.showMonth(year, month, day);
        Log.d("LinkBell", "MonthCalendarView shows " + mMonthView.getYear() + "-" + (mMonthView.getMonth() + 1));
        if (mOnCalendarClickListener != null) {
            mOnCalendarClickListener.onPageChange(mMonthView.getSelectYear(), mMonthView.getSelectMonth(),
                    mMonthView.getSelectDay());
        }
    }
}
