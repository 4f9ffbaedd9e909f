package com.zenlator.cgmlib.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as text in the device's time zone.
 */
public class DateUtils {

    public static class DateFormat {
        public static final String ALL_TIME = "yyyy-MM-dd HH:mm:ss";
    }

    /**
     * Null when the text does not match the format.
     */
    public static Date stringToDate(String text, String format) {
        try {
            return new SimpleDateFormat(format, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String dateToString(Date date, String format) {
        return new SimpleDateFormat(format, Locale.US).format(date);
    }

    public static String getNowTime(String format) {
        return dateToString(new Date(), format);
    }

    /**
     * Midnight at the start of the day that lies the given number of days after the date's own day:
     * 0 gives the start of the date's day, 1 the start of the next.
     */
    public static Date getNextDayZeroTime(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
