package com.rallaria.linkbell.sdk.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * View animation helpers for the sliding control bars of the video screens.
 */
public class Utility {

    /**
     * Slides the view by fractions of its own size, e.g. (0, 0, 1, 0) brings a bar up from one
     * height below its place and (0, 0, 0, -1) moves it one height up and out. The animation is
     * not kept after it ends: callers set a bar GONE right after sliding it out and VISIBLE before
     * sliding it in, so the view must end where its layout puts it.
     */
    public static void translateAnimation(View view, float fromX, float toX, float fromY, float toY, long durationMs) {
        if (view == null) {
            return;
        }
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(durationMs);
        animation.setFillAfter(false);
        view.startAnimation(animation);
    }
}
