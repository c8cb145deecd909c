/*
 * Holds two bitrate readings of a playback and replaces a missing one with zero, so neither getter
 * returns null.
 */
package com.amazon.avod.playback;

import com.amazon.avod.media.DataRate;
import com.amazon.avod.util.DataUnit;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Bitrates of the running playback as its reporter measured them: the latest one and the highest
 * one so far. Both read as zero before the first measurement.
 */
public class PlaybackInfo {
    private final DataRate mMeasuredBitrate;
    private final int mBitrateProbeMaxBitsPerSecond;

    public PlaybackInfo(@Nullable final DataRate measuredBitrate, @Nullable final DataRate maxBitrate) {
        mMeasuredBitrate = measuredBitrate != null ? measuredBitrate : new DataRate(0, DataUnit.BITS);
        // The maximum is kept as an int count of bits per second; a null max becomes 0.
        mBitrateProbeMaxBitsPerSecond = maxBitrate != null ? (int) maxBitrate.mRateBitsPerSecond : 0;
    }

    @Nonnull
    public DataRate getMeasuredBitrate() {
        return mMeasuredBitrate;
    }

    @Nonnull
    public Optional<Integer> getBitrateProbeMaxBitsPerSecond() {
        // Always present: a missing max reads as Optional.of(0), not as empty.
        return Optional.of(mBitrateProbeMaxBitsPerSecond);
    }
}
