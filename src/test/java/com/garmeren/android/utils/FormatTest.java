/*
 * Checks the DateUtil and Util formatters with the default time zone moved so the local hour is
 * about noon. That lets the "today" and "yesterday" cases sit a few hours from now without
 * crossing midnight. Expected strings are built with SimpleDateFormat in the same zone, so the
 * checks hold on any date. tearDown restores the saved zone, because TimeZone.setDefault changes
 * it for the whole JVM.
 */
package com.garmeren.android.utils;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The times, durations, distances and counts the screens show, as the screens call for them. */
@RunWith(RobolectricTestRunner.class)
public class FormatTest {
    /**
     * Spans in milliseconds: 60000, 3600000 and 86400000.
     */
    private static final long MIN = 60000L, HOUR = 60 * MIN, DAY = 24 * HOUR;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The default zone from before setUp, restored in tearDown.
     */
    private TimeZone zone;
    private long now;

    /** A time zone where it is about noon now, so "earlier today" and "yesterday" are both at hand. */
    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // An offset of 12 minus the UTC hour puts the local hour at 12. For example, at 20:xx UTC
        // the zone becomes GMT-8; the offset always falls between -11 and +12.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
        now = System.currentTimeMillis();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Formats in the default zone and locale, the same ones the code under test sees.
     */
    private static String format(long millis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    @Test
    public void aMessageTimeIsRecentTodayYesterdayThisYearOrDated() {
        assertEquals("Just now", DateUtil.getDateTimeAgo24(context, now - 30000));
        assertEquals("5 min ago", DateUtil.getDateTimeAgo24(context, now - 5 * MIN - 1000));
        // Two hours back is still today because it is about noon, so only the time is shown.
        assertEquals(format(now - 2 * HOUR, "HH:mm"), DateUtil.getDateTimeAgo24(context, now - 2 * HOUR));
        assertEquals("Yesterday " + format(now - DAY, "HH:mm"), DateUtil.getDateTimeAgo24(context, now - DAY));
        long twoDays = now - 2 * DAY;
        boolean sameYear = format(twoDays, "yyyy").equals(format(now, "yyyy"));
        // Two days back drops the year unless that day falls in the previous year.
        assertEquals(format(twoDays, sameYear ? "MM-dd HH:mm" : "yyyy-MM-dd HH:mm"),
                DateUtil.getDateTimeAgo24(context, twoDays));
        // the 12-hour clock, a year back, and a time ahead of the clock
        assertEquals(format(now - 400 * DAY, "yyyy-MM-dd h:mm a"), DateUtil.getDateTimeAgo12(context, now - 400 * DAY));
        assertEquals(format(now + 2 * HOUR, "h:mm a"), DateUtil.getDateTimeAgo12(context, now + 2 * HOUR));
    }

    @Test
    public void anAgeIsGivenInItsLargestWholeUnit() {
        // A time in the future gives "0 sec", not a negative age.
        assertEquals("0 sec", DateUtil.getDateTimeAgo(context, now + MIN));
        assertEquals("12 sec", DateUtil.getDateTimeAgo(context, now - 12500));
        assertEquals("59 min", DateUtil.getDateTimeAgo(context, now - HOUR + 1000));
        assertEquals("3 hr", DateUtil.getDateTimeAgo(context, now - 3 * HOUR - MIN));
        assertEquals("2 d", DateUtil.getDateTimeAgo(context, now - 2 * DAY - HOUR));
        // 125 days is four whole months, so the result is 4 mo.
        assertEquals("4 mo", DateUtil.getDateTimeAgo(context, now - 125 * DAY));
        assertEquals("1 yr", DateUtil.getDateTimeAgo(context, now - 400 * DAY));
    }

    @Test
    public void durationsAndTodayFollowTheClock() {
        assertEquals("0:45", DateUtil.getDurationTime(45));
        // 3723 s is 1 h, 2 min and 3 s; the hour part appears only when it is non-zero, as the 45
        // s case shows.
        assertEquals("1:02:03", DateUtil.getDurationTime(3723));
        assertTrue(DateUtil.isCreatToday(now - 2 * HOUR));
        assertFalse(DateUtil.isCreatToday(now - DAY));
    }

    @Test
    public void distancesAndCountsAreShortened() {
        assertEquals("350 m", Util.convertDistance(context, 350.4));
        // 2460 m is rounded to one decimal of a kilometre, so 2.46 becomes 2.5.
        assertEquals("2.5 km", Util.convertDistance(context, 2460.0));
        assertEquals("999", Util.floatString(999));
        // 1234 is shortened to one decimal of thousands, while 999 stays whole.
        assertEquals("1.2K", Util.floatString(1234));
        assertEquals("2.5M", Util.floatString(2500000));
        // as the list rows show the way from here to a post: one degree of latitude
        assertEquals("111.3 km", Util.convertDistance(context, Util.distance(10, 20, 11, 20)));
    }
}
