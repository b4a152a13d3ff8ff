package com.rallaria.linkbell.sdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.rallaria.linkbell.sdk.R;

import java.lang.ref.WeakReference;

/**
 * A round gauge for SD card space: a circle filled from the bottom up to the water level, with two
 * moving sine waves on the surface, and a value line plus a label in the middle. The text is
 * drawn in the water colour over the empty part and in white where the water covers it.
 */
public class WaterWaveView extends View {

    private static final int MSG_WAVE_FRAME = 0;
    private static final long FRAME_INTERVAL_MS = 30;
    private static final int DEFAULT_SIZE_DP = 160;
    /**
     * Phase step per frame in radians; the back wave moves a little slower than the front one.
     */
    private static final float FRONT_PHASE_STEP = 0.12f;
    private static final float BACK_PHASE_STEP = 0.08f;

    private static final int EMPTY_COLOR = 0xFFF2F6FA;
    private static final int LABEL_COLOR = 0xFF8A8A8F;

    private String mValueText = "";
    private String mLabel = "";
    private float mWaterLevel = 0f;
    private float mFrontPhase = 0f;
    private float mBackPhase = (float) Math.PI;
    private boolean mWaving = false;

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mEmptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFrontWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBackWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mCirclePath = new Path();
    private final Path mFrontWavePath = new Path();
    private final Path mBackWavePath = new Path();
    private int mWaterColor;

    private final WaveHandler mHandler = new WaveHandler(this);

    public WaterWaveView(Context context) {
        super(context);
        init(context);
    }

    public WaterWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WaterWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mWaterColor = ContextCompat.getColor(context, R.color.colorPrimary);
        float density = getResources().getDisplayMetrics().density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(2 * density);
        mRingPaint.setColor(mWaterColor);
        mEmptyPaint.setStyle(Paint.Style.FILL);
        mEmptyPaint.setColor(EMPTY_COLOR);
        mFrontWavePaint.setStyle(Paint.Style.FILL);
        mFrontWavePaint.setColor(mWaterColor);
        mBackWavePaint.setStyle(Paint.Style.FILL);
        mBackWavePaint.setColor(mWaterColor);
        mBackWavePaint.setAlpha(90);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setTypeface(Typeface.DEFAULT_BOLD);
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Sets the two text lines shown in the middle, e.g. "11.7G/29.1G" and "Used".
     */
    public void setFlowNum(String valueText, String label) {
        mValueText = valueText == null ? "" : valueText;
        mLabel = label == null ? "" : label;
        invalidate();
    }

    /**
     * Sets how high the water stands, as a fraction of the diameter. Values outside 0..1 are
     * clamped, and NaN (for example 0 / 0 from an empty card report) counts as 0.
     */
    public void setmWaterLevel(float fraction) {
        if (Float.isNaN(fraction) || fraction < 0f) {
            fraction = 0f;
        } else if (fraction > 1f) {
            fraction = 1f;
        }
        mWaterLevel = fraction;
        invalidate();
    }

    /**
     * Starts moving the waves. Calling it while they already move changes nothing.
     */
    public void startWave() {
        if (mWaving) {
            return;
        }
        mWaving = true;
        mHandler.removeMessages(MSG_WAVE_FRAME);
        mHandler.sendEmptyMessage(MSG_WAVE_FRAME);
    }

    /**
     * Stops the waves where they are; the level and text stay drawn.
     */
    public void stopWave() {
        mWaving = false;
        mHandler.removeMessages(MSG_WAVE_FRAME);
    }

