/*
 * Groups the settings read by the native short buffer heuristics. These cover video and
 * audio/subtitle download timeouts, concurrent request limits, confidence start, step and bounds,
 * a start video bitrate, a latency sample count and drained-bandwidth-ratio graphs given as X and
 * Y arrays.
 */
package com.amazon.avod.content.dash.quality.heuristic.shortbuffer;

/**
 * Encapsulates all native Short Buffer Heuristics config properties. Should not be used outside native Short Buffer Heuristics.
 */
public interface NativeShortBufferHeuristicsConfig {

    public float getFragmentSizeOverhead();

    /**
     * Times here are in nanoseconds, unlike getBufferThresholdToRestrictConcurrentDownloadsMillis,
     * which is in milliseconds.
     */
    public long getMinVideoDownloadTimeoutNanos();

    public long getMaxVideoDownloadTimeoutNanos();

    /**
     * The timeout and review-download-progress strategies are each exposed twice: once as a String
     * and once as an int through a getValidated method.
     */
    public String getTimeoutCalculationStrategy();

    public int getValidatedTimeoutStrategy();

    public int getNumberOfLatencySamples();

    public long getAudioSubtitleDownloadTimeoutNanos();

    public long getVideoDownloadReservedTimeNanos();

    public float getStartConfidence();

    public int getNumberOfFutureFragmentsToCheck();

    public float getConfidenceStep();

    public float getMaxConfidence();

    public float getMinConfidence();

    public String getReviewDownloadProgressStrategy();

    public int getValidatedReviewDownloadProgressStrategy();

    public int getStartVideoBitrateBitsPerSecond();

    public int getVideoConcurrentDownloadRequests();

    public int getAudioSubtitleConcurrentDownloadRequests();

    public long getBufferThresholdToRestrictConcurrentDownloadsMillis();

    public double[] getBandwidthKbpsToDrainedBandwidthRatioGraphXValue();

    public double[] getBandwidthKbpsToDrainedBandwidthRatioGraphYValue();

    public double[] getBufferDurationMillisToDrainedBandwidthRatioXVvalue();

    public double[] getBufferDurationMillisToDrainedBandwidthRatioYVvalue();

    public double[] getBandwidthKbpsToDrainedBandwidthRatioWhenNotPlayingXValue();

    public double[] getBandwidthKbpsToDrainedBandwidthRatioWhenNotPlayingYValue();

    public long getUnReviewTimeNanos();

    public long getVideoDownloadTimeoutWhenNotPlayingNanos();
}
