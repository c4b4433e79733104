package com.garmeren.android.utils;

import android.content.Context;

import com.garmeren.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    /**
     * Months are a flat 30 days and years 365, so labels are rounded down: 45 days gives "1 mo",
     * 400 days "1 yr".
     */
    private static final long MONTH = 30 * DAY;
    private static final long YEAR = 365 * DAY;

    /**
     * The time in milliseconds written with a SimpleDateFormat pattern in the device's time zone.
     */
    public static String formatTime(long millis, String pattern) {
        // A new formatter each call, since a shared SimpleDateFormat cannot be used from several
        // threads at once.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * How long ago the time was, as one unit without the word "ago" (callers add it):
     * "12 sec", "5 min", "3 hr", "2 d", "4 mo", "1 yr". A time in the future counts as 0 seconds.
     */
    public static String getDateTimeAgo(Context context, long millis) {
        // 90 seconds gives diff 90000, so the minutes label with 1.
        long diff = Math.max(0, System.currentTimeMillis() - millis);
        if (diff < MINUTE)
            return context.getString(R.string.time_span_seconds, (int) (diff / SECOND));
        if (diff < HOUR)
            return context.getString(R.string.time_span_minutes, (int) (diff / MINUTE));
        if (diff < DAY)
            return context.getString(R.string.time_span_hours, (int) (diff / HOUR));
        if (diff < MONTH)
            return context.getString(R.string.time_span_days, (int) (diff / DAY));
        if (diff < YEAR)
            return context.getString(R.string.time_span_months, (int) (diff / MONTH));
        return context.getString(R.string.time_span_years, (int) (diff / YEAR));
    }

    /**
     * A message time with a 12-hour clock: "Just now", "5 min ago", "3:07 PM" today,
     * "Yesterday 3:07 PM", "06-21 3:07 PM" this year, "2016-06-21 3:07 PM" before.
     */
    public static String getDateTimeAgo12(Context context, long millis) {
        return getMessageTime(context, millis, "h:mm a");
    }

    /**
     * Same as getDateTimeAgo12 with a 24-hour clock: "15:07", "Yesterday 15:07", ...
     */
    public static String getDateTimeAgo24(Context context, long millis) {
        return getMessageTime(context, millis, "HH:mm");
    }

    private static String getMessageTime(Context context, long millis, String clock) {
        long now = System.currentTimeMillis();
        long diff = now - millis;
        // A time in the future fails both diff >= 0 checks and goes on to the calendar branches,
        // which show its clock time or date.
        if (diff >= 0 && diff < MINUTE)
            return context.getString(R.string.time_just_now);
        if (diff >= 0 && diff < HOUR)
            return context.getString(R.string.time_minutes_ago, (int) (diff / MINUTE));

        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(millis);
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(now);
        if (sameDay(time, today))
            return formatTime(millis, clock);
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTimeInMillis(now);
        // Calendar.add crosses month and year ends: on 1 January this is 31 December of the year
        // before.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(time, yesterday))
            return context.getString(R.string.time_yesterday) + " " + formatTime(millis, clock);
        if (time.get(Calendar.YEAR) == today.get(Calendar.YEAR))
            return formatTime(millis, "MM-dd " + clock);
        return formatTime(millis, "yyyy-MM-dd " + clock);
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        // The year must match too; day of year alone would match the same date in another year.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * A duration in seconds as a clock: "0:45", "12:05", and "1:02:03" from one hour on.
     */
    public static String getDurationTime(int seconds) {
        int h = seconds / 3600;
        // 3723 seconds gives h=1, m=2, s=3, written "1:02:03"; 45 seconds gives "0:45".
        int m = seconds % 3600 / 60;
        int s = seconds % 60;
        if (h > 0)
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    /**
     * True when the time falls on today's date in the device's time zone.
     */
    public static boolean isCreatToday(Long millis) {
        Calendar time = Calendar.getInstance();
        // millis must not be null: unboxing it throws NullPointerException.
        time.setTimeInMillis(millis);
        return sameDay(time, Calendar.getInstance());
    }

    /**
     * A date text read with the pattern in the device's time zone, as milliseconds since the
     * epoch; 0 when the text does not match the pattern.
     */
    public static Long getTimeZoneMillis(String date, String pattern) {
        try {
            // Locale.US reads month and day names in English; text after the part the pattern
            // matches is ignored.
            return new SimpleDateFormat(pattern, Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            return 0L;
        }
    }
}
