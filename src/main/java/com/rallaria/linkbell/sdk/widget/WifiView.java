package com.rallaria.linkbell.sdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A Wi-Fi strength icon: a fan of four bars opening upwards from a point at the bottom centre, a
 * small wedge and three arcs around it. The signal size says how many of them, counted from the
 * inside, are lit (dark); the others stay light grey. Used by the Wi-Fi list, which maps the RSSI
 * to 0..4.
 */
public class WifiView extends View {

    private static final int BAR_COUNT = 4;
    private static final int DEFAULT_SIZE_DP = 24;
    /**
     * The fan spans 90 degrees around straight up.
     */
    private static final float START_ANGLE = 225f;
    private static final float SWEEP_ANGLE = 90f;

    private static final int LIT_COLOR = 0xFF333333;
    private static final int UNLIT_COLOR = 0xFFD0D0D0;

    private int mLitBars = 0;

    private final Paint mWedgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public WifiView(Context context) {
        super(context);
        init();
    }

    public WifiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WifiView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mWedgePaint.setStyle(Paint.Style.FILL);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Number of lit bars, 0..4; a fraction is rounded down and values outside are clamped.
     */
    public void setShouldExistSignalSize(float size) {
        int bars = (int) Math.max(0f, Math.min(size, (float) BAR_COUNT));
        if (bars != mLitBars) {
            mLitBars = bars;
            invalidate();
        }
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
        // A 90 degree fan of radius r is r*sqrt(2) wide and r high (plus the wedge tip).
        float radius = Math.min(w / (float) Math.sqrt(2), h * 0.9f);
        if (radius <= 0) {
            return;
        }
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + (h + radius) / 2f;
        float band = radius / BAR_COUNT;
        float stroke = band * 0.55f;

        // Bar 1: a filled wedge at the point.
        float wedge = band * 0.9f;
        mRect.set(cx - wedge, cy - wedge, cx + wedge, cy + wedge);
        mWedgePaint.setColor(mLitBars >= 1 ? LIT_COLOR : UNLIT_COLOR);
        canvas.drawArc(mRect, START_ANGLE, SWEEP_ANGLE, true, mWedgePaint);

        // Bars 2..4: arcs centred in their band, the outer edge of the last one at the radius.
        mArcPaint.setStrokeWidth(stroke);
        for (int bar = 2; bar <= BAR_COUNT; bar++) {
            float r = band * bar - stroke / 2f;
            mRect.set(cx - r, cy - r, cx + r, cy + r);
            mArcPaint.setColor(mLitBars >= bar ? LIT_COLOR : UNLIT_COLOR);
            canvas.drawArc(mRect, START_ANGLE, SWEEP_ANGLE, false, mArcPaint);
        }
    }
}
