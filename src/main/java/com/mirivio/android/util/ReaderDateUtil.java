/*
 * Turns raw times into display text for the reader. One method renders the gap between two
 * millisecond timestamps as a single plural phrase in its largest whole unit. Another parses SMIL
 * clock values into milliseconds, and a third picks a days, hours or under-one-hour phrase for a
 * countdown. The text comes from plural and string resources, with an all-caps variant chosen by a
 * flag.
 */
package com.mirivio.android.util;

import android.content.Context;

import com.garridex.readerlibrary.util.DateUtil;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.tw.R;

import java.util.Locale;

public class ReaderDateUtil {
    private static final String LOG_TAG = ReaderDateUtil.class.getSimpleName();
    public static final ReaderDateUtil INSTANCE = new ReaderDateUtil();

    private ReaderDateUtil() {
    }

    public String getTimeDifference(Context context, long start, long end) {
        return getTimeDifference(context, start, end, false);
    }

    /**
     * Tries units from largest to smallest and returns the first whose whole count is at least 1,
     * so the result never mixes units and the remainder is dropped. Each step divides the full
     * difference, kept in timeCountRemainNumber, not a remainder.
     */
    public String getTimeDifference(Context context, long start, long end, boolean allCaps) {
        long timeUnit, timeCountNumber, timeCountRemainNumber;
        int msSeconds = R.plurals.time_unit_seconds;
        if (allCaps) {
            msSeconds = R.plurals.time_unit_seconds_caps;
        }

        timeCountNumber = end - start;
        // A zero or negative gap, such as end before start, falls through to the final branch and
        // reads as one second.
        if (timeCountNumber > 0) {
            timeCountRemainNumber = timeCountNumber;
            // 31,536,000,000 ms is 365 days of 86,400,000 ms, so a year here has that fixed
            // length.
            timeUnit = 31536000000L;
            timeCountNumber = timeCountNumber / timeUnit;

            if (timeCountNumber > 0) {
                int msYear = R.plurals.time_unit_years;
                if (allCaps) {
                    msYear = R.plurals.time_unit_years_caps;
                }
                return context.getResources().getQuantityString(msYear, (int) timeCountNumber, timeCountNumber);
            } else {
                // 2,592,000,000 ms is 30 days. A gap of 5,184,000,000 ms gives 0 years above and
                // then 2 months here, rendered as the month plural with quantity 2.
                timeUnit = 2592000000L;
                timeCountNumber = timeCountRemainNumber / timeUnit;

                if (timeCountNumber > 0) {
                    int msMonth = R.plurals.time_unit_months;
                    if (allCaps) {
                        msMonth = R.plurals.time_unit_months_caps;
                    }
                    return context.getResources().getQuantityString(msMonth, (int) timeCountNumber, timeCountNumber);
                } else {
                    timeUnit = DateUtil.MILLISECONDS_IN_DAY;
                    timeCountNumber = timeCountRemainNumber / timeUnit;

                    if (timeCountNumber > 0) {
                        int msDay = R.plurals.time_unit_days;
                        if (allCaps) {
                            msDay = R.plurals.time_unit_days_caps;
                        }
                        return context.getResources().getQuantityString(msDay, (int) timeCountNumber, timeCountNumber);
                    } else {
                        timeUnit = DateUtil.MILLISECONDS_IN_HOUR;
                        timeCountNumber = timeCountRemainNumber / timeUnit;

                        if (timeCountNumber > 0) {
                            int msHour = R.plurals.time_unit_hours;
                            if (allCaps) {
                                msHour = R.plurals.time_unit_hours_caps;
                            }
                            return context.getResources().getQuantityString(msHour, (int) timeCountNumber, timeCountNumber);
                        } else {
                            timeUnit = DateUtil.MILLISECONDS_IN_MINUTE;
                            timeCountNumber = timeCountRemainNumber / timeUnit;

                            if (timeCountNumber > 0) {
                                int msMinute = R.plurals.time_unit_minutes;
                                if (allCaps) {
                                    msMinute = R.plurals.time_unit_minutes_caps;
                                }
                                return context.getResources().getQuantityString(msMinute, (int) timeCountNumber, timeCountNumber);
                            } else {
                                timeUnit = DateUtil.MILLISECONDS_IN_SECOND;
                                timeCountNumber = timeCountRemainNumber / timeUnit;
                                if (timeCountNumber > 0) {
                                    return context.getResources().getQuantityString(msSeconds, (int) timeCountNumber, timeCountNumber);
                                } else {
                                    // A positive gap under one second still shows as one second,
                                    // matching the non-positive case.
                                    return context.getResources().getQuantityString(msSeconds, 1, 1L);
                                }
                            }
                        }
                    }
                }
            }

        } else {
            return context.getResources().getQuantityString(msSeconds, 1, 1L);

        }
    }

