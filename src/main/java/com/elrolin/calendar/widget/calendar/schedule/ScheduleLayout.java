package com.elrolin.calendar.widget.calendar.schedule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A frame whose first child is the calendar. {@link #onCalendarScroll(float)} slides that child up
 * (positive distance, closing) or down (negative distance, opening), between fully shown and fully
 * hidden above the top edge.
 */
public class ScheduleLayout extends FrameLayout {

    public ScheduleLayout(Context context) {
        super(context);
    }

    public ScheduleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScheduleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Moves the calendar child up by distanceY pixels (down when negative), kept within
     * [-calendar height, 0].
     */
    public void onCalendarScroll(float distanceY) {
        if (getChildCount() == 0) {
            return;
        }
        View calendar = getChildAt(0);
        float offset = calendar.getTranslationY() - distanceY;
        offset = Math.max(-calendar.getHeight(), Math.min(0f, offset));
        calendar.setTranslationY(offset);
    }
}
