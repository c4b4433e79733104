/*
 * Labels a millisecond timestamp by comparing calendar dates in the device's default time zone
 * rather than 24-hour spans, so 23:59 today and 00:01 tomorrow get different labels.
 */
package com.garmeren.android.fragments.helper;

import android.content.Context;

import com.garmeren.android.R;
import com.garmeren.android.utils.DateUtil;

import java.util.Calendar;

/**
 * Writes a scheduled time (milliseconds as text) for a tile: "Today 20:00", "Tomorrow 20:00", or
 * "06-21 20:00" on other days.
 */
public class DateHelper {

    public String dateFormat(String millis, Context context) {
        // Long.parseLong throws NumberFormatException for null or non-numeric text.
        long time = Long.parseLong(millis);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        Calendar today = Calendar.getInstance();
        Calendar tomorrow = Calendar.getInstance();
        // Calendar.add carries into the year, so on December 31 tomorrow becomes January 1 of the
        // next year and sameDay still matches it.
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        if (sameDay(day, today)) {
            return context.getString(R.string.date_today, DateUtil.formatTime(time, "HH:mm"));
        } else if (sameDay(day, tomorrow)) {
            return context.getString(R.string.date_tomorrow, DateUtil.formatTime(time, "HH:mm"));
        }
        // Yesterday, earlier days and days in other years all land here, and the year is not
        // shown.
        return DateUtil.formatTime(time, "MM-dd HH:mm");
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