    /**
     * Parses a SMIL time string and returns the full time in milliseconds.
     * If the string cannot be parsed as a clock value, it is parsed as plain seconds;
     * if that also fails, 0 is returned.
     *
     * @param time a string in the format h:mm:ss.ms, mm:ss.ms, ss.ms, Xms, or Xs where the first one is full format and
     *             each one after is a subset. Xms and Xs are a number followed by
     *             "ms" (milliseconds) or "s" (seconds).
     * @return the time in milliseconds
     */
    public long getSMILTimeStringInMillisecond(String time) {
        // Lower-casing lets "MS" and "S" suffixes match.
        String processedTime = time.toLowerCase(Locale.US);
        long timeInMS = 0;
        // The "ms" test must come before the "s" test, since every "ms" value also ends in "s".
        // The unit values are parsed outside the try block, so they get no fallback.
        if (processedTime.endsWith("ms")) {
            // Strip the unit and parse the milliseconds
            processedTime = processedTime.substring(0, processedTime.indexOf("ms"));
            timeInMS = Long.parseLong(processedTime);
            return timeInMS;
        } else if (processedTime.endsWith("s")) {
            double seconds;          // Seconds
            // "1.5s" becomes 1.5 seconds and rounds to 1500.
            processedTime = processedTime.substring(0, processedTime.indexOf("s"));
            seconds = Double.parseDouble(processedTime);
            timeInMS = Math.round(seconds * 1000);
            return timeInMS;
        }
        long hours = 0;              // Hours
        long minutes = 0;            // Minutes
        double seconds = 0.0;          // Seconds
        try {
            // parse hours, minutes, and seconds
            int colon = processedTime.lastIndexOf(':');
            // Splits from the right. The part after the last colon is seconds, with a fraction
            // allowed; the next part is minutes, and anything left is hours, which must be a plain
            // integer.
            if (colon != -1) {
                seconds = Double.parseDouble(processedTime.substring(colon + 1));
                processedTime = processedTime.substring(0, colon);
                colon = processedTime.lastIndexOf(':');
                if (colon != -1) {
                    minutes = Long.parseLong(processedTime.substring(colon + 1));
                    processedTime = processedTime.substring(0, colon);

                    hours = Long.parseLong(processedTime);

                } else {
                    minutes = Long.parseLong(processedTime);
                }
            } else {
                seconds = Double.parseDouble(processedTime);
            }
            // add into one time in ms
            timeInMS = Math.round(60 * hours * 60 * 1000
                    + 60 * 1000 * minutes
                    + 1000.0 * seconds);

            // For "1:02:03.5" this returns 3,600,000 + 120,000 + 3,500 = 3,723,500.
            return timeInMS;
        } catch (Exception e) {
            try {
                Log.e(LOG_TAG, "Unable to parse the time value because the format is incorrect : " + processedTime);
                // By now processedTime may have lost its seconds part, so the fallback reads
                // whatever is left. "x:05" leaves "x", which also fails and gives 0.
                timeInMS = Math.round(Double.parseDouble(processedTime) * 1000);
            } catch (Exception e1) {
                Log.e(LOG_TAG, "Unable to parse the time value because the format is incorrect.");
                timeInMS = 0;
            }
        }

        return timeInMS;
    }

    /**
     * A value of -1 means unknown. With hours unknown it returns null. Above 48 hours it shows
     * days, or null if days are unknown. From 1 to 48 hours it shows the hour plural, and any
     * other value, such as 0 or a negative other than -1, shows the under-one-hour text. So 49
     * hours with 3 days gives the days text with 3, while 48 hours gives the hour plural with 48.
     */
    public String getTimeRemainingText(int timeToGoInHours, int timeToGoInDays, boolean showInCapitalLetter) {
        String textTimeRemaining = null;
        if (timeToGoInHours != -1) {
            if (timeToGoInHours > 48) {
                if (timeToGoInDays != -1) {
                    textTimeRemaining = Application.getContext().getString(showInCapitalLetter ? R.string.days_to_go_caps : R.string.days_to_go, timeToGoInDays);
                }
            } else {
                if (timeToGoInHours > 0) {
                    textTimeRemaining = Application.getContext().getResources().getQuantityString(showInCapitalLetter ? R.plurals.hours_to_go_caps : R.plurals.hours_to_go, timeToGoInHours, timeToGoInHours);
                } else {
                    textTimeRemaining = Application.getContext().getString(showInCapitalLetter ? R.string.less_than_one_hour_caps : R.string.less_than_one_hour);
                }
            }
        }
        return textTimeRemaining;
    }
}
