/*
 * Presents the ShortBufferHeuristicsConfig settings in the flat form the
 * NativeShortBufferHeuristicsConfig interface expects. Durations become nanosecond or millisecond
 * longs, graphs become separate x and y arrays, and enum settings are exposed both as names and as
 * validated ordinals. Every getter reads the wrapped config on each call, so later changes to it
 * are seen. The validated getters fall back to fixed defaults when a name is missing or unknown,
 * instead of throwing.
 */
package com.amazon.avod.content.dash.quality.heuristic.shortbuffer;

import com.amazon.avod.content.dash.quality.heuristic.ReviewDownloadProgressStrategy;
import com.amazon.avod.content.dash.quality.heuristic.TimeoutStrategy;
import com.amazon.avod.util.DLog;

/**
 * A native heuristic config for /G2S2 reading from an underlying ShortBufferHeuristicsConfig
 */
public class G2S2NativeShortBufferHeuristicsConfig implements NativeShortBufferHeuristicsConfig {

    /**
     * JVM class initialization creates INSTANCE on first access to this holder, wrapping the
     * shared ShortBufferHeuristicsConfig singleton.
     */
    public static class SingletonHolder {
        public static final G2S2NativeShortBufferHeuristicsConfig INSTANCE
                = new G2S2NativeShortBufferHeuristicsConfig(ShortBufferHeuristicsConfig.SingletonHolder.INSTANCE);

        private SingletonHolder() {}
    }

    public final ShortBufferHeuristicsConfig mConfig;

    public G2S2NativeShortBufferHeuristicsConfig(final ShortBufferHeuristicsConfig config) {
        mConfig = config;
    }

    /**
     * Maps the configured name back to an ordinal through valueOf. A null value, which makes
     * name() throw NullPointerException, or an unknown name yields EARLY_REVIEW_DOWNLOAD_PROGRESS,
     * ordinal 1.
     */
    @Override
    public int getValidatedReviewDownloadProgressStrategy() {
        try {
            return ReviewDownloadProgressStrategy.valueOf(
                    getReviewDownloadProgressStrategy()).ordinal();
        } catch (final NullPointerException | IllegalArgumentException e) {
            DLog.exceptionf(e, "Unable to get review download progress strategy from config, returning default");
            return ReviewDownloadProgressStrategy.EARLY_REVIEW_DOWNLOAD_PROGRESS.ordinal();
        }
    }

    /**
     * Same pattern as the review strategy; failures yield BUFFERED_DURATION, ordinal 3.
     */
    @Override
    public int getValidatedTimeoutStrategy() {
        try {
            return TimeoutStrategy.valueOf(
                    getTimeoutCalculationStrategy()).ordinal();
        } catch (final NullPointerException | IllegalArgumentException e) {
            DLog.exceptionf(e, "Unable to get timeout strategy from config, returning default");
            return TimeoutStrategy.BUFFERED_DURATION.ordinal();
        }
    }

    @Override
    public int getAudioSubtitleConcurrentDownloadRequests() {
        return mConfig.getAudioSubtitleConcurrentDownloadRequests();
    }

    @Override
    public long getAudioSubtitleDownloadTimeoutNanos() {
        return mConfig.mAudioSubtitleDownloadTimeout.getValue().mTimeNanoSeconds;
    }

    @Override
    public double[] getBandwidthKbpsToDrainedBandwidthRatioGraphXValue() {
        // The x and y getters fetch the same graph separately, and callers pair the two arrays by
        // index.
        return mConfig.getBandwidthKbpsToDrainedBandwidthRatioGraph().mXValues;
    }

    @Override
    public double[] getBandwidthKbpsToDrainedBandwidthRatioGraphYValue() {
        return mConfig.getBandwidthKbpsToDrainedBandwidthRatioGraph().mYValues;
    }

    @Override
    public double[] getBandwidthKbpsToDrainedBandwidthRatioWhenNotPlayingXValue() {
        return mConfig.getBandwidthKbpsToDrainedBandwidthRatioGraphWhenNotPlaying().mXValues;
    }

    @Override
    public double[] getBandwidthKbpsToDrainedBandwidthRatioWhenNotPlayingYValue() {
        return mConfig.getBandwidthKbpsToDrainedBandwidthRatioGraphWhenNotPlaying().mYValues;
    }

    /**
     * The x/y pair for the buffer-duration graph, in milliseconds against drained-bandwidth ratio,
     * matched by index like the other graphs.
     */
    @Override
    public double[] getBufferDurationMillisToDrainedBandwidthRatioXVvalue() {
        return mConfig.getBufferDurationMillisToDrainedBandwidthRatioGraph().mXValues;
    }

    @Override
    public double[] getBufferDurationMillisToDrainedBandwidthRatioYVvalue() {
        return mConfig.getBufferDurationMillisToDrainedBandwidthRatioGraph().mYValues;
    }

    @Override
    public long getBufferThresholdToRestrictConcurrentDownloadsMillis() {
        // Unlike the other durations, this one is returned in milliseconds.
        return mConfig.mBufferThresholdToRestrictConcurrentDownloads.getValue().getTotalMilliseconds();
    }

    @Override
    public float getConfidenceStep() {
        return mConfig.getConfidenceStep();
    }

    @Override
    public float getFragmentSizeOverhead() {
        return mConfig.getFragmentSizeOverhead();
    }

    @Override
    public float getMaxConfidence() {
        return mConfig.getMaxConfidence();
    }

    @Override
    public long getMaxVideoDownloadTimeoutNanos() {
        return mConfig.mMaxVideoDownloadTimeout.getValue().mTimeNanoSeconds;
    }

    @Override
    public float getMinConfidence() {
        return mConfig.getMinConfidence();
    }

    @Override
    public long getMinVideoDownloadTimeoutNanos() {
        return mConfig.mMinVideoDownloadTimeout.getValue().mTimeNanoSeconds;
    }

    @Override
    public int getNumberOfFutureFragmentsToCheck() {
        return mConfig.getNumberOfFutureFragmentsToCheck();
    }

    @Override
    public int getNumberOfLatencySamples() {
        return mConfig.getNumberOfLatencySamples();
    }

    @Override
    public String getReviewDownloadProgressStrategy() {
        // Throws NullPointerException if no value is set; the validated getter above catches that.
        return mConfig.mReviewDownloadProgressStrategy.getValue().name();
    }

    @Override
    public float getStartConfidence() {
        return mConfig.getStartConfidence();
    }

    @Override
    public int getStartVideoBitrateBitsPerSecond() {
        return mConfig.getStartVideoBitrateBitsPerSecond();
    }

    @Override
    public String getTimeoutCalculationStrategy() {
        return mConfig.mTimeoutCalculationStrategy.getValue().name();
    }

    @Override
    public long getUnReviewTimeNanos() {
        return mConfig.mUnReviewTime.getValue().mTimeNanoSeconds;
    }

    @Override
    public int getVideoConcurrentDownloadRequests() {
        return mConfig.getVideoConcurrentDownloadRequests();
    }

    @Override
    public long getVideoDownloadReservedTimeNanos() {
        return mConfig.mVideoDownloadReservedTime.getValue().mTimeNanoSeconds;
    }

    @Override
    public long getVideoDownloadTimeoutWhenNotPlayingNanos() {
        return mConfig.mVideoDownloadTimeoutWhenNotPlaying.getValue().mTimeNanoSeconds;
    }
}
