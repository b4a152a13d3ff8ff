package com.rallaria.linkbell.sdk.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * The play/pause button of the playback screens. While playing it shows two pause bars, and
 * while paused a play triangle; the two shapes morph into each other.
 * <p>
 * {@link #play()} and {@link #pause()} only change what the view shows and never call the
 * listener, so a screen can bring the view in line with its own state from inside a callback. A
 * tap flips the view and then tells the {@link PlayPauseListener}: play() when it now shows
 * playing, pause() when it now shows paused. setClickable(false) turns taps off.
 */
public class PlayPauseView extends View {

    private static final int DEFAULT_SIZE_DP = 40;
    private static final long MORPH_DURATION_MS = 200;

    public interface PlayPauseListener {
        void play();

        void pause();
    }

    private boolean mPlaying = false;
    /**
     * Shape position: 0 is the play triangle, 1 the pause bars.
     */
    private float mProgress = 0f;
    private ValueAnimator mAnimator;
    private PlayPauseListener mPlayPauseListener;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mLeftPath = new Path();
    private final Path mRightPath = new Path();

    public PlayPauseView(Context context) {
        super(context);
        init();
    }

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlayPauseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);
        setClickable(true);
        setFocusable(true);
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    /**
     * Shows the playing state (pause bars). The listener is not called.
     */
    public void play() {
        setPlaying(true);
    }

    /**
     * Shows the paused state (play triangle). The listener is not called.
     */
    public void pause() {
        setPlaying(false);
    }

    public void setPlayPauseListener(PlayPauseListener listener) {
        mPlayPauseListener = listener;
    }

    @Override
    public boolean performClick() {
        // The view flips first, so the listener sees the new isPlaying() and can flip it back
        // if the screen refuses the change.
        boolean nowPlaying = !mPlaying;
        setPlaying(nowPlaying);
        if (mPlayPauseListener != null) {
            if (nowPlaying) {
                mPlayPauseListener.play();
            } else {
                mPlayPauseListener.pause();
            }
        }
        return super.performClick();
    }

    private void setPlaying(boolean playing) {
        if (mPlaying == playing) {
            return;
        }
        mPlaying = playing;
        float target = playing ? 1f : 0f;
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        boolean onUiThread = Looper.myLooper() == Looper.getMainLooper();
        if (onUiThread && isAttachedToWindow() && isShown()) {
            mAnimator = ValueAnimator.ofFloat(mProgress, target);
            mAnimator.setDuration(MORPH_DURATION_MS);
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
        float size = Math.min(contentW, contentH) * 0.6f;
        if (size <= 0) {
            return;
        }
        float cx = getPaddingLeft() + contentW / 2f;
        float cy = getPaddingTop() + contentH / 2f;
        float top = cy - size / 2f;
        float bottom = cy + size / 2f;

        // Play triangle, split at its middle into a left quad and a right quad (the right one
        // has its two tip corners on the same point). It is shifted right so it looks centred.
        float triLeft = cx - size * 0.4f;
        float triRight = cx + size * 0.5f;
        float triMid = (triLeft + triRight) / 2f;
        float midTop = top + (cy - top) / 2f;
        float midBottom = bottom - (bottom - cy) / 2f;

        // Pause bars: two bars a third of the size wide with a gap between them.
        float barWidth = size / 3f;
        float gap = size / 4f;
        float leftBarLeft = cx - gap / 2f - barWidth;
        float leftBarRight = cx - gap / 2f;
        float rightBarLeft = cx + gap / 2f;
        float rightBarRight = cx + gap / 2f + barWidth;

        float p = mProgress;
        buildQuad(mLeftPath,
                lerp(triLeft, leftBarLeft, p), top,
                lerp(triMid, leftBarRight, p), lerp(midTop, top, p),
                lerp(triMid, leftBarRight, p), lerp(midBottom, bottom, p),
                lerp(triLeft, leftBarLeft, p), bottom);
        buildQuad(mRightPath,
                lerp(triMid, rightBarLeft, p), lerp(midTop, top, p),
                lerp(triRight, rightBarRight, p), lerp(cy, top, p),
                lerp(triRight, rightBarRight, p), lerp(cy, bottom, p),
                lerp(triMid, rightBarLeft, p), lerp(midBottom, bottom, p));

        mPaint.setAlpha(isClickable() && isEnabled() ? 255 : 150);
        canvas.drawPath(mLeftPath, mPaint);
        canvas.drawPath(mRightPath, mPaint);
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        // The icon dims while taps are off.
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        mProgress = mPlaying ? 1f : 0f;
        super.onDetachedFromWindow();
    }

    private static float lerp(float from, float to, float fraction) {
        return from + (to - from) * fraction;
    }

    private static void buildQuad(Path path, float x1, float y1, float x2, float y2,
                                  float x3, float y3, float x4, float y4) {
        path.reset();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.lineTo(x4, y4);
        path.close();
    }
}
