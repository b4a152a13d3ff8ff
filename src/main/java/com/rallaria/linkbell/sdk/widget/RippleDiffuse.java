package com.rallaria.linkbell.sdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.rallaria.linkbell.sdk.R;

/**
 * Rings that keep spreading out from the centre and fade as they grow, like ripples on water. It
 * sits behind the "tap to send the sound wave" button to invite a tap. Three rings run a third of
 * a cycle apart; each grows from 30% to 100% of the view's half size in 3 s.
 * <p>
 * The ripples run from the start. {@link #cancelWaveAnimation()} clears them while the sound is
 * being sent and {@link #showWaveAnimation()} starts them again from the beginning. The view
 * redraws itself every frame only while it is running and drawn, so a hidden view costs nothing.
 */
public class RippleDiffuse extends View {

    private static final int RING_COUNT = 3;
    private static final long CYCLE_MS = 3000;
    private static final float START_RADIUS_FRACTION = 0.3f;
    private static final int START_ALPHA = 110;

    private boolean mRunning = true;
    /**
     * Time of the current cycle's start, or -1 to start on the next draw.
     */
    private long mStartTime = -1;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mColor;

    public RippleDiffuse(Context context) {
        super(context);
        init(context);
    }

    public RippleDiffuse(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RippleDiffuse(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mColor = ContextCompat.getColor(context, R.color.colorPrimary);
        mPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Starts the ripples again from the first ring.
     */
    public void showWaveAnimation() {
        mRunning = true;
        mStartTime = -1;
        invalidate();
    }

    /**
     * Stops the ripples and clears them from the view.
     */
    public void cancelWaveAnimation() {
        mRunning = false;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mRunning) {
            invalidate();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (mRunning && visibility == VISIBLE) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mRunning) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (mStartTime < 0) {
            mStartTime = now;
        }
        long elapsed = now - mStartTime;

        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        float maxRadius = Math.min(w, h) / 2f;
        if (maxRadius > 0) {
            float cx = getPaddingLeft() + w / 2f;
            float cy = getPaddingTop() + h / 2f;
            float startRadius = maxRadius * START_RADIUS_FRACTION;
            for (int i = 0; i < RING_COUNT; i++) {
                // Ring i starts i thirds of a cycle late; before that it is not drawn.
                long ringTime = elapsed - i * CYCLE_MS / RING_COUNT;
                if (ringTime < 0) {
                    continue;
                }
                float fraction = (ringTime % CYCLE_MS) / (float) CYCLE_MS;
                float radius = startRadius + (maxRadius - startRadius) * fraction;
                int alpha = (int) (START_ALPHA * (1f - fraction));
                mPaint.setColor(mColor);
                mPaint.setAlpha(alpha * ((mColor >>> 24) & 0xFF) / 255);
                canvas.drawCircle(cx, cy, radius, mPaint);
            }
        }
        postInvalidateOnAnimation();
    }
}
