/*
 * DateStruct splits an instant into year-to-second fields through a Calendar in the default time
 * zone, and SQLDatetimeStruct builds a Timestamp back from such fields. A Timestamp rebuilt from a
 * DateStruct's fields has zero milliseconds, because DateStruct never reads them.
 */
package com.quatetro.util;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

/**
 * Conversions between instants and calendar fields in the default time zone (months are 1-based).
 */
public class TDateUtilities {

    /** The calendar fields of an instant. */
    public static class DateStruct {

        public int year;
        public int month;
        public int day;
        public int hour;
        public int minute;
        public int second;

        public DateStruct(Date date) {
            this(date.getTime());
        }

        public DateStruct(long millis) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(millis);
            year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so January (0) is stored as 1.
            month = calendar.get(Calendar.MONTH) + 1;
            day = calendar.get(Calendar.DAY_OF_MONTH);
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
            second = calendar.get(Calendar.SECOND);
        }
    }

    /** Builds SQL timestamps from calendar fields. */
    public static class SQLDatetimeStruct {

        public static Timestamp createDatetime(int year, int month, int day, int hour, int minute, int second) {
            Calendar calendar = Calendar.getInstance();
            // clear() zeroes every field, milliseconds included, so createDatetime(2024, 3, 5, 14,
            // 30, 0) gives 14:30:00.000 instead of keeping the current time's milliseconds.
            calendar.clear();
            // month - 1 returns to Calendar's 0-based month; the default lenient calendar rolls
            // over out-of-range values, so month 13 becomes January of the next year.
            calendar.set(year, month - 1, day, hour, minute, second);
            return new Timestamp(calendar.getTimeInMillis());
        }
    }
}
