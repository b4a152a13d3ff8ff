package com.elrolin.calendar.widget.calendar.month;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Draws one month as a grid of 6 weeks (Sunday first) under a row of weekday names. Today is drawn
 * in the accent colour, the selected day on a filled circle, and each flagged day gets a dot under
 * its number. A tap on a day of the month selects it and reports it to the
 * {@link OnDayClickListener}. The month shown can be changed; months are 0-based.
 */
public class MonthView extends View {

    private static final int ROWS = 6;
    private static final int COLUMNS = 7;
    private static final float HEADER_HEIGHT_DP = 32;
    private static final float ROW_HEIGHT_DP = 44;

    private static final int COLOR_ACCENT = 0xFF3F88F3;
    private static final int COLOR_TEXT = 0xFF333333;
    private static final int COLOR_HEADER = 0xFF999999;
    private static final int COLOR_FLAG = 0xFFFF8C00;

    /**
     * Told when a day of this month is tapped (after it has been selected).
     */
    interface OnDayClickListener {
        void onDayClick(int year, int month, int day);
    }

    private int mYear;
    private int mMonth;
    private int mDaysInMonth;
    /** Column of day 1, 0 for Sunday. */
    private int mFirstColumn;

    /** The selected day, always one of the month shown. */
    private int mSelectDay;
    /** Bit (day - 1) set marks that day. */
    private int mFlagBitmap;

    private final String[] mWeekNames = new String[COLUMNS];
    private final Paint mDayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHeaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSelectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFlagPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mHeaderHeight;
    private final float mSelectRadius;
    private final float mFlagRadius;
    private final int mTouchSlop;

    private float mDownX;
    private float mDownY;
    private OnDayClickListener mOnDayClickListener;

    /**
     * A view of the given month (0-based) with the given day selected.
     */
    public MonthView(Context context, int year, int month, int selectDay) {
        super(context);
        String[] shortWeekdays = new DateFormatSymbols().getShortWeekdays();
        for (int i = 0; i < COLUMNS; i++) {
            mWeekNames[i] = shortWeekdays[Calendar.SUNDAY + i];
        }

        mHeaderHeight = dp(HEADER_HEIGHT_DP);
        mSelectRadius = dp(16);
        mFlagRadius = dp(2);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        mDayPaint.setTextAlign(Paint.Align.CENTER);
        mDayPaint.setTextSize(sp(15));
        mHeaderPaint.setTextAlign(Paint.Align.CENTER);
        mHeaderPaint.setTextSize(sp(12));
        mHeaderPaint.setColor(COLOR_HEADER);
        mSelectPaint.setColor(COLOR_ACCENT);
        mSelectPaint.setStyle(Paint.Style.FILL);
        mFlagPaint.setStyle(Paint.Style.FILL);

        showMonth(year, month, selectDay);
    }

