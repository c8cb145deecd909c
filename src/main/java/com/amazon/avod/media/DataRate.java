package com.amazon.avod.media;

import com.amazon.avod.util.DataUnit;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Arrays;

/**
 * Structure for storing a rate of bits traveling from one point to another, per second. Eg.:
 * the bit-rate of a video.
 */
public class DataRate {

    /** Bit-rate in bits-per-second. */
    public final long mRateBitsPerSecond;

    /**
     * Creates a new DataRate data structure representing {@code rate} data-units (as represented by
     * the given {@code dataUnit}), per second.
     * @param rate
     *  The number of dataUnit's the rate is in.
     * @param dataUnit
     *  The DataUnit that represents the data type being represented.
     */
    public DataRate(final long rate, final DataUnit dataUnit) {
        mRateBitsPerSecond = dataUnit.toBits(rate);
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = false;

        if (obj != null && obj instanceof DataRate) {
            final DataRate otherDataRate = (DataRate) obj;
            // Equality compares only the stored bits-per-second value, so rates built from
            // different units are equal when they convert to the same number of bits.
            equal = Objects.equal(mRateBitsPerSecond, otherDataRate.mRateBitsPerSecond);
        }

        return equal;
    }

    @Override
    public int hashCode() {
        // Hashes the same single value equals compares, keeping the two consistent.
        return Arrays.hashCode(new Object[] { mRateBitsPerSecond });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(DataRate.class);
        toStringHelper.add("bitsPerSecond", mRateBitsPerSecond);

        return toStringHelper.toString();
    }
}
