/*
 * Static helpers that format and parse Calendar values with SimpleDateFormat, derive a date-only
 * copy, and convert density-independent pixels to screen pixels.
 */
package com.melleria;

import android.content.res.Resources;
import android.util.TypedValue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Convert {
    public static String toString(Calendar dateTime, String format) {
        // A new formatter is made on each call, using the default locale; a null Calendar yields
        // null rather than an exception.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        String dateTimeText = null;
        if (dateTime != null)
            dateTimeText = dateFormat.format(dateTime.getTime());
        return dateTimeText;
    }

    /**
     * Shared pattern, so the one-argument toString and toCalendar overloads can read back what the
     * other writes.
     */
    final private static String defaultDateFormat = "yyyy-MM-dd HH:mm:ss";

    public static String toString(Calendar dateTime) {
        return Convert.toString(dateTime, defaultDateFormat);
    }

    public static Calendar toCalendar(String text) {
        return Convert.toCalendar(text, defaultDateFormat);
    }

    public static Calendar toDateOnly(Calendar date) {
        // Works on a clone, so the caller's Calendar is left unchanged; a null argument throws
        // NullPointerException.
        Calendar dateOnly = (Calendar) date.clone();
        CalendarUtils.clearTime(dateOnly);

        return dateOnly;
    }

    public static Calendar toCalendar(String text, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        Calendar dateTime = null;
        // Null or empty text gives null; if parsing fails, the exception is swallowed and the
        // returned Calendar keeps the current time.
        if (text != null && text.length() > 0) {
            dateTime = Calendar.getInstance();
            try {
                dateTime.setTime(dateFormat.parse(text));
            } catch (ParseException ignored) {
            }
        }
        return dateTime;
    }

    // Converts device independent pixel value to actual pixel values for drawing
    public static float toPixels(Resources res, int pixelValue) {
        // DIP values are scaled by display density, e.g. 16 at density 2.0 gives 32.0.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixelValue, res.getDisplayMetrics());
    }
}
