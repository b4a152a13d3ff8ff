package com.rallaria.linkbell.sdk.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A decorative sound wave: one sine line across the view's width that keeps sliding sideways.
 * Several of them stacked with different settings make the "sending sound" animation of the
 * add-device screen. The view redraws itself every frame while it is drawn at all, so it stops
 * by itself when hidden or detached and picks up again when shown.
 * <p>
 * Settings: the height is the wave's amplitude as a fraction (0..1) of half the view height; the
 * width is the line thickness in pixels; the amount is how many whole periods fit across the
 * view; the speed is the phase step in radians per 60 Hz frame (0.1 is about one period a
 * second).
 */
public class SoundWaveView extends View {

    private static final float FRAME_MS = 1000f / 60f;
    private static final int DEFAULT_HEIGHT_DP = 48;
    /**
     * Points per period of the drawn line.
     */
    private static final int SEGMENTS_PER_PERIOD = 24;

    private float mWaveHeight = 0.5f;
    private int mWaveWidth = 4;
    private int mWaveColor = Color.WHITE;
    private int mWaveAmount = 4;
    private float mWaveSpeed = 0.05f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    /**
     * Phase in radians at time mPhaseTime; advanced on each draw from the time elapsed.
     */
    private float mPhase = 0;
    private long mPhaseTime = -1;

    public SoundWaveView(Context context) {
        super(context);
        init();
    }

    public SoundWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SoundWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeWidth(mWaveWidth);
        mPaint.setColor(mWaveColor);
    }

    /**
     * Amplitude as a fraction of half the view height, clamped to 0..1.
     */
    public void setWaveHeight(float waveHeight) {
        mWaveHeight = Math.max(0f, Math.min(waveHeight, 1f));
        invalidate();
    }

    /**
     * Line thickness in pixels (at least 1).
     */
    public void setWaveWidth(int waveWidth) {
        mWaveWidth = Math.max(1, waveWidth);
        mPaint.setStrokeWidth(mWaveWidth);
        invalidate();
    }

    public void setWaveColor(int color) {
        mWaveColor = color;
        mPaint.setColor(color);
        invalidate();
    }

    /**
     * Number of whole sine periods across the view (at least 1).
     */
    public void setWaveAmount(int waveAmount) {
        mWaveAmount = Math.max(1, waveAmount);
        invalidate();
    }

    /**
     * Phase step in radians per 60 Hz frame; 0 holds the wave still.
     */
    public void setWaveSpeed(float waveSpeed) {
        mWaveSpeed = waveSpeed;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Time spent off screen does not count; the wave resumes where it stopped.
        mPhaseTime = -1;
        invalidate();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        mPhaseTime = -1;
        if (visibility == VISIBLE) {
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (DEFAULT_HEIGHT_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        if (mPhaseTime >= 0) {
            mPhase += mWaveSpeed * (now - mPhaseTime) / FRAME_MS;
            mPhase %= (float) (2 * Math.PI);
        }
        mPhaseTime = now;

        int left = getPaddingLeft();
        int width = getWidth() - left - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width > 0 && height > 0) {
            float centerY = getPaddingTop() + height / 2f;
            float amplitude = mWaveHeight * Math.max(0f, height / 2f - mWaveWidth / 2f);
            int points = mWaveAmount * SEGMENTS_PER_PERIOD;
            mPath.reset();
            for (int i = 0; i <= points; i++) {
                float x = left + width * (float) i / points;
                double angle = 2 * Math.PI * mWaveAmount * i / points - mPhase;
                float y = centerY + amplitude * (float) Math.sin(angle);
                if (i == 0) {
                    mPath.moveTo(x, y);
                } else {
                    mPath.lineTo(x, y);
                }
            }
            canvas.drawPath(mPath, mPaint);
        }

        if (mWaveSpeed != 0) {
            postInvalidateOnAnimation();
        }
    }
}
