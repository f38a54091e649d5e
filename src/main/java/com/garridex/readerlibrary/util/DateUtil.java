package com.garridex.readerlibrary.util;

import android.text.format.Time;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers for GMT request timestamps, the device's time zone, and day arithmetic on
 * milliseconds.
 */
public class DateUtil {

    private DateUtil() {
    }

    /**
     * This is a fixed approximation; calendar months run from 28 to 31 days.
     */
    public static final int DAYS_IN_MONTH = 30;
    public static final int DAYS_IN_YEAR = 365;
    public static final int DAYS_IN_LEAP_YEAR = 366;
    public static final int HOURS_IN_DAY = 24;
    public static final int MINUTES_IN_HOUR = 60;

    public static final String MILLISECOND = "ms";
    public static final String SECOND = "s";

    /**
     * milliseconds
     */
    public static final long MILLISECONDS_IN_SECOND = 1000;
    public static final long MILLISECONDS_IN_MINUTE = 60 * MILLISECONDS_IN_SECOND;
    public static final long MILLISECONDS_IN_HOUR = MINUTES_IN_HOUR * MILLISECONDS_IN_MINUTE;
    public static final long MILLISECONDS_IN_TWO_HOURS = 2 * MILLISECONDS_IN_HOUR;
    public static final long MILLISECONDS_IN_FIVE_MINUTES = 5 * MILLISECONDS_IN_MINUTE;
    /**
     * The long factor makes this a long product: 86,400,000.
     */
    public static final long MILLISECONDS_IN_DAY = HOURS_IN_DAY * MILLISECONDS_IN_HOUR;
    /**
     * This equals 604,800,000.
     */
    public static final long MILLISECONDS_IN_WEEK = DateUtil.MILLISECONDS_IN_DAY * 7;

    private static final String TAG = "DateUtil";

    public static final String INCOMING_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    public static final String LOCAL_DATE_FORMAT = "MMM dd, yyyy";

    public static final String INCOMING_DATE_FORMAT_FULL = "yyyy-MM-dd'T'HH:mm:ss.SS";

    /**
     * The trailing Z is the SimpleDateFormat zone pattern, such as -0700.
     */
    public static final String INCOMING_DATE_FORMAT_FULL_TIME_ZONE = "yyyy-MM-dd'T'HH:mm:ss.SSZ";

    /**
     * Three letter code for Greenwich Mean Time.
     */
    public static final String GMT_TIMEZONE = "GMT";

    /**
     * Create a GMT calendar instance using the en_US_POSIX locale.
     * This calendar will be used as a consistent timekeeper.
     *
     * @return calendar instance.
     */
    public static GregorianCalendar getCalendar() {
        return getCalendar(GMT_TIMEZONE);
    }

    /**
     * Create a calendar instance with the specified time zone.
     * This calendar will be used as a consistent timekeeper.
     *
     * @param timeZone time zone to use with calendar
     * @return calendar instance.
     */
    private static GregorianCalendar getCalendar(String timeZone) {
        // A fixed locale keeps week rules, such as the first day of the week, the same on every
        // device. Each call returns a new instance set to the current time, so callers may modify
        // it.
        return new GregorianCalendar(TimeZone.getTimeZone(timeZone), new Locale("en", "US", "POSIX"));
    }

    /**
     * Create a calendar instance with the specified date.
     *
     * @param date Date to represent.
     * @return calendar instance
     */
    public static GregorianCalendar getCalendar(long date) {
        GregorianCalendar cal = getCalendar();
        cal.setTimeInMillis(date);
        return cal;
    }

    /**
     * Create a calendar instance with the current time zone.
     *
     * @return calendar instance.
     */
    public static GregorianCalendar getDeviceCalendar() {
        // The zone is read at call time, so the result follows changes to the device's zone.
        return getCalendar(Time.getCurrentTimezone());
    }

    /**
     * Return the current hour (0-23) on the device.
     *
     * @return hour of day
     */
    public static int getDeviceHour() {
        return getDeviceCalendar().get(GregorianCalendar.HOUR_OF_DAY);
    }

    /**
     * Create a device calendar instance set at the specified date.
     *
     * @param date Date that calendar is set for.
     * @return calendar instance
     */
    public static GregorianCalendar getDeviceCalendar(long date) {
        GregorianCalendar cal = getDeviceCalendar();
        cal.setTimeInMillis(date);
        return cal;
    }

    /**
     * Return the time zone offset which may change if device's time zone changes.
     *
     * @return time zone offset in milliseconds
     */
    public static long getTimeZoneOffset() {
        // The raw offset plus daylight saving, so days split at local midnight all year. Example:
        // UTC-5 gives -18,000,000, and -14,400,000 in summer time.
        GregorianCalendar cal = getDeviceCalendar();
        return cal.get(GregorianCalendar.ZONE_OFFSET) + cal.get(GregorianCalendar.DST_OFFSET);
    }

