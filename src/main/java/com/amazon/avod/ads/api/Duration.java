package com.amazon.avod.ads.api;

import com.amazon.avod.ads.parser.vast.VastTimeSpan;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Ad Duration represents the total length of an ad creative from begin point to end point.
 * <p/>
 * This class extends the functionality of {@link VastTimeSpan}, allowing the ability to serialize it
 * in the beacon format HH:MM:SS.mmm.  It maintains milliseconds as its underlying storage mechanism.
 * <p/>
 * Instances of this class are immutable.
 */
public class Duration {
    public final long mMilliseconds;

    public Duration(final VastTimeSpan timeSpan) {
        Objects.requireNonNull(timeSpan);
        this.mMilliseconds = timeSpan.mMilliseconds;
    }

    public Duration(final long milliseconds) {
        this.mMilliseconds = milliseconds;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // Exact class comparison, so an instance of a subclass never equals a Duration.
        if (Duration.class != obj.getClass()) {
            return false;
        }
        Duration other = (Duration) obj;

        return this.mMilliseconds == other.mMilliseconds;
    }

    @Override
    public int hashCode() {
        // Depends only on the milliseconds, matching equals.
        return Arrays.hashCode(new Object[] {this.mMilliseconds });
    }

    /**
     * 3723004 ms formats as "01:02:03.004". Hours do not wrap, so 100 hours gives "100:00:00.000".
     * Locale.US keeps ASCII digits on any device.
     */
    public String toBeaconString() {
        return String.format(Locale.US, "%02d:%02d:%02d.%03d",
                TimeUnit.MILLISECONDS.toHours(this.mMilliseconds),
                TimeUnit.MILLISECONDS.toMinutes(this.mMilliseconds) % 60,
                TimeUnit.MILLISECONDS.toSeconds(this.mMilliseconds) % 60,
                this.mMilliseconds % 1000);
    }

    @Override
    public String toString() {
        return this.toBeaconString();
    }
}
