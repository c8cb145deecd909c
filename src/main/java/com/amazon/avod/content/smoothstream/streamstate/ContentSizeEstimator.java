package com.amazon.avod.content.smoothstream.streamstate;

import com.amazon.avod.content.LocalContentState;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.util.DataUnit;

import java.util.concurrent.TimeUnit;

/**
 * Estimates the size of fully downloading content.
 *
 * This assumes a full, continuous stream for the duration of a smoothstream with 4k overhead
 * per chunk on top of the configured fragment overhead.
 */
public class ContentSizeEstimator implements LocalContentState {

    /**
     * Time buffer of +/- 1ms used to determine if content is fully downloaded.
     */
    public static final long DELTA_TIME_IN_NANOS = TimeUnit.MILLISECONDS.toNanos(1L);

    public final long mCachedStreamSizeBytes;
    public final long mStreamDurationInNanoseconds;
    public final StreamReaderState mStreamState;
    public final boolean mIsLive;

    /**
     * Creates a new estimator
     * @param streamState State of the stream
     * @param streamDurationInNanos Movie time duration in nanoseconds
     * @param currentBitrate Current selected bitrate (in bits per second)
     * @param numChunks Number of chunks in the related stream index
     * @param perFragmentOverheadBytes Configured overhead of each fragment in bytes, added to a fixed 4096 bytes.
     * @param isLive Whether the content is live
     */
    public ContentSizeEstimator(final StreamReaderState streamState,
                                final long streamDurationInNanos,
                                final int currentBitrate,
                                final int numChunks,
                                final int perFragmentOverheadBytes,
                                final boolean isLive) {
        mStreamState = streamState;
        mStreamDurationInNanoseconds = streamDurationInNanos;
        // Example: 1000 bytes configured over 100 chunks gives (1000 + 4096) * 100 = 509,600
        // bytes.
        final long fragmentOverheadBytes = (perFragmentOverheadBytes + 4096L) * numChunks;
        // The duration is truncated to whole seconds. Example: 2,000,000 bps is 250,000 bytes per
        // second, and over 600 s that is 150,000,000 bytes.
        final long fragmentBitrate = TimeUnit.NANOSECONDS.toSeconds(streamDurationInNanos) * DataUnit.BITS.toBytes(currentBitrate);
        mCachedStreamSizeBytes = fragmentOverheadBytes + fragmentBitrate;
        mIsLive = isLive;
    }

    @Override
    public long getDownloadedTimeAfterPositionInNanos(final long currentPositionNanos) {
        return mStreamState.getDurationAfterPositionInNanos(currentPositionNanos);
    }

    @Override
    public long getFirstAvailableTimeInNanos() {
        final SmoothStreamingURI firstChunk = mStreamState.getEarliestExistingUri();
        // 0 when no segment exists.
        return firstChunk == null ? 0 : firstChunk.getPresentationTimeInNanos();
    }

    @Override
    public long getLastAvailableTimeInNanos() {
        final SmoothStreamingURI lastChunk = mStreamState.getLatestExistingUri();
        if (lastChunk == null) {
            return 0;
        } else {
            final long lastPositionNanos = lastChunk.getPresentationTimeInNanos();
            final long lastDurationNanos = lastChunk.getDurationInNanos();
            return lastDurationNanos + lastPositionNanos;
        }
    }

    @Override
    public long getRemainingNeededSizeInBytes() {
        final double percentCachingRemaining;
        if (mIsLive) {
            // Live content always reports the full estimate as remaining.
            percentCachingRemaining = 0.0d;
        } else {
            // Measures the span from the first to the last available chunk, ignoring gaps, in
            // whole seconds. Example: 300 s of a 600 s stream leaves half the estimate.
            final long downloadedDiff = getFirstAvailableTimeInNanos() - getLastAvailableTimeInNanos();
            percentCachingRemaining = (double) TimeUnit.NANOSECONDS.toSeconds(Math.abs(downloadedDiff)) / (double) TimeUnit.NANOSECONDS.toSeconds(mStreamDurationInNanoseconds);
        }

        // The cast truncates toward zero.
        return (long) ((1 - percentCachingRemaining) * mCachedStreamSizeBytes);
    }

    @Override
    public long getTotalNeededSizeInBytes() {
        return mCachedStreamSizeBytes;
    }

    @Override
    public boolean isFullyDownloadedFromNanos(final long startTime) {
        // True when the contiguous block after startTime is within 1 ms of the stream end.
        // Example: a 600 s stream from 100 s needs about 500 s downloaded.
        final long durationAfterStart = mStreamState.getDurationAfterPositionInNanos(startTime);
        final long timeWantToBeFullyDownloaded = Math.abs(mStreamDurationInNanoseconds - startTime);
        return (DELTA_TIME_IN_NANOS > Math.abs(durationAfterStart - timeWantToBeFullyDownloaded));
    }
}
