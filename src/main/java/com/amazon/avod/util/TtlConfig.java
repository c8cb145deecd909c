package com.amazon.avod.util;

import amazon.android.config.ConfigurationValue;

import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Encodes a simple Time To Live <strong>based on local system time and the last time this information was recorded</strong>. So the
 * TTL is at least partially thrown out if the time of the system clock is changed by the user. This is useful when we want an effective TTL for
 * something we know only on the local system. If we are obtaining this information on another system, there are server-based mechanisms that
 * would be appropriate to use instead (such as HTTP Cache-Control/Expires/Vary or adding metadata to the response/payload).
 */
public class TtlConfig {

    /** How to handle a last updated time later than the current time. */
    public static enum LastUpdateInTheFutureHandling {
        /** Update the last updated time to epoch to effectively expire the value. */
        CLEAR_VALUE,
        /** Update the last updated time to the current to try again in the future. */
        REPAIR_FOR_NEXT_TIME,
    }

    /** The Time to Live in millis. If lastUpdatedMillis + ttlMillis is not after the current time, the TTL is considered expired. */
    public final ConfigurationValue<Long> mTtlMillis;

    /** The last time the information was updated based on {@link System#currentTimeMillis()}. The millis from Epoch when the value was updated most recently. */
    public final ConfigurationValue<Long> mLastUpdatedMillis;

    /** How to handle {@link #mLastUpdatedMillis} values that are in the future. */
    public final LastUpdateInTheFutureHandling mLastUpdateInTheFutureHandling;

    /** By default, clears last updated values that are in the future. */
    public TtlConfig(@Nonnull final ConfigurationValue<Long> ttlMillis, @Nonnull final ConfigurationValue<Long> lastUpdatedMillis) {
        // This constructor always uses CLEAR_VALUE.
        final LastUpdateInTheFutureHandling handler = LastUpdateInTheFutureHandling.CLEAR_VALUE;

        mTtlMillis = Preconditions.checkNotNull(ttlMillis, "ttlMillis");
        mLastUpdatedMillis = Preconditions.checkNotNull(lastUpdatedMillis, "lastUpdatedMillis");
        mLastUpdateInTheFutureHandling = Preconditions.checkNotNull(handler, "handling");
    }

    /**
     * Returns the next expiry millis from Epoch; if this value is not after the current time,
     * the TTL is over. This value is based on {@link System#currentTimeMillis()}.
     */
    public long getNextExpiryMillis() {
        repairIfNeeded();
        repairIfNeeded();

        // Example: last updated 1,000,000 with a TTL of 60,000 gives 1,060,000. After a
        // CLEAR_VALUE repair the base is 0, so the result equals the TTL, long past for any real
        // clock.
        return mLastUpdatedMillis.getValue() + mTtlMillis.getValue();
    }

    /**
     * Repairs the (stored) last updated time if it is in the future. This could
     * happen if the user changes the system time on the device and then switches it back.
     */
    public final void repairIfNeeded() {
        // If there is no observed issue, end early.
        if (mLastUpdatedMillis.getValue() <= System.currentTimeMillis()) {
            // A last-updated time equal to now is not in the future, so nothing is repaired.
            return;
        }

        DLog.warnf("TtlConfig: stored value is %dms in the future; repairing using %s", mLastUpdatedMillis.getValue() - System.currentTimeMillis(),
                mLastUpdateInTheFutureHandling);

        // Only the stored timestamp changes; mTtlMillis is never touched.
        if (mLastUpdateInTheFutureHandling == LastUpdateInTheFutureHandling.CLEAR_VALUE) {
            // Try to cause the TTL to be expired
            mLastUpdatedMillis.updateValue(0L);
        } else if (mLastUpdateInTheFutureHandling == LastUpdateInTheFutureHandling.REPAIR_FOR_NEXT_TIME) {
            // Try to repair so the next time we come through it won't be in the future
            mLastUpdatedMillis.updateValue(System.currentTimeMillis());
        }
    }

    @Override
    public String toString() {
        repairIfNeeded();
        // An expiry equal to now counts as expired, matching the rule on mTtlMillis.
        boolean expired = getNextExpiryMillis() <= System.currentTimeMillis();
        return String.format(Locale.US, "%s %s milliseconds from Epoch", (expired ? "Expired" : "Will expire"), getNextExpiryMillis());
    }
}
