/*
 * Converts a duration string such as "P1DT2H30M" into milliseconds. The text between P and T is
 * the date part, and the text after T is the time part. Three parallel arrays give each unit
 * letter, its length in milliseconds, and which part to search for it. The method adds value times
 * length for the first occurrence of each unit letter it finds.
 */
package com.amazon.avod.ads.parser.parsers;

import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

/**
 * Parser to convert time strings to milliseconds
 */
public class TimeParser {
    /**
     * M appears twice: index 1 is months, searched in the date part, and index 5 is minutes,
     * searched in the time part, as PERIOD_UNITS_IS_TIME selects.
     */
    public static final String[] PERIOD_UNITS = { "Y", "M", "W", "D", "H", "M", "S" };
    /**
     * Years count as 365 days and months as 30 days, so those units give approximate lengths.
     */
    public static final long[] PERIOD_UNIT_MULTIPLYER = {
            TimeUnit.DAYS.toMillis(1) * 365,
            TimeUnit.DAYS.toMillis(1) * 30,
            TimeUnit.DAYS.toMillis(1) * 7,
            TimeUnit.DAYS.toMillis(1),
            TimeUnit.HOURS.toMillis(1),
            TimeUnit.MINUTES.toMillis(1),
            TimeUnit.SECONDS.toMillis(1) };
    public static final boolean[] PERIOD_UNITS_IS_TIME = { false, false, false, false, true, true, true };

    /**
     * @param startTime String which is formatted as the ISO 8601 format of
     *            according to this specification
     *            http://www.w3.org/TR/xmlschema-2/#duration
     * @return The duration in milliseconds.
     */
    public static long parseDurationToMilliseconds(String startTime) {
        Preconditions.checkNotNull(startTime, "startTime");
        // Both letters are required because the substrings below use indexOf("T") as an end index,
        // so a date-only duration is rejected here.
        Preconditions.checkArgument(startTime.contains("P") && startTime.contains("T"), "startTime is expected to contain \"P\" and \"T\"");

        final String datePortion = startTime.substring(startTime.indexOf("P") + 1, startTime.indexOf("T"));
        final String timePortion = startTime.substring(startTime.indexOf("T") + 1);

        long timestamp = 0;
        for (int i = 0; i < PERIOD_UNITS.length; ++i) {
            final String portion = PERIOD_UNITS_IS_TIME[i] ? timePortion : datePortion;
            final int index = portion.indexOf(PERIOD_UNITS[i]);
            if (index >= 0) {
                // Scans left from the unit letter over digits and dots to find where the number
                // starts; in "1M30.5S" the S at index 6 walks back to index 2, giving "30.5".
                int beginIndex = index - 1;
                while (beginIndex > 0
                        && (portion.charAt(beginIndex - 1) == '.' || (portion.charAt(beginIndex - 1) >= '0' && portion.charAt(beginIndex - 1) <= '9'))) {
                    beginIndex--;
                }
                final double val = Double.parseDouble(portion.substring(beginIndex, index));
                // The double product is truncated toward zero, so 30.5 seconds gives 30500 ms and
                // "PT1M30.5S" totals 60000 + 30500 = 90500 ms.
                final long unitMilliseconds = (long) (val * PERIOD_UNIT_MULTIPLYER[i]);
                timestamp += unitMilliseconds;
            }
        }

        return timestamp;
    }
}
