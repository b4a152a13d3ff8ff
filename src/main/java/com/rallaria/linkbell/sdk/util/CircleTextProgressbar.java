package com.rallaria.linkbell.sdk.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.rallaria.linkbell.sdk.R;

/**
 * A countdown ring with a text in its middle (for example "42%" or "170s"). The progress runs
 * from 0 to 100 and is set by the caller on every tick of its own timer; the view keeps no clock.
 * With {@link ProgressType#COUNT} the coloured arc covers the progress, so it fills as the value
 * grows and empties as it falls; with {@link ProgressType#COUNT_BACK} it covers the rest (100
 * minus the progress). The arc starts at the top and runs clockwise.
 */
public class CircleTextProgressbar extends View {

    private static final int MAX_PROGRESS = 100;
    private static final int DEFAULT_SIZE_DP = 120;

    private static final int TRACK_COLOR = 0xFFE3E6EA;
    private static final int TEXT_COLOR = 0xFF333333;

    /**
     * How the progress maps onto the ring.
     */
    public enum ProgressType {
        /** The arc covers the progress. */
        COUNT,
        /** The arc covers what is left: 100 minus the progress. */
        COUNT_BACK
    }

    private ProgressType mProgressType = ProgressType.COUNT;
    private int mProgress = 0;
    private String mText = "";

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();

    public CircleTextProgressbar(Context context) {
        super(context);
        init(context);
    }

    public CircleTextProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CircleTextProgressbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setColor(TRACK_COLOR);

        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mArcPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));

        mTextPaint.setColor(TEXT_COLOR);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgressType(ProgressType progressType) {
        if (progressType != null && progressType != mProgressType) {
            mProgressType = progressType;
            invalidate();
        }
    }

    /**
     * Sets the progress, clamped to 0..100.
     */
    public void setProgress(int progress) {
        int value = Math.max(0, Math.min(progress, MAX_PROGRESS));
        if (value != mProgress) {
            mProgress = value;
            invalidate();
        }
    }

    public void setText(String text) {
        String newText = text == null ? "" : text;
        if (!newText.equals(mText)) {
            mText = newText;
            invalidate();
        }
    }

    /**
     * Puts the ring back at the start of a new count: progress 0, which shows an empty ring for
     * COUNT and a full one for COUNT_BACK. The text is kept until the caller sets a new one.
     */
    public void reStart() {
        mProgress = 0;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        float diameter = Math.min(w, h);
        if (diameter <= 0) {
            return;
        }
        float stroke = Math.max(2f, diameter * 0.05f);
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        float radius = (diameter - stroke) / 2f;

        mTrackPaint.setStrokeWidth(stroke);
        mArcPaint.setStrokeWidth(stroke);
        mArcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawCircle(cx, cy, radius, mTrackPaint);

        int covered = mProgressType == ProgressType.COUNT ? mProgress : MAX_PROGRESS - mProgress;
        if (covered > 0) {
            canvas.drawArc(mArcRect, -90f, 360f * covered / MAX_PROGRESS, false, mArcPaint);
        }

        if (mText.length() > 0) {
            mTextPaint.setTextSize(radius * 0.45f);
            float baseline = cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
            canvas.drawText(mText, cx, baseline, mTextPaint);
        }
    }
}
