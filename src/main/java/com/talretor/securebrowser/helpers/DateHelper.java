package com.talretor.securebrowser.helpers;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The app's date helper: the library's server-date handling plus the comparisons the VPN licence,
 * traffic and subscription code make.
 */
public class DateHelper extends com.solvario.utils.DateHelper {
    private static final String DATE_MONTH_FORMAT = "yyyy-MM";
    /** Two times this close count as the same moment. */
    private static final long SAME_TIME_TOLERANCE_MILLIS = DAY_MILLIS;

    private static DateHelper instance;

    private DateHelper() {
    }

    public static synchronized DateHelper getInstnace() {
        if (instance == null) {
            instance = new DateHelper();
        }
        return instance;
    }

    /** The server date as a UTC calendar; the epoch if the date is unreadable. */
    public Calendar getServerDateCalender(String date) {
        return toCalendar(parseServerDate(date));
    }

    /** The date read with the given pattern (in UTC) as a calendar; the epoch if unreadable. */
    public Calendar getServerDateCalender(String date, String pattern) {
        return toCalendar(date == null ? null : parse(date, pattern));
    }

    private Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(date == null ? 0 : date.getTime());
        return calendar;
    }

    /** Year and month of now, e.g. "2024-05"; changes when a new month starts. */
    public String getCurrentDateMonth() {
        return getCurrentDate(DATE_MONTH_FORMAT);
    }

    public boolean isFutureDate(long millis, long than) {
        return millis > than;
    }

    /** True when millis lies more than the given days after the date (now when the date is empty). */
    public boolean isMoreThanDaysDiff(int days, long millis, String date) {
        return millis - referenceTime(date) > days * DAY_MILLIS;
    }

    public boolean isApproxSameTime(long millis, String date) {
        return Math.abs(millis - getLongFromDate(date)) <= SAME_TIME_TOLERANCE_MILLIS;
    }

    public boolean isMoreThan3DaysDiff(long millis, String date) {
        return Math.abs(millis - getLongFromDate(date)) > 3 * DAY_MILLIS;
    }

    /** Epoch ms of the server date; 0 if unreadable. */
    public long getLongFromDate(String date) {
        Date parsed = parseServerDate(date);
        return parsed == null ? 0 : parsed.getTime();
    }

    private long referenceTime(String date) {
        Date parsed = parseServerDate(date);
        return parsed == null ? System.currentTimeMillis() : parsed.getTime();
    }
}
