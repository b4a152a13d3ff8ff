package com.rallaria.linkbell.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.GridView;

/**
 * A GridView that does not scroll. Unless the layout gives it an exact height, it measures itself
 * tall enough for all rows, so it can sit inside a scrolling page (the device type picker). With
 * an exact height (match_parent over the zone editor's video) it keeps that height.
 * <p>
 * {@link #setTouch(boolean)} chooses what a drag does. Off (the default), the grid is for tapping
 * only: move events are swallowed, so the grid never scrolls its own rows and item clicks still
 * work, while a scrolling parent can still take the drag. On, the grid is a drawing surface: the
 * whole gesture, moves included, goes to its OnTouchListener, and parents are asked not to take
 * it over, so dragging a finger across the cells marks them.
 */
public class StationGridView extends GridView {

    private boolean mTouch = false;

    public StationGridView(Context context) {
        super(context);
    }

    public StationGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StationGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTouch(boolean touch) {
        mTouch = touch;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // AT_MOST with the largest size a spec can carry makes GridView add up every row.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mTouch) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
