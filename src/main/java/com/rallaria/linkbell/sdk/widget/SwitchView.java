package com.rallaria.linkbell.sdk.widget;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.content.ContextCompat;

import com.rallaria.linkbell.sdk.R;

/**
 * An on/off switch drawn as a rounded track with a round knob: grey track and knob on the left
 * when off, colorPrimary track and knob on the right when on.
 * <p>
 * A tap works in one of two ways. With an {@link OnStateChangedListener} set, the view does not
 * change itself; it only asks the listener through toggleToOn / toggleToOff, and the listener
 * decides and calls {@link #setOpened(boolean)}. Without one, the tap flips the state itself
 * before any OnClickListener runs, so a click listener already reads the new {@link #isOpened()}.
 */
public class SwitchView extends View {

    private static final int DEFAULT_WIDTH_DP = 52;
    private static final int DEFAULT_HEIGHT_DP = 30;
    private static final long TOGGLE_DURATION_MS = 180;

    private static final int TRACK_OFF_COLOR = 0xFFD5D5D8;
    private static final int KNOB_BORDER_COLOR = 0x33000000;

    private boolean mOpened = false;
    /**
     * Knob position: 0 is fully off (left), 1 fully on (right). It follows mOpened, animated when
     * the change happens on the UI thread while the view is on screen.
     */
    private float mProgress = 0f;
    private ValueAnimator mAnimator;
    private OnStateChangedListener mOnStateChangedListener;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mKnobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mKnobBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mTrackRect = new RectF();
    private final ArgbEvaluator mArgbEvaluator = new ArgbEvaluator();
    private int mTrackOnColor;

    public interface OnStateChangedListener {
        void toggleToOn(SwitchView view);

        void toggleToOff(SwitchView view);
    }

    public SwitchView(Context context) {
        super(context);
        init(context);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mTrackOnColor = ContextCompat.getColor(context, R.color.colorPrimary);
        mKnobPaint.setStyle(Paint.Style.FILL);
        mKnobPaint.setColor(Color.WHITE);
        mKnobBorderPaint.setStyle(Paint.Style.STROKE);
        mKnobBorderPaint.setColor(KNOB_BORDER_COLOR);
        mKnobBorderPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        mTrackPaint.setStyle(Paint.Style.FILL);
        // Taps must reach performClick even when no OnClickListener is set, so the view toggles
        // itself in screens that only read isOpened() later.
        setClickable(true);
        setFocusable(true);
    }

    public boolean isOpened() {
        return mOpened;
    }

    /**
     * Sets the state; the knob slides over when called on the UI thread while the view is
     * attached, otherwise it jumps. Setting the current state again does nothing.
     */
    public void setOpened(boolean opened) {
        if (mOpened == opened) {
            return;
        }
        mOpened = opened;
        float target = opened ? 1f : 0f;
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        boolean onUiThread = Looper.myLooper() == Looper.getMainLooper();
        if (onUiThread && isAttachedToWindow() && getWidth() > 0) {
            mAnimator = ValueAnimator.ofFloat(mProgress, target);
            mAnimator.setDuration(TOGGLE_DURATION_MS);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mProgress = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            mAnimator.start();
        } else {
            mProgress = target;
            if (onUiThread) {
                invalidate();
            } else {
                postInvalidate();
            }
        }
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mOnStateChangedListener = listener;
    }

    @Override
    public boolean performClick() {
        // The state change comes first, so an OnClickListener run by super sees the new state.
        if (mOnStateChangedListener != null) {
            if (mOpened) {
                mOnStateChangedListener.toggleToOff(this);
            } else {
                mOnStateChangedListener.toggleToOn(this);
            }
        } else {
            setOpened(!mOpened);
        }
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = resolveSize((int) (DEFAULT_WIDTH_DP * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize((int) (DEFAULT_HEIGHT_DP * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float contentW = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentH = getHeight() - getPaddingTop() - getPaddingBottom();
        if (contentW <= 0 || contentH <= 0) {
            return;
        }
        // The track keeps a 26:15 shape inside whatever box the layout gives, centred.
        float trackH = Math.min(contentH, contentW * 15f / 26f);
        float trackW = Math.min(contentW, trackH * 26f / 15f);
        float left = getPaddingLeft() + (contentW - trackW) / 2f;
        float top = getPaddingTop() + (contentH - trackH) / 2f;
        mTrackRect.set(left, top, left + trackW, top + trackH);

        float radius = trackH / 2f;
        mTrackPaint.setColor((Integer) mArgbEvaluator.evaluate(mProgress, TRACK_OFF_COLOR, mTrackOnColor));
        if (!isEnabled()) {
            mTrackPaint.setAlpha(128);
        }
        canvas.drawRoundRect(mTrackRect, radius, radius, mTrackPaint);

        float inset = Math.max(2f, trackH * 0.08f);
        float knobRadius = radius - inset;
        float knobStart = mTrackRect.left + radius;
        float knobEnd = mTrackRect.right - radius;
        float knobX = knobStart + (knobEnd - knobStart) * mProgress;
        float knobY = mTrackRect.centerY();
        canvas.drawCircle(knobX, knobY, knobRadius, mKnobPaint);
        canvas.drawCircle(knobX, knobY, knobRadius, mKnobBorderPaint);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(android.widget.Switch.class.getName());
        info.setCheckable(true);
        info.setChecked(mOpened);
    }

    @Override
    protected void onDetachedFromWindow() {
        // A running slide would otherwise keep invalidating a view that is off screen; the knob
        // is left at its final place.
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        mProgress = mOpened ? 1f : 0f;
        super.onDetachedFromWindow();
    }
}
