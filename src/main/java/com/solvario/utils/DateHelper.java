package com.solvario.utils;

import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the backend writes them ("yyyy-MM-dd'T'HH:mm:ss'Z'", UTC) and the day arithmetic done
 * on them.
 */
public class DateHelper {
    private static final String TAG = "DateHelper";
    public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    protected static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    /** Other forms the backend has been seen to send; tried after the server format. */
    private static final String[] OTHER_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    private static DateHelper instance;

    protected DateHelper() {
    }

    public static synchronized DateHelper getInstnace() {
        if (instance == null) {
            instance = new DateHelper();
        }
        return instance;
    }

    /** Now, in the device's time zone, in the given pattern. */
    public String getCurrentDate(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    public String getServerFormatDate(long millis) {
        return utcFormat(SERVER_DATE_FORMAT).format(new Date(millis));
    }

    /** Whole days from the day of now to the day of expiresAt (negative once past); 0 if unreadable. */
    public int getNoOfDaysLeft(String expiresAt, String now) {
        Date expiry = getDateWithoutTime(expiresAt);
        Date today = getDateWithoutTime(now);
        if (expiry == null || today == null) {
            return 0;
        }
        return (int) ((expiry.getTime() - today.getTime()) / DAY_MILLIS);
    }

    /** True when expiresAt is at most one day after now (also when already past). */
    public boolean isNotMoreThan1DayDiff(String now, String expiresAt) {
        Date current = parseServerDate(now);
        Date expiry = parseServerDate(expiresAt);
        return current != null && expiry != null && expiry.getTime() - current.getTime() <= DAY_MILLIS;
    }

    /** Midnight (UTC) of the given server date; null if unreadable. */
    public Date getDateWithoutTime(String date) {
        Date parsed = parseServerDate(date);
        if (parsed == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(parsed);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** True when date lies after than; false when either is unknown. */
    public boolean isFutureDate(Date date, Date than) {
        return date != null && than != null && date.after(than);
    }

    protected Date parseServerDate(String date) {
        if (TextUtils.isEmpty(date) || "null".equals(date)) {
            return null;
        }
        Date parsed = parse(date, SERVER_DATE_FORMAT);
        for (int i = 0; parsed == null && i < OTHER_FORMATS.length; i++) {
            parsed = parse(date, OTHER_FORMATS[i]);
        }
        if (parsed == null) {
            Log.e(TAG, "unreadable date " + date);
        }
        return parsed;
    }

    protected Date parse(String date, String pattern) {
        try {
            return utcFormat(pattern).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
