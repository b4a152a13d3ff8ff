package com.rallaria.linkbell.sdk.util;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.rallaria.linkbell.sdk.R;

/**
 * A round progress dial: a grey track with a colorPrimary arc that grows clockwise from the top,
 * and a label (for example "25 s") in the middle. Once the progress is full and the tick is
 * enabled, a check mark replaces the label.
 * <p>
 * The maximum is 40 unless the layout gives {@code android:max}; 40 is the add-device and
 * add-station countdown in seconds, where the label shows max minus progress. A larger target
 * (the talk button asks for 100) is clamped to the maximum, so it still fills the ring.
 * <p>
 * {@link #setProgress(int)} jumps to a value. The showAnimation forms move the value over a given
 * time and report every step to the {@link OnChangeListener}; the last report carries exactly the
 * target, so a listener can compare the value with the maximum to detect the full ring.
 */
public class CircleProgressView extends View {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final int DEFAULT_MAX = 40;
    private static final int DEFAULT_SIZE_DP = 120;

    private static final int TRACK_COLOR = 0xFFE3E6EA;
    private static final int LABEL_COLOR = 0xFF333333;

    /**
     * Told about each value of a running showAnimation, last of all the target itself.
     */
    public interface OnChangeListener {
        void onProgressChanged(float progress, float max);
    }

    private int mMax = DEFAULT_MAX;
    /**
     * Shown value; a float so that an animation moves the arc smoothly between whole steps.
     */
    private float mProgress = 0;
    private String mLabelText = "";
    private boolean mShowTick = false;
    private OnChangeListener mOnChangeListener;
    private ValueAnimator mAnimator;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();
    private final Path mTickPath = new Path();

    public CircleProgressView(Context context) {
        super(context);
        init(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            int max = attrs.getAttributeIntValue(ANDROID_NS, "max", DEFAULT_MAX);
            mMax = max > 0 ? max : DEFAULT_MAX;
        }
        int accent = ContextCompat.getColor(context, R.color.colorPrimary);

        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setColor(TRACK_COLOR);
        mTrackPaint.setStrokeCap(Paint.Cap.ROUND);

        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setColor(accent);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);

        mLabelPaint.setColor(LABEL_COLOR);
        mLabelPaint.setTextAlign(Paint.Align.CENTER);

        mTickPaint.setStyle(Paint.Style.STROKE);
        mTickPaint.setColor(accent);
        mTickPaint.setStrokeCap(Paint.Cap.ROUND);
        mTickPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public int getMax() {
        return mMax;
    }

    /**
     * Shows the value at once, clamped to 0..max. A running animation keeps control of the value,
     * so a late timer update cannot stop it short of its target.
     */
    public void setProgress(int progress) {
        if (mAnimator != null && mAnimator.isRunning()) {
            return;
        }
        mProgress = clamp(progress);
        invalidate();
    }

    public void setLabelText(String text) {
        String newText = text == null ? "" : text;
        if (!newText.equals(mLabelText)) {
            mLabelText = newText;
            invalidate();
        }
    }

    /**
     * With the tick on, a full ring shows a check mark instead of the label.
     */
    public void setShowTick(boolean showTick) {
        if (mShowTick != showTick) {
            mShowTick = showTick;
            invalidate();
        }
    }

    public void setOnChangeListener(OnChangeListener listener) {
        mOnChangeListener = listener;
    }

    /**
     * Fills the ring from empty to progress over durationMs; used as a countdown ring each time
     * the talk button is pressed.
     */
    public void showAnimation(int progress, int durationMs) {
        showAnimation(0, progress, durationMs);
    }

    /**
     * Moves the value from one point to another over durationMs, both clamped to 0..max. Any
     * earlier animation is dropped without a last report.
     */
    public void showAnimation(int from, int to, int durationMs) {
        cancelAnimation();
        final float start = clamp(from);
        final float end = clamp(to);
        mProgress = start;
        ValueAnimator animator = ValueAnimator.ofFloat(start, end);
        animator.setDuration(Math.max(0, durationMs));
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The final frame reports the exact target, never a rounding neighbour.
                float value = animation.getAnimatedFraction() >= 1f
                        ? end : (Float) animation.getAnimatedValue();
                mProgress = value;
                invalidate();
                if (mOnChangeListener != null) {
                    mOnChangeListener.onProgressChanged(value, mMax);
                }
            }
        });
        mAnimator = animator;
        animator.start();
    }

    private void cancelAnimation() {
        if (mAnimator != null) {
            ValueAnimator animator = mAnimator;
            mAnimator = null;
            animator.removeAllUpdateListeners();
            animator.cancel();
        }
    }

    private float clamp(int value) {
        return Math.max(0, Math.min(value, mMax));
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelAnimation();
        super.onDetachedFromWindow();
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
        float stroke = Math.max(2f, diameter * 0.06f);
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        float radius = (diameter - stroke) / 2f;

        mTrackPaint.setStrokeWidth(stroke);
        mProgressPaint.setStrokeWidth(stroke);
        mArcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawCircle(cx, cy, radius, mTrackPaint);
        float sweep = 360f * mProgress / mMax;
        if (sweep > 0) {
            canvas.drawArc(mArcRect, -90f, sweep, false, mProgressPaint);
        }

        if (mShowTick && mProgress >= mMax) {
            // A check mark inside the ring: short stroke down-right, long stroke up-right.
            float r = radius * 0.45f;
            mTickPaint.setStrokeWidth(stroke);
            mTickPath.reset();
            mTickPath.moveTo(cx - r, cy);
            mTickPath.lineTo(cx - r * 0.25f, cy + r * 0.7f);
            mTickPath.lineTo(cx + r, cy - r * 0.6f);
            canvas.drawPath(mTickPath, mTickPaint);
        } else if (mLabelText.length() > 0) {
            mLabelPaint.setTextSize(radius * 0.4f);
            float baseline = cy - (mLabelPaint.descent() + mLabelPaint.ascent()) / 2f;
            canvas.drawText(mLabelText, cx, baseline, mLabelPaint);
        }
    }
}
