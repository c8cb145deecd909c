package com.amazon.avod.media;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Class for storing an immutable time span with nano second accuracy.
 * <p/>
 * It is a wrapper around a {@code long} nanosecond value.
 */
public final class TimeSpan implements Comparable<TimeSpan> {
    /**
     * Integer.MAX_VALUE seconds is about 2.1e18 ns, which still fits in a long (max about 9.2e18).
     */
    public static final TimeSpan MAX_VALUE = new TimeSpan(0, 0, Integer.MAX_VALUE, 0, 0);
    public static final TimeSpan ZERO = new TimeSpan(0, 0, 0, 0, 0);

    public final long mTimeNanoSeconds;

    /** Constructs a TimeSpan from the elapsed time of the passed in stopwatch instance. */
    public TimeSpan(final Stopwatch stopwatch) {
        this(stopwatch.elapsed(TimeUnit.NANOSECONDS));
    }

    /**
     * Constructs a new TimeSpan from a given time value and timescale, where the time scale is in
     * sub-second units (a time unit between milliseconds and nanoseconds). For example, if the
     * timeValue is 500 and the timeScale is 1000 (milliseconds), then the constructed TimeSpan will
     * be 500 milliseconds.
     *
     * @param timeValue The value of time.
     * @param timeScale A timescale in which the time value is expressed. This value must be
     * greater than 0.
     */
    public TimeSpan(final long timeValue, final long timeScale) {
        this(nanosecondsFromTimeScale(timeValue, timeScale));
    }

    /**
     * Constructs a TimeSpan from the longer time units of hours, minutes and seconds along with
     * shorter units of milliseconds and microseconds. All given values are added together.
     *
     * @param hours Number of hours to add to the TimeSpan.
     * @param minutes Number of minutes to add to the TimeSpan.
     * @param seconds Number of seconds to add to the TimeSpan
     * @param milliseconds Number of milliseconds to add to the TimeSpan.
     * @param microseconds Number of microseconds to add to the TimeSpan.
     */
    public TimeSpan(final long hours,
                    final long minutes,
                    final long seconds,
                    final long milliseconds,
                    final long microseconds) {
        // Every part is summed in nanoseconds, e.g. 1 h 30 min gives 5,400,000,000,000 ns. A sum
        // that overflows wraps silently, and a wrapped negative total is rejected below.
        this(hours * 60L * 60L * 1000000000L +
                minutes * 60L * 1000000000L +
                seconds * 1000000000L +
                milliseconds * 1000000L +
                microseconds * 1000L);
    }

    /**
     * Constructs a TimeSpan from the given independent time length value, in nanoseconds.
     *
     * @param timeNanoSeconds Number of nano seconds to set TimeSpan to.
     */
    public TimeSpan(final long timeNanoSeconds) {
        // Every instance is non-negative, so add() and difference() fail fast instead of producing
        // a negative span.
        Preconditions.checkArgument(timeNanoSeconds >= 0, "Cannot construct negative TimeSpan!");
        mTimeNanoSeconds = timeNanoSeconds;
    }

    /** Returns the current system time encapsulated in a TimeSpan instance. */
    public static TimeSpan now() {
        // Wall-clock milliseconds since the epoch, so the result has only millisecond resolution.
        return TimeSpan.fromMilliseconds(System.currentTimeMillis());
    }

    /** Constructs a {@code TimeSpan} from the sum of the two given {@code TimeSpan}'s. */
    public static TimeSpan add(final TimeSpan left, final TimeSpan right) {
        return new TimeSpan(left.mTimeNanoSeconds + right.mTimeNanoSeconds);
    }

    /** Constructs a {@code TimeSpan} from the absolute difference of the two given {@code TimeSpan}'s. */
    public static TimeSpan difference(final TimeSpan left, final TimeSpan right) {
        // Math.abs makes the argument order irrelevant.
        return new TimeSpan(Math.abs(left.mTimeNanoSeconds - right.mTimeNanoSeconds));
    }

    /** Constructs and returns a TimeSpan instance from the given number of hours. */
    public static TimeSpan fromHours(final long hours) {
        return new TimeSpan(hours, 0, 0, 0, 0);
    }

    /**
     * Constructs and returns a TimeSpan instance from the given number of microseconds.
     *
     * @param microseconds Number of microseconds to set TimeSpan to.
     */
    public static final TimeSpan fromMicroseconds(final long microseconds) {
        return new TimeSpan(0, 0, 0, 0, microseconds);
    }

    /**
     * Constructs and returns a TimeSpan instance from the given number of milliseconds.
     *
     * @param milliseconds Number of milliseconds to set TimeSpan to.
     */
    public static final TimeSpan fromMilliseconds(final long milliseconds) {
        return new TimeSpan(0, 0, 0, milliseconds, 0);
    }

    /** Returns a TimeSpan instance from the given number of minutes. */
    public static TimeSpan fromMinutes(final long minutes) {
        return new TimeSpan(0, minutes, 0, 0, 0);
    }

    /** Returns a TimeSpan instance from the given number of seconds. */
    public static TimeSpan fromSeconds(final double seconds) {
        // Fractions below a microsecond are truncated, e.g. 1.5 s gives 1,500,000 µs, which is
        // 1,500,000,000 ns. A negative input fails the constructor check.
        return new TimeSpan(0L, 0L, 0L, 0L, (long)(seconds * 1E06));
    }

