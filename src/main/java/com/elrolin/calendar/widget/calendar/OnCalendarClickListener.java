package com.elrolin.calendar.widget.calendar;

/**
 * Receives the events of a month calendar. Months are 0-based (January is 0), as in
 * {@link java.util.Calendar#MONTH}; days are 1-based.
 */
public interface OnCalendarClickListener {

    /**
     * A day was tapped; it is now the selected day.
     */
    void onClickDate(int year, int month, int day);

    /**
     * Another month is now shown; the date is the day selected on it.
     */
    void onPageChange(int year, int month, int day);
}
