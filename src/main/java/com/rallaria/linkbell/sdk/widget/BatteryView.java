/*
 * Draws a battery outline whose fill, charge icon and optional percentage text reflect the last
 * values passed to setBatteryPercent. That call clears pending messages and posts one, and
 * MyHandler forwards each message to handleMsg, which invalidates and re-posts itself every 500 ms
 * until onDetachedFromWindow removes it. onDraw lays out the body to the right of space reserved
 * for the measured label. Type 1 draws the text and a proportional bar; other types draw either
 * the charge icon or up to four slanted segments.
 */
package com.rallaria.linkbell.sdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.rallaria.linkbell.sdk.R;

import java.lang.ref.WeakReference;

public class BatteryView extends View {
    private static final int CHARGING_INVALIDATE = 0;

    /**
     * These layout constants are used directly as canvas pixel offsets, not scaled by screen
     * density.
     */
    private final int padding = 2;
    private final int batteryHeadWidth = 4;
    private final int batteryInsideMargin = 3;
    private final int batteryPercentBarMargin = 5;

    private int currentPower = 0;
    private int currentPowerWidth = 0;
    private boolean isBlinkingOn = true;

    private int batteryColor = Color.WHITE;
    private int textColor = 0xFF009688;
    private int batteryChargeColor = 0xFF00FA9A;
    private boolean mIsCharging = false;

    private Path path1 = new Path();
    private Path path2 = new Path();
    private Path path3 = new Path();
    private Path path4 = new Path();
    private Bitmap chargeIconBmp;
    private Rect chargeIconSrcRect = new Rect();
    private Rect chargeIconDstRect = new Rect();
    private Rect rectBatOutline = new Rect();
    private Rect rectBatHead = new Rect();
    private Paint paintBatOutline = new Paint();
    /**
     * The Paint copy constructor copies the outline paint's settings only at construction; every
     * setting that matters is assigned again in onDraw.
     */
    private Paint paintBatInner = new Paint(paintBatOutline);

    /**
     * Every redraw tick flows through this handler, so removing its CHARGING_INVALIDATE messages
     * is what stops the loop.
     */
    private MyHandler mHandler = new MyHandler(this);
    /**
     * Field initializers run in declaration order, so this starts at 0; setBatteryPercent and
     * onDraw overwrite it.
     */
    private int showPower = currentPower;
    private int mbatteryType;

    public BatteryView(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    /**
     * Every message sent by this class uses CHARGING_INVALIDATE, so each one schedules another
     * invalidate 500 ms later whether or not the battery is charging.
     */
    public void handleMsg(Message message) {
        invalidate();
        if (message.what == CHARGING_INVALIDATE) {
            mHandler.sendEmptyMessageDelayed(CHARGING_INVALIDATE, 500);
            isBlinkingOn = !isBlinkingOn;
        }
    }

    public void setBatteryPercent(boolean charging, int battery, int batteryType) {
        // Without this removal, each call would start another self-repeating message chain, and
        // redraws would multiply.
        mHandler.removeMessages(CHARGING_INVALIDATE);
        currentPower = battery;
        showPower = battery;
        mIsCharging = charging;
        mbatteryType = batteryType;
        // The immediate message causes the first redraw; handleMsg then keeps the cycle going.
        mHandler.sendEmptyMessage(CHARGING_INVALIDATE);
    }

    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeMessages(CHARGING_INVALIDATE);
        super.onDetachedFromWindow();
    }

    private void initView(Context context, AttributeSet attrs, int defStyle) {

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BatteryViewAttrs, defStyle, 0);
            batteryColor = a.getColor(R.styleable.BatteryViewAttrs_LinkBell_BatteryColor, batteryColor);
            textColor = a.getColor(R.styleable.BatteryViewAttrs_LinkBell_Battery_TextColor, textColor);