    /**
     * Formats a date into a request date string with 3 digit milliseconds and a 24 hour time.
     *
     * @param date date to format
     * @return date string formatted to YYYY-MM-DDTHH:MM:SS.SSSZ
     */
    public static String getDateStringForRequest(long date) {
        // getCalendar is GMT, so the appended Z is accurate here.
        return getDateString(getCalendar(date), true);
    }

    /**
     * Formats the current time into a request date string with 3 digit milliseconds and a 24 hour time.
     *
     * @return date string formatted to YYYY-MM-DDTHH:MM:SS.SSSZ
     */
    public static String getDateStringForRequest() {
        return getDateString(getCalendar(), true);
    }

    /**
     * Formats a Calendar into a date string with 3 digit milliseconds and a 24 hour time.
     *
     * @param cal calendar to format
     * @param isGivenCalendarInUTC if set to true,
     * will append the "Z" at the end of the returned time.
     * @return date string formatted to YYYY-MM-DDTHH:MM:SS.SSSZ
     */
    public static String getDateString(GregorianCalendar cal, boolean isGivenCalendarInUTC) {
        StringBuffer buffer = new StringBuffer();
        // Calendar months are zero-based, hence the + 1. The year is written unpadded.
        buffer.append(cal.get(Calendar.YEAR))
        .append("-")
        .append(ensureDoubleDigitTimeValue(cal.get(Calendar.MONTH) + 1))
        .append("-")
        .append(ensureDoubleDigitTimeValue(cal.get(Calendar.DAY_OF_MONTH)))
        .append("T")
        .append(ensureDoubleDigitTimeValue(cal.get(Calendar.HOUR_OF_DAY)))
        .append(":")
        .append(ensureDoubleDigitTimeValue(cal.get(Calendar.MINUTE)))
        .append(":")
        .append(ensureDoubleDigitTimeValue(cal.get(Calendar.SECOND)))
        .append(".")
        .append(ensureTripleDigitTimeValue(cal.get(Calendar.MILLISECOND)));

        // This only appends the marker and does not convert any fields, so the calendar must
        // already be in GMT when the flag is true.
        if (isGivenCalendarInUTC) {
            buffer.append("Z");
        }

        return buffer.toString();
    }

    /**
     * Shows a time value with at least 2 digits.
     *
     * @param timeAmount a particular time amount being described
     * @return text with a zero in front of single digit times
     */
    private static String ensureDoubleDigitTimeValue(int timeAmount) {
        StringBuffer buffer = new StringBuffer();
        // Example: 7 becomes "07", and 12 stays "12".
        if (timeAmount < 10) {
            buffer.append("0");
        }
        return buffer.append(timeAmount).toString();
    }

    /**
     * Shows milliseconds with 3 digits.
     *
     * @param timeAmount a particular time amount being described
     * @return text with a zero in front of single or double digit times
     */
    private static String ensureTripleDigitTimeValue(int timeAmount) {
        StringBuffer buffer = new StringBuffer();
        // Example: 5 becomes "005", 45 becomes "045", and 450 stays "450".
        if (timeAmount < 100) {
            buffer.append("0");
        }
        if (timeAmount < 10) {
            buffer.append("0");
        }
        return buffer.append(timeAmount).toString();
    }

    /**
     * Common date parsing to simplify code.
     *
     * @param dateString String of date.
     * @return time in milliseconds; 0 if it could not be parsed.
     */
    public static long parseDateStringToLong(String dateString) {
        return parseDateStringToLong(dateString, getCalendar());
    }

    /**
     * Common date parsing to simplify code.
     *
     * @param dateString String of date.
     * @param cal Calendar to use for results.
     * @return time in milliseconds; 0 if it could not be parsed.
     */
    public static long parseDateStringToLong(String dateString, GregorianCalendar cal) {
        return parseDateStringToLong(dateString, cal, false);
    }

    /**
     * Common date parsing to simplify code.
     *
     * @param dateString String of date.
     * @param cal Calendar to use for results.
     * @param isDayOnly parse for only the day part of the date string.
     * @return time in milliseconds; 0 if it could not be parsed.
     */
    public static long parseDateStringToLong(String dateString, GregorianCalendar cal, boolean isDayOnly) {
        return parseDateStringToLong(dateString, cal, isDayOnly, false);
    }


