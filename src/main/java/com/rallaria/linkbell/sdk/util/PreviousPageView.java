/*
 * Draws another view once in its own place: cacheView stores that view and requests a redraw, and
 * onDraw paints it and then drops the reference.
 */
package com.rallaria.linkbell.sdk.util;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

class PreviousPageView extends View {

	private View mView;

	public PreviousPageView(Context context) {
		super(context);
	}

	public void cacheView(View v) {
		mView = v;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mView != null) {
			mView.draw(canvas);

			// Let go of the cached view
			mView = null;
		}
	}
}