            a.recycle();
        }
        // The charging bitmap is decoded once here and reused by both charging layouts in onDraw.
        chargeIconBmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_charging_two);
    }

    /**
     * 设置电池颜色
     *
     * @param color
     */
    public void setBatteryColor(int color) {
        // The argument is a color resource id resolved through getResources(), not a color value;
        // nothing is invalidated here, so the change appears on the next redraw tick.
        batteryColor = getResources().getColor(color);
    }

    /**
     * 设置字体颜色
     *
     * @param color
     */
    public void setTextColor(int color) {
        textColor = getResources().getColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int width = getWidth();
        int height = getHeight();

        // Narrower views are skipped, because the reserved label and head space would leave no
        // room for a body.
        if (width < 22) {
            return;
        }

        int power = currentPower;

        // Only 100 and 200 display as full; other values wrap modulo 100, so 150 shows as 50 and
        // 250 as 50.
        if (power == 100 || power == 200) {
            showPower = 100;
        } else {
            power %= 100;
            showPower = power;
        }

        int color = batteryColor;
        // When not charging and at 10 or below, the fixed color 0xffdb6958 replaces the body color
        // for both paints.
        if (!mIsCharging && showPower <= 10) {
            color = 0xffdb6958;
        }
        paintBatInner.setColor(color);
        paintBatInner.setAntiAlias(true); // 抗锯齿
        paintBatInner.setStyle(Paint.Style.STROKE);
        // The later setStyle call wins, so the inner paint fills.
        paintBatInner.setStyle(Paint.Style.FILL);
        if (mbatteryType == 1) {
            paintBatInner.setTextSize(22.0f);
        } else {
            paintBatInner.setTextSize(15.0f);
        }
        // The label width is measured from the raw currentPower before the clamp below, and the
        // space is reserved even for types that draw no text.
        currentPowerWidth = (int) paintBatInner.measureText(currentPower + "%");

        // For a view 100 wide with a 30-pixel label, the body is 100-2-4-2-30 = 62 wide and 31
        // high (capped at the view height), the head is 10 high, and in a 40-high view the outline
        // top is (40-31)/2 = 4.
        int batWidth = getWidth() - padding - batteryHeadWidth - padding - currentPowerWidth;
        int batHeight = batWidth / 2;
        if (batHeight > getHeight()) {
            batHeight = getHeight();
        }
        int headHeight = batHeight / 3;
        int batOutlineTop = (getHeight() - batHeight) / 2;

        int percentInnTop = batOutlineTop + padding;
        int percentInnBottom = percentInnTop + batHeight;

        paintBatOutline.setColor(color);
        paintBatOutline.setAntiAlias(true); // 抗锯齿
        paintBatOutline.setStyle(Paint.Style.STROKE);// 空心
        // The outline starts just after the label, rises batteryInsideMargin above the centered
        // top and ends at percentInnBottom, which is padding below the body height.
        rectBatOutline.set(padding + currentPowerWidth, batOutlineTop - batteryInsideMargin, padding + batWidth + currentPowerWidth, percentInnBottom);

        canvas.drawRect(rectBatOutline, paintBatOutline);

        // This clamp changes the stored value, so the label drawn below and every later draw use
        // at most 100.
        if (currentPower > 100) {
            currentPower = 100;
        }
        if (mbatteryType == 1) {
            float scaleFactor = currentPower / 100f;

            // The text baseline sits three quarters of the way down the body. The text is drawn at
            // x = 0, inside the space reserved for the label.
            int percentInnPadding = (getHeight() - batHeight) / 2 + (batHeight * 3 / 4);
            paintBatInner.setColor(textColor);
            canvas.drawText(currentPower + "%", 0.0f, percentInnPadding, paintBatInner);
            paintBatInner.setColor(color);

            if (mIsCharging) {
                paintBatInner.setColor(batteryChargeColor);
                if (currentPower != 0) {
                    // The bar grows from 5 pixels past the label across batWidth - 6 scaled by the
                    // level: a 62-wide body with a 30-wide label at 50% ends at 5 + 56*0.5 + 30 =
                    // 63.
                    RectF rectFI = new RectF(
                            batteryPercentBarMargin + currentPowerWidth,
                            batOutlineTop,
                            (int) (batteryPercentBarMargin + (batWidth - 6) * scaleFactor + currentPowerWidth),
                            percentInnTop + batHeight - padding);
                    canvas.drawRoundRect(rectFI, 2, 2, paintBatInner);
                }
                chargeIconSrcRect.set(0, 0, chargeIconBmp.getWidth(), chargeIconBmp.getHeight());
                // The icon spans the middle two thirds of the body: for batWidth 62 that is from
                // 31-20 = 11 to 31+20 = 51, both offset by the label width and padding.
                chargeIconDstRect.set(currentPowerWidth + (batWidth / 2 - batWidth / 3) + padding,
                        batOutlineTop - batteryInsideMargin + 1,
                        currentPowerWidth + (batWidth / 2 + batWidth / 3) + padding,
                        percentInnBottom - 1);
                canvas.drawBitmap(chargeIconBmp, chargeIconSrcRect, chargeIconDstRect, paintBatInner);
            } else {
                if (currentPower != 0) {
                    RectF rectFI = new RectF(
                            batteryPercentBarMargin + currentPowerWidth,
                            batOutlineTop,
                            (int) (batteryPercentBarMargin + (batWidth - 6) * scaleFactor + currentPowerWidth),
                            batOutlineTop + batHeight);
                    canvas.drawRoundRect(rectFI, 2, 2, paintBatInner);
                }
            }
        } else {
            if (mIsCharging) {
                chargeIconSrcRect.set(0, 0, chargeIconBmp.getWidth(), chargeIconBmp.getHeight());
                // In this layout the icon fills the body from the bar margin to just inside the
                // right edge, with no fill drawn.
                chargeIconDstRect.set(currentPowerWidth + (batteryPercentBarMargin),
                        batOutlineTop - batteryInsideMargin + 1,
                        currentPowerWidth + (batWidth + padding - batteryInsideMargin),
                        percentInnBottom - 1);
                canvas.drawBitmap(chargeIconBmp, chargeIconSrcRect, chargeIconDstRect, paintBatInner);
            } else {
                if (currentPower != 0) {
                    // Four segments share the body width after margins and an 11-pixel allowance:
                    // for batWidth 62, (62-3-2-5-11)/5 = 8 pixels per unit.
                    int numWidth = (batWidth - batteryInsideMargin - padding - batteryPercentBarMargin - 11) / 5;
                    int numMargin = 5;
                    int numHeight = batHeight - 4;
                    int xpos = 0;
                    int ypos = percentInnTop;

                    // Levels 1 to 9 pass the zero check but draw no segment. The first segment is
                    // two units wide at the top and has a slanted right edge.
                    if (showPower >= 10) {
                        path1.reset();
                        int startx = currentPowerWidth + batteryPercentBarMargin;
                        xpos = startx + numWidth * 2;
                        ypos = percentInnTop;
                        path1.moveTo(startx, ypos);
                        path1.lineTo(xpos, ypos);
                        path1.lineTo(xpos - numWidth, ypos + numHeight);
                        path1.lineTo(startx, ypos + numHeight);
                        path1.close();// 封闭
                        canvas.drawPath(path1, paintBatInner);
                    }

                    // The thresholds nest, so xpos was already set by the previous segment; each
                    // later segment starts numMargin past it and its bottom edge shifts one unit
                    // left, forming a parallelogram.
                    if (showPower >= 40) {
                        path2.reset();
                        int startx = xpos + numMargin;
                        xpos = startx + numWidth;
                        ypos = percentInnTop;
                        path2.moveTo(startx, ypos);
                        path2.lineTo(xpos, ypos);
                        path2.lineTo(xpos - numWidth, ypos + numHeight);
                        path2.lineTo(startx - numWidth, ypos + numHeight);
                        path2.close();// 封闭
                        canvas.drawPath(path2, paintBatInner);
                    }

                    if (showPower >= 80) {
                        path3.reset();
                        int startx = xpos + numMargin;
                        xpos = startx + numWidth;
                        ypos = percentInnTop;
                        path3.moveTo(startx, ypos);
                        path3.lineTo(xpos, ypos);
                        path3.lineTo(xpos - numWidth, ypos + numHeight);
                        path3.lineTo(startx - numWidth, ypos + numHeight);
                        path3.close();// 封闭
                        canvas.drawPath(path3, paintBatInner);
                    }

                    // The last segment has a vertical right edge, which closes the row of segments
                    // flush.
                    if (showPower >= 100) {
                        path4.reset();
                        int startx = xpos + numMargin;
                        xpos = startx + numWidth;
                        ypos = percentInnTop;
                        path4.moveTo(startx, ypos);
                        path4.lineTo(xpos, ypos);
                        path4.lineTo(xpos, ypos + numHeight);
                        path4.lineTo(startx - numWidth, ypos + numHeight);
                        path4.close();// 封闭
                        canvas.drawPath(path4, paintBatInner);
                    }
                }}
        }
        // Restores the body color after the charge color was set, so the head is drawn in
        // the body color.
        paintBatInner.setColor(color);
        // battery head
        rectBatHead.set(currentPowerWidth + padding + batWidth,
                batOutlineTop + headHeight,
                currentPowerWidth + padding + batWidth + batteryHeadWidth,
                batOutlineTop + headHeight + headHeight);
        // The head spans the middle third of the body height, from batOutlineTop + headHeight to
        // batOutlineTop + 2 * headHeight.
        canvas.drawRect(rectBatHead, paintBatInner);
    }

    /**
     * The static class holds only a weak reference, so queued messages do not keep the view alive;
     * once the view is collected, messages are dropped.
     */
    private static class MyHandler extends Handler {
        private WeakReference<BatteryView> reference;

        public MyHandler(BatteryView view) {
            reference = new WeakReference<BatteryView>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            BatteryView obj = reference.get();
            if (obj != null) {
                obj.handleMsg(msg);
            }
        }
    }
}