    /**
     * Common date parsing to simplify code.
     *
     * @param dateString String of date.
     * @param cal Calendar to use for results.
     * @param isDayOnly parse for only the day part of the date string.
     * @param isUseTimezoneOffset also parse the zone offset following the milliseconds.
     *
     * @return time in milliseconds; 0 if it could not be parsed.
     */
    public static long parseDateStringToLong(String dateString, GregorianCalendar cal,
            boolean isDayOnly, boolean isUseTimezoneOffset) {

        // Any failure, including a null or too-short string, is caught below and yields 0. That
        // value is also the epoch itself.
        try {
            // Fields are read at the fixed positions of yyyy-MM-ddTHH:mm:ss, and separators are
            // not checked. The given calendar is modified in place. A lenient calendar, such as
            // one from getCalendar, rolls over out-of-range values like month 13 instead of
            // failing.
            cal.set(Calendar.YEAR, Integer.parseInt(dateString.substring(0, 4)));
            cal.set(Calendar.MONTH, Integer.parseInt(dateString.substring(5, 7)) - 1);
            cal.set(Calendar.DATE, Integer.parseInt(dateString.substring(8, 10)));

            if (!isDayOnly) {

                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateString.substring(11, 13)));
                cal.set(Calendar.MINUTE, Integer.parseInt(dateString.substring(14, 16)));
                cal.set(Calendar.SECOND, Integer.parseInt(dateString.substring(17, 19)));
                // Handle a potential 3rd digit for milliseconds.
                if (dateString.length() > 20) {
                    // Digits are read one at a time from index 20: ".456" gives 400 + 50 + 6 =
                    // 456, ".45" gives 450, and ".4" gives 400.
                    int milliseconds = Integer.parseInt(dateString.substring(20, 21)) * 100;
                    try {
                        milliseconds += Integer.parseInt(dateString.substring(21, 22)) * 10;
                        milliseconds += Integer.parseInt(dateString.substring(22, 23));
                    } catch (Exception e) {
                        // Fewer than three millisecond digits; keep what was parsed.
                    }

                    cal.set(Calendar.MILLISECOND, milliseconds);
                } else {
                    // With no fraction, the milliseconds are cleared rather than left over from
                    // the calendar's creation time.
                    cal.set(Calendar.MILLISECOND, 0);
                } // end if - there are milliseconds

                if (isUseTimezoneOffset) {

                    try {
                        int zoneOffset = Integer.parseInt(dateString.substring(23, 26));

                        cal.set(Calendar.ZONE_OFFSET, zoneOffset * (int) MILLISECONDS_IN_HOUR);
                    } catch (Exception e) {
                        // The offset is optional. When it cannot be read, the failure is logged
                        // and the calendar's own zone stays in use.
                        Log.e(TAG, "No zone offset provided", e);
                    }
                }
            } else {
                // Day-only parsing gives midnight at the start of that day in the calendar's zone.
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
            }