    /**
     * Height that shows the header and all rows at their natural size, without padding.
     */
    private static int getPreferredHeight(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) ((HEADER_HEIGHT_DP + ROWS * ROW_HEIGHT_DP) * density + 0.5f);
    }

    void setOnDayClickListener(OnDayClickListener listener) {
        mOnDayClickListener = listener;
    }

    int getYear() {
        return mYear;
    }

    /** The month shown, 0-based. */
    int getMonth() {
        return mMonth;
    }

    /**
     * Shows another month (0-based; a month out of 0..11 rolls into the next or previous year),
     * selects the day on it (clamped to the month's length) and clears the flags.
     */
    void showMonth(int year, int month, int selectDay) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, 1);
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH);
        mDaysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        mFirstColumn = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        mFlagBitmap = 0;
        setSelectDay(selectDay);
    }

    /**
     * Selects a day of this month; out-of-range days are clamped to the month.
     */
    void setSelectDay(int day) {
        mSelectDay = Math.max(1, Math.min(day, mDaysInMonth));
        invalidate();
    }

    void setFlagBitmap(int bitmap) {
        mFlagBitmap = bitmap;
        invalidate();
    }

    public int getSelectYear() {
        return mYear;
    }

    /** The selected month, 0-based. */
    public int getSelectMonth() {
        return mMonth;
    }

    public int getSelectDay() {
        return mSelectDay;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getPreferredHeight(getContext()) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellWidth = getCellWidth();
        float rowHeight = getRowHeight();
        if (cellWidth <= 0 || rowHeight <= 0) {
            return;
        }

        Paint.FontMetrics headerMetrics = mHeaderPaint.getFontMetrics();
        float headerBaseline = getPaddingTop() + mHeaderHeight / 2 - (headerMetrics.ascent + headerMetrics.descent) / 2;
        for (int i = 0; i < COLUMNS; i++) {
            canvas.drawText(mWeekNames[i], getPaddingLeft() + cellWidth * (i + 0.5f), headerBaseline, mHeaderPaint);
        }

        Calendar today = Calendar.getInstance();
        boolean todayInMonth = today.get(Calendar.YEAR) == mYear && today.get(Calendar.MONTH) == mMonth;
        int todayDay = today.get(Calendar.DAY_OF_MONTH);
        float radius = Math.min(mSelectRadius, Math.min(cellWidth, rowHeight) / 2 - mFlagRadius);
        Paint.FontMetrics dayMetrics = mDayPaint.getFontMetrics();
        float textOffset = -(dayMetrics.ascent + dayMetrics.descent) / 2;

        for (int day = 1; day <= mDaysInMonth; day++) {
            int cell = mFirstColumn + day - 1;
            float centerX = getPaddingLeft() + cellWidth * (cell % COLUMNS + 0.5f);
            float centerY = getPaddingTop() + mHeaderHeight + rowHeight * (cell / COLUMNS + 0.5f);
            boolean selected = day == mSelectDay;

            if (selected) {
                canvas.drawCircle(centerX, centerY, radius, mSelectPaint);
                mDayPaint.setColor(Color.WHITE);
            } else if (todayInMonth && day == todayDay) {
                mDayPaint.setColor(COLOR_ACCENT);
            } else {
                mDayPaint.setColor(COLOR_TEXT);
            }
            mDayPaint.setFakeBoldText(todayInMonth && day == todayDay);
            canvas.drawText(String.valueOf(day), centerX, centerY + textOffset, mDayPaint);

            if (isFlagged(day)) {
                mFlagPaint.setColor(selected ? Color.WHITE : COLOR_FLAG);
                canvas.drawCircle(centerX, centerY + radius * 0.7f, mFlagRadius, mFlagPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getX() - mDownX) <= mTouchSlop && Math.abs(event.getY() - mDownY) <= mTouchSlop) {
                    performClick();
                    int day = getDayAt(event.getX(), event.getY());
                    if (day > 0) {
                        setSelectDay(day);
                        if (mOnDayClickListener != null) {
                            mOnDayClickListener.onDayClick(mYear, mMonth, day);
                        }
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private boolean isFlagged(int day) {
        return day <= 32 && (mFlagBitmap & (1 << (day - 1))) != 0;
    }

    /**
     * The day of this month under the point, or 0 for the header and the empty cells.
     */
    private int getDayAt(float x, float y) {
        float cellWidth = getCellWidth();
        float rowHeight = getRowHeight();
        float gridX = x - getPaddingLeft();
        float gridY = y - getPaddingTop() - mHeaderHeight;
        if (cellWidth <= 0 || rowHeight <= 0 || gridX < 0 || gridY < 0) {
            return 0;
        }
        int column = (int) (gridX / cellWidth);
        int row = (int) (gridY / rowHeight);
        if (column >= COLUMNS || row >= ROWS) {
            return 0;
        }
        int day = row * COLUMNS + column - mFirstColumn + 1;
        return day >= 1 && day <= mDaysInMonth ? day : 0;
    }

    private float getCellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) COLUMNS;
    }

    private float getRowHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom() - mHeaderHeight) / ROWS;
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }
}
