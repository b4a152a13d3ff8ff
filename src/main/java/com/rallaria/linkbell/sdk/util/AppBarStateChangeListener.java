package com.rallaria.linkbell.sdk.util;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Turns the AppBarLayout's raw vertical offset into a collapse state and a collapse fraction.
 * An offset of 0 is EXPANDED, an offset of -totalScrollRange (or beyond) is COLLAPSED, and
 * anything between is IDLE. The fraction runs from 0 (expanded) to 1 (collapsed), for example
 * -50 of a 200 px range gives 0.25.
 * <p>
 * {@link #onStateChanged} is called only when the state differs from the last one reported; the
 * first offset always reports. {@link #onOffsetChanged(State, float)} is called on every offset
 * change.
 */
public abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {

    public enum State {
        EXPANDED,
        COLLAPSED,
        IDLE
    }

    /**
     * Null until the first offset arrives, so the first state is always reported.
     */
    private State mCurrentState = null;

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        int range = appBarLayout.getTotalScrollRange();
        int scrolled = Math.abs(verticalOffset);
        State state;
        if (scrolled == 0) {
            state = State.EXPANDED;
        } else if (range > 0 && scrolled >= range) {
            state = State.COLLAPSED;
        } else {
            state = State.IDLE;
        }
        float fraction = range > 0 ? Math.min(1f, scrolled / (float) range) : 0f;

        if (state != mCurrentState) {
            mCurrentState = state;
            onStateChanged(appBarLayout, state);
        }
        onOffsetChanged(state, fraction);
    }

    /**
     * Called when the bar becomes expanded, collapsed or in between.
     */
    public abstract void onStateChanged(AppBarLayout appBarLayout, State state);

    /**
     * Called on every offset change with the current state and the collapse fraction, 0 when
     * fully expanded and 1 when fully collapsed.
     */
    public abstract void onOffsetChanged(State state, float fraction);
}