    /**
     * Converts a {@code timeValue/timeScale} value to nanoseconds. If the {@code timeScale}
     * is not larger than 0, an exception is thrown.
     *
     * @param timeValue the time value
     * @param timeScale the time scale
     *
     * @return the equivalent time span in nanoseconds
     */
    public static long nanosecondsFromTimeScale(final long timeValue, final long timeScale) {
        Preconditions.checkArgument(timeScale > 0, "timeScale should be bigger than 0");
        // Goes through a double and truncates, e.g. 500 / 1000 gives 0.5, which is 500,000,000 ns.
        // Very large values lose precision beyond the 53-bit mantissa.
        return (long)(((double)timeValue / timeScale) * 1E09);
    }

    /**
     * If the object to compare is a TimeSpan, then returns true if they're holding exactly the same
     * nanoseconds.
     */
    @Override
    public boolean equals(final Object obj) {
        return obj instanceof TimeSpan ? ((TimeSpan)obj).mTimeNanoSeconds == mTimeNanoSeconds : false;
    }

    @Override
    public int hashCode() {
        // Folds the high and low 32 bits together, as Long.hashCode does, and stays consistent
        // with equals.
        return (int)(mTimeNanoSeconds ^ (mTimeNanoSeconds >>> 32));
    }

    /** Returns whether this TimeSpan represents a value of zero or not. */
    public boolean isZero() {
        return mTimeNanoSeconds == 0L;
    }

    /** Returns this TimeSpan value in hours. */
    public int getTotalHours() {
        // Each coarser unit is derived from whole seconds, so every step truncates toward zero.
        return getTotalMinutes() / 60;
    }

    /** Returns this TimeSpan value in microseconds. */
    public long getTotalMicroseconds() {
        return mTimeNanoSeconds / 1000L;
    }

    /** Returns this TimeSpan value in milliseconds. */
    public long getTotalMilliseconds() {
        return mTimeNanoSeconds / 1000000L;
    }

    /**
     * Returns this TimeSpan value in whole minutes.
     */
    public int getTotalMinutes() {
        return getTotalSeconds() / 60;
    }

    /**
     * Returns this TimeSpan value in whole seconds.
     */
    public int getTotalSeconds() {
        // The int cast holds values only up to Integer.MAX_VALUE seconds, which is the value of
        // MAX_VALUE.
        return (int)(mTimeNanoSeconds / 1000000000L);
    }

    /**
     * Returns True if this TimeSpan represents a longer value than the other TimeSpan passed in.
     */
    public boolean greaterThan(final TimeSpan other) {
        return compareTo(other) > 0;
    }

    /**
     * Returns True if this TimeSpan represents a longer or equal value than the other TimeSpan
     * passed in.
     */
    public boolean greaterThanEquals(final TimeSpan other) {
        return compareTo(other) >= 0;
    }

    /**
     * Returns True if this TimeSpan represents a shorter value than the other TimeSpan passed in.
     */
    public boolean lessThan(final TimeSpan other) {
        return compareTo(other) < 0;
    }

    /**
     * Returns True if this TimeSpan represents a shorter or equal value than the other TimeSpan
     * passed in.
     */
    public boolean lessThanEquals(final TimeSpan other) {
        return compareTo(other) <= 0;
    }

    @Override
    public int compareTo(final TimeSpan other) {
        // The result is normalised to -1, 0 or 1 rather than returned as the raw difference.
        final long difference = mTimeNanoSeconds - other.mTimeNanoSeconds;
        if (difference < 0) {
            return -1;
        } else if (difference > 0) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public String toString() {
        // 1 h 2 min 3.004005 s formats as "01:02:03.004(005)".
        return String.format(Locale.US, "%02d:%02d:%02d.%03d(%03d)",
                getHours(), getMinutes(), getSeconds(),
                getTotalMilliseconds() % 1000L,
                        getTotalMicroseconds() % 1000L);
    }

    /**
     * Only returns the string representation in accordance with the given TimeUnits. That is,
     * if the units are hours and minutes, it will only return what the number of hours and
     * minutes is, while excluding seconds and higher coefficients.
     */
    public String toString(final TimeUnit timeUnit) {
        // Each case prints fields down to the requested unit. Any other TimeUnit falls back to the
        // full format.
        switch (timeUnit) {
            case HOURS:
                return String.format(Locale.US, "%02d", getHours());
            case MINUTES:
                return String.format(Locale.US, "%02d:%02d", getHours(), getMinutes());
            case SECONDS:
                return String.format(Locale.US, "%02d:%02d:%02d",
                        getHours(), getMinutes(), getSeconds());
            case MILLISECONDS:
                return String.format(Locale.US, "%02d:%02d:%02d.%03d",
                                getHours(), getMinutes(), getSeconds(),
                                getTotalMilliseconds() % 1000L);
            default:
                //Don't attempt to output microseconds or nanoseconds because you need more precision
                return this.toString();
        }
    }

    /**
     * Returns the value as "mm:ss" of whole minutes and seconds, a part second counting as a full one.
     */
    public String getDisplayStringMinutesRoundedUpSeconds() {
        final long seconds = (long) Math.ceil(mTimeNanoSeconds / 1000000000.0);
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private int getHours() {
        return getTotalHours() % 60;
    }

    private int getMinutes() {
        return getTotalMinutes() % 60;
    }

    private int getSeconds() {
        return getTotalSeconds() % 60;
    }
}
