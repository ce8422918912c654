package dk.daldelia.android.util;

import org.joda.time.LocalDate;

import java.util.Calendar;
import java.util.Date;

/**
 * Calendar helpers working in the device's time zone.
 */
public class CalendarUtils {

    /**
     * Calendar at the start of the given day.
     */
    public static Calendar newCalendar(LocalDate date) {
        // LocalDate.toDate gives the day's midnight in the default time zone.
        return newCalendar(date.toDate());
    }

    /**
     * Calendar at the given time; a null date gives the current time.
     */
    public static Calendar newCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        if (date != null) {
            calendar.setTime(date);
        }
        return calendar;
    }

    /**
     * Calendar at the start of the given day; the month is zero-based, as in Calendar.
     */
    public static Calendar newCalendar(int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // Clearing zeroes the time fields; otherwise the current time of day would remain.
        calendar.clear();
        calendar.set(year, monthOfYear, dayOfMonth);
        return calendar;
    }

    /**
     * Milliseconds of today's midnight.
     */
    public static long getDayStart() {
        Calendar now = Calendar.getInstance();
        // Rebuilds today from its date fields, which drops the time of day.
        return newCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).getTimeInMillis();
    }
}
