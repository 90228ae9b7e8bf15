package com.melleria;

import java.util.Calendar;

public class CalendarUtils {
    /**
     * Clears the time of day of the given calendar in place, leaving midnight of its date.
     */
    public static void clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
