/*
 * Drives a 200 ms decelerating animation that, on each frame, asks a ScheduleLayout to scroll its
 * calendar by a fixed distance in a direction set by the schedule state given at construction.
 */
package com.elrolin.calendar.widget.calendar.schedule;

import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

public class ScheduleAnimation extends Animation {

    private ScheduleLayout mScheduleLayout;
    private ScheduleState mState;
    private float mDistanceY;

    public ScheduleAnimation(ScheduleLayout scheduleLayout, ScheduleState state,float distanceY) {
        mScheduleLayout = scheduleLayout;
        mState = state;
        mDistanceY = distanceY;

        setDuration(200);
        setInterpolator(new DecelerateInterpolator(1.5f));
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        if (mState == ScheduleState.OPEN) {//打开手动关闭日程布局
            mScheduleLayout.onCalendarScroll(mDistanceY);
        } else {//关闭手动打开日程布局
            mScheduleLayout.onCalendarScroll(-mDistanceY);
        }
    }
}
