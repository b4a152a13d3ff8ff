package com.elrolin.calendar.widget.calendar.schedule;

/**
 * Whether the calendar of a {@link ScheduleLayout} is open (fully shown) or closed.
 */
public enum ScheduleState {
    OPEN,
    CLOSE
}