            return cal.getTimeInMillis();

        } catch (Exception e) {
            Log.e("parseDateStringToDate", "Cannot parse given date String", e);
        }
        return 0L;
    }

    public static long getStandardDate() {
        GregorianCalendar currentCalendar = getCalendar();
        // Milliseconds since the epoch do not depend on the calendar's zone.
        return currentCalendar.getTimeInMillis();
    }

    public static boolean isDifferentHour(GregorianCalendar cal1, GregorianCalendar cal2) {
        // A matching hour on a different day still counts as different. Fields are read in each
        // calendar's own zone.
        return isDifferentDay(cal1, cal2) || (cal1.get(Calendar.HOUR_OF_DAY) != cal2.get(Calendar.HOUR_OF_DAY));
    }

    private static boolean isDifferentDay(GregorianCalendar cal1, GregorianCalendar cal2) {
        return (cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR)
                || cal1.get(Calendar.MONTH) != cal2.get(Calendar.MONTH)
                || cal1.get(Calendar.DAY_OF_MONTH) != cal2.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Check if two days are different.
     *
     * @param date1ms millisecond representation of first date check
     * @param cal2 second date to check
     * @return true if the dates are different, false otherwise
     */
    public static boolean isDifferentDay(long date1ms, GregorianCalendar cal2) {
        // The first date is read in the device zone, and the second in cal2's own zone.
        return isDifferentDay(getDeviceCalendar(date1ms), cal2);
    }

    /**
     * Check if two days are different.
     *
     * @param firstDatems millisecond representation of first date check
     * @param secondDatems second date to check
     * @param timeZoneOffset offset from GMT
     * @return true if these dates are different days
     */
    public static boolean isDifferentDay(long firstDatems, long secondDatems, long timeZoneOffset) {
        long firstDay = getDaysFromEpoch(firstDatems, timeZoneOffset);
        long secondDay = getDaysFromEpoch(secondDatems, timeZoneOffset);
        return secondDay != firstDay;
    }

    /**
     * Check if the second date falls on the day after the first.
     * @param firstDatems millisecond representation of the first date
     * @param secondDatems millisecond representation of the second date
     * @param timeZoneOffset offset from GMT
     * @return true if the second date is the day after the first
     */
    public static boolean isConsecutiveDay(long firstDatems, long secondDatems,  long timeZoneOffset) {
        long firstDay = getDaysFromEpoch(firstDatems, timeZoneOffset);
        long secondDay = getDaysFromEpoch(secondDatems, timeZoneOffset);
        // Only dates exactly one day apart count. The same day, an earlier day or two days later
        // all give false.
        return (secondDay - firstDay) == 1;
    }

    private static long getDaysFromEpoch(long datems, long timeZoneOffset) {
        // The time is shifted to local time before whole-day division. Example: 01:00 GMT on day 1
        // (90,000,000) with offset -18,000,000 gives 72,000,000, which is day 0.
        return (datems + timeZoneOffset) / MILLISECONDS_IN_DAY;
    }

    public static String getFormattedTimeAndDateString(long date, String format) {
        // A new formatter is created per call, using the default locale and time zone.
        return getFormattedTimeAndDateString(date, new SimpleDateFormat(format));
    }

    public static String getFormattedTimeAndDateString(long date, DateFormat format) {
        return format.format(new Date(date));
    }

    public static boolean isCurrentMonth(long date) {
        final GregorianCalendar otherDate = DateUtil.getCalendar(date);
        // The comparison is done in GMT, so near midnight the month can differ from the device's.
        return isCurrentMonth(otherDate.get(Calendar.YEAR), otherDate.get(Calendar.MONTH));
    }

    public static boolean isCurrentMonth(int year, int month) {
        final GregorianCalendar currentDate = DateUtil.getCalendar();
        // month is zero-based, as in Calendar.MONTH.
        return currentDate.get(Calendar.MONTH) == month && currentDate.get(Calendar.YEAR) == year;
    }

    public static String getMonthName(int month) {
        // The index is zero-based, and names come from the default locale. Indices outside the
        // array throw.
        final String[] monthNames = new DateFormatSymbols().getMonths();
        return monthNames[month];
    }

    /**
     * Parses a string of a JSON date format, which is: /Date(milliseconds-gmtoffset)/
     * E.g.:
     * /Date(1374198850721-0000)/
     * /Date(1374200343600-0700)/
     * gmtoffset represents an hour and minute in the format: +hhmm or -hhmm.
     * @param input string of the JSON
     * @return the date as milliseconds (from epoch)
     */
    public static long parseJsonDateString(String input) {
        // Strip off the part that indicates that it's a date.
        input = input.substring("/Date(".length(), input.length() - ")/".length());

        // The offset starts with '+' or '-'.
        int offsetIdx = input.indexOf('+');
        // '+' is searched first, and '-' is used only when no '+' is present. With no sign, the
        // whole text is read as milliseconds.
        long offsetSign = 1;
        if (offsetIdx == -1) {
            offsetIdx = input.indexOf('-');
            offsetSign = -1;
        }

        long gmtOffset = 0;
        String millis = input;
        if (offsetIdx != -1) {
            millis = input.substring(0, offsetIdx);

            String hours, minutes;
            // Exactly two hour digits and two minute digits follow the sign.
            hours = input.substring(offsetIdx + 1, offsetIdx + 3);
            minutes = input.substring(offsetIdx + 3, offsetIdx + 5);

            // Ignore anything past the minutes.

            gmtOffset += Long.parseLong(hours) * DateUtil.MILLISECONDS_IN_HOUR;
            gmtOffset += Long.parseLong(minutes) * DateUtil.MILLISECONDS_IN_MINUTE;
        }
        final long time = Long.parseLong(millis);
        // Example: "/Date(1374200343600-0700)/" gives 1374200343600 - 25,200,000 = 1374175143600.
        // Malformed input throws rather than returning 0.
        return time + offsetSign * gmtOffset;
    }

    /**
     * Locale.US keeps the digits ASCII. A null input gives null.
     */
    public static String toTabletJsonDateFormat(Long datetime) {
        // Wraps the value in the JSON date format with a zero offset.
        return datetime == null ?
            null : String.format(Locale.US, "/Date(%d-0000)/", datetime);
    }

    public static long getWeekBeginning(long date) {
        GregorianCalendar cal = getCalendar(date);
        long wholeDays = (cal.get(GregorianCalendar.DAY_OF_WEEK) - 1) * MILLISECONDS_IN_DAY;
        long wholeHours = cal.get(GregorianCalendar.HOUR_OF_DAY) * MILLISECONDS_IN_HOUR;
        long wholeMins = cal.get(GregorianCalendar.MINUTE) * MILLISECONDS_IN_MINUTE;
        long wholeSecs = cal.get(GregorianCalendar.SECOND) * MILLISECONDS_IN_SECOND;
        long milli = cal.get(GregorianCalendar.MILLISECOND);
        long convertedToMilliseconds = wholeDays + wholeHours + wholeMins + wholeSecs + milli;
        return date - convertedToMilliseconds;
    }

}
