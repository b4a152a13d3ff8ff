// Stand-in for the unserved SwipeMenuListView library (com.baoyz.swipemenulistview): only the
// members this app calls.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a {@link SwipeMenu}: a background, a centred icon and a width in pixels.
 */
public class SwipeMenuItem {
    private final Context mContext;
    private Drawable mBackground;
    private int mIconRes;
    private int mWidth;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public void setBackground(Drawable background) {
        mBackground = background;
    }

    /** Width in pixels. */
    public void setWidth(int width) {
        mWidth = width;
    }

    public void setIcon(int resId) {
        mIconRes = resId;
    }

    Context getContext() {
        return mContext;
    }

    Drawable getBackground() {
        return mBackground;
    }

    int getIconRes() {
        return mIconRes;
    }

    int getWidth() {
        return mWidth;
    }
}
