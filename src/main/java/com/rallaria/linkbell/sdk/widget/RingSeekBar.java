/*
 * A seek bar that draws gray outline rings just outside both ends of its track, plus an optional
 * filled ring at its centre, and hides each ring by a progress value or by where the user touches.
 * The constructors read the middle-ring flag from XML and then build the three paints. onMeasure
 * records the width that onTouchEvent uses to sort a touch into start, end or centre, and it hides
 * a ring by setting its paint alpha to 0.
 */
package com.rallaria.linkbell.sdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.rallaria.linkbell.sdk.R;

public class RingSeekBar extends AppCompatSeekBar {

    private Paint mStartPaint;
    private Paint mEndPaint;
    private Paint mMiddlePaint;
    /**
     * Radius and stroke width are used as raw pixels, with no density scaling.
     */
    private int mRingRadius = 8;
    private int mStrokeWidth = 3;
    /**
     * This is separate from the SeekBar's own progress and changes only through setmProgress, so
     * onDraw ignores dragging unless the caller forwards the value.
     */
    private int mProgress = 0;
    private boolean isShowMiddleRing = false;
    private int mWidth;

    public RingSeekBar(Context context) {
        super(context);
        initPaint();
    }

    public RingSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray tya = context.obtainStyledAttributes(attrs, R.styleable.RingSeekBar);
        isShowMiddleRing = tya.getBoolean(R.styleable.RingSeekBar_isShowMiddleRing, false);
        tya.recycle();
        initPaint();
    }

    public RingSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // This and the two-argument constructor read isShowMiddleRing from XML; the array must be recycled after
        // reading.
        TypedArray tya = context.obtainStyledAttributes(attrs, R.styleable.RingSeekBar, defStyleAttr, 0);
        isShowMiddleRing = tya.getBoolean(R.styleable.RingSeekBar_isShowMiddleRing, false);
        tya.recycle();
        initPaint();
    }

    private void initPaint() {
        mStartPaint = new Paint();
        mStartPaint.setAntiAlias(true);
        mStartPaint.setColor(Color.GRAY);
        mStartPaint.setStyle(Paint.Style.STROKE);
        mStartPaint.setStrokeWidth(mStrokeWidth);
        mEndPaint = new Paint();
        mEndPaint.setAntiAlias(true);
        mEndPaint.setColor(Color.GRAY);
        mEndPaint.setStyle(Paint.Style.STROKE);
        mEndPaint.setStrokeWidth(mStrokeWidth);
        mMiddlePaint = new Paint();
        mMiddlePaint.setAntiAlias(true);
        mMiddlePaint.setColor(Color.parseColor("#C7C7CC"));
        //填充后描边
        mMiddlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mMiddlePaint.setStrokeWidth(mStrokeWidth);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // This holds the spec size, whereas onDraw uses getWidth(), and the two can differ.
        mWidth = View.MeasureSpec.getSize(widthMeasureSpec);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Each ring's centre sits one radius plus one stroke outside the padding: paddingLeft 24,
        // radius 8 and stroke 3 give x = 13.
        int start = getPaddingLeft()-mRingRadius-mStrokeWidth;
        int end = getWidth() - getPaddingRight()+mStrokeWidth+mRingRadius;
        int max = getWidth()-getPaddingLeft()-getPaddingRight();
        float middle = max/2;
        // A ring is hidden near the end it marks: the start ring shows only above 5, the end ring
        // only below 95, and the middle ring everywhere except exactly 50.
        if (mProgress>5){
            canvas.drawCircle(start, getMeasuredHeight()/2, mRingRadius, mStartPaint);
        }
        if (mProgress<95){
            canvas.drawCircle(end, getMeasuredHeight()/2, mRingRadius, mEndPaint);
        }
        if (isShowMiddleRing){
            // The middle ring has a fixed 15 px radius and is centred on the whole view, not the
            // padded track.
            if (mProgress!=50)
                canvas.drawCircle(getMeasuredWidth()/2, getMeasuredHeight()/2, 15.0F, mMiddlePaint);
        }
    }

    public void setmProgress(int mProgress) {
        this.mProgress = mProgress;
    }

    public void setIsShowMiddleRing(boolean isShowMiddleRing){
        this.isShowMiddleRing = isShowMiddleRing;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x=Math.abs(mWidth/2-(int)event.getX());   // distance of the touch from the horizontal centre
        // With a thumb 40 wide and mWidth 600, a touch below 40 hides the start ring, one from 560
        // up hides the end ring, and one from 280 to 320 hides the middle ring.
        if ((int)event.getX()<getThumb().getIntrinsicWidth()){
            // Alpha is set on every touch event, including the final lift, so the ring stays
            // hidden after the finger leaves.
            mStartPaint.setAlpha(0);
            mEndPaint.setAlpha(255);
            if (isShowMiddleRing)
                mMiddlePaint.setAlpha(255);
        }else if (mWidth-(int)event.getX()<=getThumb().getIntrinsicWidth()){
            mEndPaint.setAlpha(0);
            mStartPaint.setAlpha(255);
            if (isShowMiddleRing)
                mMiddlePaint.setAlpha(255);
        } else if (x<=getThumb().getIntrinsicWidth()/2&&isShowMiddleRing){
            mMiddlePaint.setAlpha(0);
            mEndPaint.setAlpha(255);
            mStartPaint.setAlpha(255);
        } else {
            if (isShowMiddleRing)
                mMiddlePaint.setAlpha(255);
            mEndPaint.setAlpha(255);
            mStartPaint.setAlpha(255);
        }
        return super.onTouchEvent(event);
    }
}