    /**
     * One animation frame: advances both phases, redraws when the view can be seen, and posts the
     * next frame while the waves are running.
     */
    private void handleMsg(Message msg) {
        if (msg.what != MSG_WAVE_FRAME || !mWaving) {
            return;
        }
        mFrontPhase = (float) ((mFrontPhase + FRONT_PHASE_STEP) % (2 * Math.PI));
        mBackPhase = (float) ((mBackPhase + BACK_PHASE_STEP) % (2 * Math.PI));
        if (isShown()) {
            invalidate();
        }
        mHandler.sendEmptyMessageDelayed(MSG_WAVE_FRAME, FRAME_INTERVAL_MS);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A gauge that was running when it left the window picks up again when it comes back.
        if (mWaving && !mHandler.hasMessages(MSG_WAVE_FRAME)) {
            mHandler.sendEmptyMessage(MSG_WAVE_FRAME);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only the frame loop stops; mWaving is kept so onAttachedToWindow can restart it.
        mHandler.removeMessages(MSG_WAVE_FRAME);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        int width = resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float contentW = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentH = getHeight() - getPaddingTop() - getPaddingBottom();
        float ringWidth = mRingPaint.getStrokeWidth();
        float outerRadius = Math.min(contentW, contentH) / 2f;
        if (outerRadius <= ringWidth * 2) {
            return;
        }
        float cx = getPaddingLeft() + contentW / 2f;
        float cy = getPaddingTop() + contentH / 2f;
        // The water sits inside the ring with a small gap.
        float radius = outerRadius - ringWidth * 2;

        canvas.drawCircle(cx, cy, outerRadius - ringWidth / 2f, mRingPaint);
        canvas.drawCircle(cx, cy, radius, mEmptyPaint);

        float top = cy - radius;
        float diameter = radius * 2;
        float surfaceY = top + diameter * (1f - mWaterLevel);
        // The waves flatten out towards an empty or a full circle, so 0 shows no water at all and
        // 1 a completely filled circle.
        float amplitude = radius * 0.08f * (float) Math.sin(Math.PI * mWaterLevel);
        buildWave(mBackWavePath, cx - radius, cx + radius, surfaceY, amplitude, mBackPhase, cy + radius);
        buildWave(mFrontWavePath, cx - radius, cx + radius, surfaceY, amplitude, mFrontPhase + (float) Math.PI / 2, cy + radius);

        mCirclePath.reset();
        mCirclePath.addCircle(cx, cy, radius, Path.Direction.CW);

        canvas.save();
        canvas.clipPath(mCirclePath);
        if (mWaterLevel > 0f) {
            canvas.drawPath(mBackWavePath, mBackWavePaint);
            canvas.drawPath(mFrontWavePath, mFrontWavePaint);
        }
        canvas.restore();

        // Text sizes follow the radius; the value line shrinks further if it would not fit across
        // the circle.
        mValuePaint.setTextSize(radius * 0.26f);
        float maxTextWidth = radius * 1.6f;
        float valueWidth = mValuePaint.measureText(mValueText);
        if (valueWidth > maxTextWidth) {
            mValuePaint.setTextSize(mValuePaint.getTextSize() * maxTextWidth / valueWidth);
        }
        mLabelPaint.setTextSize(radius * 0.15f);
        Paint.FontMetrics valueMetrics = mValuePaint.getFontMetrics();
        Paint.FontMetrics labelMetrics = mLabelPaint.getFontMetrics();
        float valueHeight = valueMetrics.descent - valueMetrics.ascent;
        float labelHeight = labelMetrics.descent - labelMetrics.ascent;
        float gap = radius * 0.06f;
        float blockTop = cy - (valueHeight + gap + labelHeight) / 2f;
        float valueBaseline = blockTop - valueMetrics.ascent;
        float labelBaseline = blockTop + valueHeight + gap - labelMetrics.ascent;

        mValuePaint.setColor(mWaterColor);
        mLabelPaint.setColor(LABEL_COLOR);
        canvas.drawText(mValueText, cx, valueBaseline, mValuePaint);
        canvas.drawText(mLabel, cx, labelBaseline, mLabelPaint);

        // The part of the text under the front wave is drawn again in white, so it stays readable
        // on the water.
        if (mWaterLevel > 0f) {
            canvas.save();
            canvas.clipPath(mCirclePath);
            canvas.clipPath(mFrontWavePath);
            mValuePaint.setColor(0xFFFFFFFF);
            mLabelPaint.setColor(0xFFFFFFFF);
            canvas.drawText(mValueText, cx, valueBaseline, mValuePaint);
            canvas.drawText(mLabel, cx, labelBaseline, mLabelPaint);
            canvas.restore();
        }
    }

    /**
     * Builds a closed shape whose top edge is one full sine period across [left, right] around
     * surfaceY, and which runs down to bottom.
     */
    private static void buildWave(Path path, float left, float right, float surfaceY, float amplitude,
                                  float phase, float bottom) {
        path.reset();
        float width = right - left;
        int steps = 48;
        path.moveTo(left, bottom);
        for (int i = 0; i <= steps; i++) {
            float x = left + width * i / steps;
            float y = surfaceY + amplitude * (float) Math.sin(2 * Math.PI * i / steps + phase);
            path.lineTo(x, y);
        }
        path.lineTo(right, bottom);
        path.close();
    }

    /**
     * The weak reference keeps queued frame messages from holding the view in memory.
     */
    private static class WaveHandler extends Handler {
        private final WeakReference<WaterWaveView> reference;

        WaveHandler(WaterWaveView view) {
            super(Looper.getMainLooper());
            reference = new WeakReference<WaterWaveView>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            WaterWaveView view = reference.get();
            if (view != null) {
                view.handleMsg(msg);
            }
        }
    }
}
