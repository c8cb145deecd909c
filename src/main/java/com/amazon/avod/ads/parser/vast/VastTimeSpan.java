/*
 * Converts VAST clock strings of the form HH:MM:SS, with optional .mmm, into a millisecond count,
 * and formats a count back into that layout. parseXmlTime matches TIME_PATTERN, turns each
 * captured field into milliseconds through getTimeMilliseconds and sums them.
 */
package com.amazon.avod.ads.parser.vast;

import com.amazon.avod.util.DLog;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Represents a VAST defined moment in time, in milliseconds.
 * This time is to be formated as <code>HH:MM:SS.mmm</code>, where <code>mmm</code>
 * is optional.
 *
 * <br>Example usages:
 * <pre>01:23:45.678</pre>
 */
public class VastTimeSpan {
    /**
     * Hours take exactly two digits, minutes and seconds are limited to 00–59, and the dot and
     * three-digit millisecond group are optional, so group 4 may be null.
     */
    public static final Pattern TIME_PATTERN =
            Pattern.compile("(\\d\\d):([0-5]\\d):([0-5]\\d)\\.?(\\d\\d\\d)?");

    public static long getTimeMilliseconds(final TimeUnit unit, final String idx) {
        return unit.toMillis(Integer.parseInt(idx));
    }

    public static VastTimeSpan parseXmlTime(@Nonnull final String xml) {
        long timeMilliseconds = 0L;
        final Matcher timeMatcher = TIME_PATTERN.matcher(xml);
        // find() searches rather than matching the whole string, so text around a valid time is
        // ignored; input with no match yields a zero span rather than an error. Example:
        // "01:02:03.250" gives 3600000 + 120000 + 3000 + 250 = 3723250 ms.
        if (timeMatcher.find()) {
            for (int group = 1; group <= timeMatcher.groupCount(); ++group) {
                switch (group) {
                    case 1:
                        timeMilliseconds += getTimeMilliseconds(TimeUnit.HOURS, timeMatcher.group(group));
                        break;
                    case 2:
                        timeMilliseconds += getTimeMilliseconds(TimeUnit.MINUTES, timeMatcher.group(group));
                        break;
                    case 3:
                        timeMilliseconds += getTimeMilliseconds(TimeUnit.SECONDS, timeMatcher.group(group));
                        break;
                    case 4:
                        // Group 4 is null when the milliseconds part is absent, as in "00:00:05",
                        // and parseInt would throw on it.
                        if (timeMatcher.group(group) != null) {
                            timeMilliseconds += getTimeMilliseconds(TimeUnit.MILLISECONDS, timeMatcher.group(group));
                        }
                        break;
                    default:
                        DLog.warnf("Unexpected group [%d] in VastTimeSpan matcher, ignoring.", group);
                }
            }
        }
        return new VastTimeSpan(timeMilliseconds);
    }

    public static final VastTimeSpan ZERO_TIME_SPAN = new VastTimeSpan(0);

    public final long mMilliseconds;

    public VastTimeSpan(final long milliseconds) {
        mMilliseconds = milliseconds;
    }

    @Override
    public String toString() {
        // Hours are not wrapped, so spans past 99 hours print more than two digits; 3723250 ms
        // formats back to 01:02:03.250.
        return String.format(Locale.US, "%02d:%02d:%02d.%03d",
                TimeUnit.MILLISECONDS.toHours(mMilliseconds),
                TimeUnit.MILLISECONDS.toMinutes(mMilliseconds) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(mMilliseconds) % TimeUnit.MINUTES.toSeconds(1),
                mMilliseconds % TimeUnit.SECONDS.toMillis(1));
    }
}
