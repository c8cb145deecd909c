/*
 * Holds one per-fragment diagnostics sample: the bitrate with an optional cap and its description,
 * current and average download throughput, native and in-memory buffer lengths, latency, fragment
 * type and stream type. Points sort by timestamp, then bitrate, then fragment type value, so a
 * TreeSet keeps samples in time order and keeps apart fragments from the same instant that differ
 * in bitrate or type. equals and hashCode use the same three keys together with the base class's
 * own equality.
 */
package com.amazon.avod.playback.smoothstream.diagnostics;

import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DiagnosticDataPoint extends DataPoint {
    public final long mAverageDownloadBitsPerSecond;
    public final int mBitrate;
    @Nonnull
    public final Optional<Integer> mBitrateCap;
    @Nonnull
    public final Optional<String> mBitrateCapDescription;
    public final long mDownloadBitsPerSecond;
    public final FragmentType mFragmentType;
    public final long mInMemoryBufferInNanoseconds;
    public final long mLatencyInNanos;
    public final long mNativeBufferInNanoseconds;
    public final StreamType mStreamType;

    public DiagnosticDataPoint(@Nonnull TimeSpan timeStamp, int bitrate, @Nonnull Optional<Integer> bitrateCap, @Nonnull Optional<String> bitrateCapDescription, long downloadBitsPerSecond, long averageDownloadBitsPerSecond, long nativeBufferInNanoseconds, long inMemoryBufferInNanoseconds, @Nonnull FragmentType fragmentType, @Nonnull StreamType streamType, long latencyInNanos) {
        super(timeStamp);
        this.mBitrate = bitrate;
        // A missing cap must be passed as Optional.absent; null throws NullPointerException here.
        Preconditions.checkNotNull(bitrateCap, "bitrateCap");
        this.mBitrateCap = bitrateCap;
        Preconditions.checkNotNull(bitrateCapDescription, "bitrateCapDescription");
        this.mBitrateCapDescription = bitrateCapDescription;
        this.mDownloadBitsPerSecond = downloadBitsPerSecond;
        this.mAverageDownloadBitsPerSecond = averageDownloadBitsPerSecond;
        this.mNativeBufferInNanoseconds = nativeBufferInNanoseconds;
        this.mInMemoryBufferInNanoseconds = inMemoryBufferInNanoseconds;
        this.mFragmentType = fragmentType;
        this.mStreamType = streamType;
        this.mLatencyInNanos = latencyInNanos;
    }

    public int getBitrate() {
        return this.mBitrate;
    }

    @Override
    public int compareTo(@Nonnull DataPoint o) {
        // Comparing with any other DataPoint subclass throws IllegalArgumentException, so a sorted
        // set of these points cannot mix point types.
        Preconditions.checkArgument(o instanceof DiagnosticDataPoint, "point must be instance of DiagnosticsDataPoint");
        DiagnosticDataPoint diagnosticDataPoint = (DiagnosticDataPoint) o;
        int timeStampComparison = this.mTimeStamp.compareTo(o.mTimeStamp);
        if (timeStampComparison != 0) {
            return timeStampComparison;
        }
        // Returns the raw difference; for 3000 against 1500 it gives 1500, so the higher bitrate
        // sorts later.
        int bitrateDifference = this.mBitrate - diagnosticDataPoint.getBitrate();
        if (bitrateDifference != 0) {
            return bitrateDifference;
        }
        // When the time and bitrate tie, the fragment type's numeric value decides; a point equal
        // on all three keys counts as a duplicate in a TreeSet and is not added.
        return this.mFragmentType.getValue() - diagnosticDataPoint.mFragmentType.getValue();
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        // The base class must also report equality, on top of the three keys compared below.
        if (o == null || getClass() != o.getClass() || !super.equals(o)) {
            return false;
        }
        DiagnosticDataPoint that = (DiagnosticDataPoint) o;
        return Objects.equal(this.mTimeStamp, that.mTimeStamp) && Objects.equal(Integer.valueOf(this.mBitrate), Integer.valueOf(that.mBitrate)) && Objects.equal(this.mFragmentType, that.mFragmentType);
    }

    @Override
    public int hashCode() {
        // Mixes in super.hashCode so the hash follows the same inputs as equals, which also
        // consults the base class.
        return Arrays.hashCode(new Object[]{Integer.valueOf(super.hashCode()), this.mTimeStamp, Integer.valueOf(this.mBitrate), this.mFragmentType});
    }
}
