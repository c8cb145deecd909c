package com.amazon.avod.content.readytowatch;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.downloading.ContentAccessor;
import com.amazon.avod.util.DataUnit;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Provide the ready to watch calculation for Smooth Streaming.
 */
public final class SmoothStreamingReadyToWatch implements ReadyToWatch {

    public final ContentSessionContext mContext;
    public final ContentAccessor mContentAccessor;
    /**
     * Bandwidth estimate used when no average video bandwidth is available
     */
    public long mInitialBandwidthEstimationKbps;
    /**
     * Bitrate estimate used to approximate the time needed to fill the buffer
     */
    public long mInitialBitrateEstimationKbps;

    /**
     * Construct a new SmoothStreamingReadyToWatch
     *
     * @param context A context for the completing session
     * @param contentAccessor accessor that encapsulates content
     */
    public SmoothStreamingReadyToWatch(@Nonnull final ContentSessionContext context,
                                        @Nonnull final ContentAccessor contentAccessor) {
        mContext = context;
        mContentAccessor = contentAccessor;
    }

    @Override
    @Nonnull
    public ReadyToWatchResult canResumeFromTimeInNanos(final long nanosPositionInNanos) {
        return getFromTime(nanosPositionInNanos, mContext.mRequiredBufferDurationForPlaybackResume.mTimeNanoSeconds);
    }

    @Override
    @Nonnull
    public ReadyToWatchResult canStartWatchingFromTimeInNanos(final long nanosPositionInNanos) {
        return getFromTime(nanosPositionInNanos, mContext.mRequiredBufferDurationForPlaybackStart.mTimeNanoSeconds);
    }

    // Helper method to reuse shared logic between canResumeFromTimeInNanos and canStartWatchingFromTimeInNanos
    public final ReadyToWatchResult getFromTime(final long position, final long bufferDurationRequirementTimeInNanos) {
        // Find out how much data we still need to download to have the entire asset here.
        final long remainingNeededSizeInBytes = mContentAccessor.getRemainingNeededSizeInBytes();

        // Find out what the current bandwidth is so we can do calculations. If we don't have a valid
        // bandwidth reading, we fall back to the initial bandwidth estimate
        final int bandwidthBps;
        final int averageVideoBandwidthBps = mContentAccessor.getAverageVideoBandwidthBps();
        // A zero or negative average means no usable reading yet.
        if (averageVideoBandwidthBps <= 0) {
            // there will never be a non-integer bits per second value here
            bandwidthBps = (int) DataUnit.KILOBITS.toBits(mInitialBandwidthEstimationKbps);
        } else {
            bandwidthBps = averageVideoBandwidthBps;
        }

        // Now we estimate how long it will take to download the rest of the asset at the current bandwidth
        final double downloadAssetInSeconds = Long.valueOf(DataUnit.BYTES.toBits(remainingNeededSizeInBytes))
                .doubleValue() / Math.max(bandwidthBps, 1);

        // The seconds are truncated, so 20.9 s becomes 20 s.
        final long downloadAssetNanos = TimeUnit.SECONDS.toNanos((long) downloadAssetInSeconds);

        // Now, we can do a calculation to estimate when we would be ready to watch the asset. First,
        // we need to know how much data (in seconds) we already have downloaded ahead of the current
        // position
        final long downloadAmountInNanos = mContentAccessor.getDownloadedTimeAfterPositionInNanos(position);

        // If we already have so much downloaded that we can initiate playback, OR we already have it
        // all downloaded, we can make a positive recommendation
        if (downloadAmountInNanos > bufferDurationRequirementTimeInNanos ||
                mContentAccessor.isFullyDownloadedFromNanos(position)) {
            return new ReadyToWatchResult(0, downloadAssetNanos);
        }

        // Otherwise, we still don't have enough buffered. We need to decide if we'll be able to download
        // that much data before we run out of the data we already have downloaded.

        final long initialBitrateBitsPerSecond = DataUnit.KILOBITS.toBits(mInitialBitrateEstimationKbps);

        // We must convert into a unit to which we can do an equality comparison, so that's seconds
        final int durationfInSeconds = (int) TimeUnit.NANOSECONDS.toSeconds(Math.abs(bufferDurationRequirementTimeInNanos -
                downloadAmountInNanos));
        // now we need to translate that into total bytes of video bitrate
        final long totalBytes2To5Minutes = (long) (durationfInSeconds
                // we are multiplying the duration by the ratio
                // baseBitrate / bandwidth to roughly estimate the time we'll need to download
                // Read this as, if the base bitrate is half of the average bandwidth,
                // we're going to only need to buffer half the time. If they are the same,
                // we'll need to buffer 100% of the time.
                * ((double) initialBitrateBitsPerSecond / Math.max(bandwidthBps, 1)));

        // translate that into how many nanoseconds that is
        final long totalNanos2To5Minutes = TimeUnit.SECONDS.toNanos(totalBytes2To5Minutes);

        return new ReadyToWatchResult(totalNanos2To5Minutes, downloadAssetNanos);
    }

}
