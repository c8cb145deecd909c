package com.amazon.avod.media.downloadservice;

import com.amazon.avod.util.DataUnit;
import com.google.common.base.MoreObjects;
import com.google.common.primitives.Longs;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * A {@link Comparable} representation of the priority of a download request.
 */
public class DownloadRequestPriority
        implements Comparable<DownloadRequestPriority> {

    @Nonnull
    public final PriorityTier mTier;

    /**
     * Within a tier, a smaller value sorts first.
     */
    public final long mTimeUntilNeededInNanoseconds;

    /**
     * Byte size of the file to be downloaded. This helps in prioritizing download.
     */
    public final int mApprxSizeBytes;

    /**
     * Constructor for creating {@link DownloadRequestPriority}.
     *
     * @param downloadType This parameter denotes the tier of the download.
     * @param apprxSizeBytes Approximate size of the file in bytes.
     * @param timeUntilNeededInNanoseconds The time until the file is needed
     */
    public DownloadRequestPriority(@Nonnull final PriorityTier downloadType,
            final int apprxSizeBytes, final long timeUntilNeededInNanoseconds) {
        mTier = downloadType;
        mApprxSizeBytes = apprxSizeBytes;
        mTimeUntilNeededInNanoseconds = timeUntilNeededInNanoseconds;
    }

    /**
     * Gets the approximate size in bytes for this {@link DownloadRequestPriority}.
     * @return the size in bytes
     */
    public int getApprxSizeBytes() {
        return mApprxSizeBytes;
    }

    /**
     * Size is left out of hashCode and equals, matching compareTo, which orders by tier and then
     * time only.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{mTier,
                mTimeUntilNeededInNanoseconds});
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        final DownloadRequestPriority other = (DownloadRequestPriority) obj;

        return java.util.Objects
                .equals(mTimeUntilNeededInNanoseconds, other.mTimeUntilNeededInNanoseconds)
                && java.util.Objects.equals(mTier, other.mTier);
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("Tier", mTier);
        toStringHelper.add("Time", mTimeUntilNeededInNanoseconds);
        // The size is shown in kilobytes.
        toStringHelper.add("Size (KB)", DataUnit.BYTES.toKiloBytes(mApprxSizeBytes));
        return toStringHelper.toString();

    }

    /**
     * Tier order follows enum declaration, PRIMARY first through BACKGROUND last, so a negative
     * result means this request goes earlier.
     */
    @Override
    public int compareTo(final DownloadRequestPriority that) {
        // Priority Tier takes precedence

        final int tierDifference =
                this.mTier.compareTo(that.mTier);

        if(tierDifference != 0) {
            return tierDifference;
        }

        // Longs.compare avoids the overflow that subtracting extreme nanosecond values could
        // cause.
        return Longs.compare(
                this.mTimeUntilNeededInNanoseconds,
                that.mTimeUntilNeededInNanoseconds);
    }
}
