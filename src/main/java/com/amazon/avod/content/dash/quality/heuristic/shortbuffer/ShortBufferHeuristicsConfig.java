/*
 * Holds the tunable values for the short-buffer heuristics as named configuration entries, each
 * with a built-in default, shared through one instance in SingletonHolder. Each typed getter
 * returns its entry's value at the time of the call. Each of the three graph getters parses a
 * stored string of [x, y] pairs into a HeuristicsGraph, and falls back to parsing the default
 * string when the configured string fails to parse. ShortBufferHeuristics reads the latency sample
 * count once, in its constructor, to size its latency aggregator.
 */
package com.amazon.avod.content.dash.quality.heuristic.shortbuffer;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.content.dash.quality.heuristic.HeuristicsGraph;
import com.amazon.avod.content.dash.quality.heuristic.ReviewDownloadProgressStrategy;
import com.amazon.avod.content.dash.quality.heuristic.TimeoutStrategy;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.util.DLog;

import java.util.concurrent.TimeUnit;

/**
 * Configuration for {@link ShortBufferHeuristics}.
 */
public class ShortBufferHeuristicsConfig extends MediaConfigBase {

    /**
     * Holder-class idiom: INSTANCE is built when SingletonHolder is first initialized, which the
     * JVM does on first access.
     */
    public static class SingletonHolder {
        public static ShortBufferHeuristicsConfig INSTANCE = new ShortBufferHeuristicsConfig();

        private SingletonHolder() {}
    }

    /**
     * By default audio and subtitle streams allow 2 requests at a time, against 1 for video below.
     */
    public final ConfigurationValue<Integer> mAudioSubtitleConcurrentDownloadRequests = newIntConfigValue(
            "playback_ShortBufferHeuristicsAudioSubtitleConcurrentDownloadRequests", 2);

    public final ConfigurationValue<Integer> mVideoConcurrentDownloadRequests =
            newIntConfigValue("playback_ShortBufferHeuristicsVideoConcurrentDownloadRequests", 1);

    public final ConfigurationValue<Integer> mNumberOfFutureFragmentsToCheck =
            newIntConfigValue("playback_ShortBufferHeuristicsNumberOfFutureFragmentsToCheck", 5);

    /**
     * Time entries are given as a TimeSpan default and read in milliseconds; this one defaults to
     * 3000 ms.
     */
    public final TimeConfigurationValue mAudioSubtitleDownloadTimeout = newTimeConfigurationValue(
            "playback_ShortBufferHeuristicsAudioSubtitleTimeout", TimeSpan.fromMilliseconds(3000), TimeUnit.MILLISECONDS);

    /**
     * The default minimum of 2500 ms sits below the default maximum of 7000 ms that follows.
     */
    public final TimeConfigurationValue mMinVideoDownloadTimeout = newTimeConfigurationValue(
            "playback_ShortBufferHeuristicsMinVideoDownloadTimeout_2", TimeSpan.fromMilliseconds(2500), TimeUnit.MILLISECONDS);
    
    public final TimeConfigurationValue mMaxVideoDownloadTimeout = newTimeConfigurationValue(
            "playback_ShortBufferHeuristicsMaxVideoDownloadTimeout", TimeSpan.fromMilliseconds(7000), TimeUnit.MILLISECONDS);

    public final TimeConfigurationValue mVideoDownloadReservedTime = newTimeConfigurationValue(
            "playback_ShortBufferHeuristicsVideoDownloadReservedTime", TimeSpan.fromMilliseconds(2000), TimeUnit.MILLISECONDS);

    /**
     * The defaults span 0.2 to 0.8, with the start threshold of 0.4 between them; at the 0.025
     * step, going from 0.2 to 0.8 takes 0.6 / 0.025 = 24 steps.
     */
    public final ConfigurationValue<Float> mMinConfidence = newFloatConfigValue(
            "playback_ShortBufferHeuristicsMinConfidence", 0.2f);

    public final ConfigurationValue<Float> mMaxConfidence = newFloatConfigValue(
            "playback_ShortBufferHeuristicsMaxConfidence", 0.8f);

    public final ConfigurationValue<Float> mStartConfidence = newFloatConfigValue(
            "playback_ShortBufferHeuristicsStartConfidence", 0.4f);

    public final ConfigurationValue<Float> mConfidenceStep = newFloatConfigValue(
            "playback_ShortBufferHeuristicsConfidenceStep", 0.025f);

    public final ConfigurationValue<Float> mFragmentSizeOverhead = newFloatConfigValue(
            "playback_ShortBufferHeuristicsFragmentSizeOverhead", 1.3f);

    /**
     * Graph defaults are strings of [x, y] pairs with x ascending; here, for example, x = 4000
     * pairs with 0.5 and x = 6100 pairs with 1.3.
     */
    public final ConfigurationValue<String> mBufferDurationMillisToDrainedBandwidthRatioGraph = newStringConfigValue(
            "playback_ShortBufferHeuristicsBufferDurationMillisToDrainedBandwidthRatioGraph",
            "[ [2000, 0.1], [4000, 0.5], [5000, 1], [6000, 1], [6100, 1.3] ]");

    /**
     * Two default points: 1 at 7000 and 1.3 at 7001, so the value changes between two adjacent x
     * values.
     */
    public final ConfigurationValue<String> mBandwidthKbpsToDrainedBandwidthRatioGraph = newStringConfigValue(
            "playback_ShortBufferHeuristicsBandwidthKbpsToDrainedBandwidthRatioGraph",
            "[ [7000, 1], [7001, 1.3] ]");

    /**
     * 2500 * 1000 = 2,500,000 bits per second, which is 2.5 Mbps.
     */
    public final ConfigurationValue<Integer> mStartVideoBitrateBitsPerSecond = newIntConfigValue(
            "playback_ShortBufferHeuristicsStartVideoBitrateBitsPerSecond", 2500 * 1000);

    /**
     * Default points rise from 0.3 at x = 1000, through 0.5 at 2000, to 0.75 at 3000.
     */
    public final ConfigurationValue<String> mBandwidthKbpsToDrainedBandwidthRatioGraphWhenNotPlaying = newStringConfigValue(
            "playback_ShortBufferHeuristicsMinBandwidthAdjustRatioWhenNotPlaying",
            "[ [1000, 0.3], [2000, 0.5], [3000, 0.75] ]");

    public final TimeConfigurationValue mUnReviewTime = newTimeConfigurationValue(
            "playback_ShortBufferHeuristicsUnReviewTime", TimeSpan.fromMilliseconds(500), TimeUnit.MILLISECONDS);

    public final TimeConfigurationValue mVideoDownloadTimeoutWhenNotPlaying = newTimeConfigurationValue(
            "playback_ShortBufferHeuristicsVideoDownloadTimeoutWhenNotPlaying", TimeSpan.fromMilliseconds(8000), TimeUnit.MILLISECONDS);

    /**
     * Read only when a ShortBufferHeuristics is constructed, so a changed value affects only
     * instances built after the change.
     */
    public final ConfigurationValue<Integer> mNumberOfLatencySamples =
            newIntConfigValue("playback_ShortBufferHeuristicsNumberOfLatencySamples", 10);

    /**
     * Both enum entries take their enum class so the stored value can be mapped back to a
     * constant; the defaults are BUFFERED_DURATION and EARLY_REVIEW_DOWNLOAD_PROGRESS.
     */
    public final ConfigurationValue<TimeoutStrategy> mTimeoutCalculationStrategy =
            newEnumConfigValue("playback_ShortBufferHeuristicsTimeoutCalculationStrategy",
                    TimeoutStrategy.BUFFERED_DURATION, TimeoutStrategy.class);

    public final ConfigurationValue<ReviewDownloadProgressStrategy> mReviewDownloadProgressStrategy =
            newEnumConfigValue("playback_ShortBufferHeuristicsReviewDownloadProgressStrategy",
                    ReviewDownloadProgressStrategy.EARLY_REVIEW_DOWNLOAD_PROGRESS, ReviewDownloadProgressStrategy.class);

    /**
     * Defaults to 6000 ms, the same figure as the 6000 point in the buffer-duration graph default.
     */
    public final TimeConfigurationValue mBufferThresholdToRestrictConcurrentDownloads =
            newTimeConfigurationValue("playback_bufferThresholdToRestrictConcurrentDownloads",
                    TimeSpan.fromMilliseconds(6000), TimeUnit.MILLISECONDS);

    /**
     * Number of concurrent download requests for audio and subtitle.
     */
    public int getAudioSubtitleConcurrentDownloadRequests() {
        return mAudioSubtitleConcurrentDownloadRequests.getValue();
    }

    /**
     * Number of concurrent download requests for video.
     */
    public int getVideoConcurrentDownloadRequests() {
        return mVideoConcurrentDownloadRequests.getValue();
    }

    /**
     * Minimal confidence to consider a bitrate is sustainable.
     */
    public float getMinConfidence() {
        return mMinConfidence.getValue();
    }

    /**
     * Maximum confidence to consider a bitrate is sustainable.
     */
    public float getMaxConfidence() {
        return mMaxConfidence.getValue();
    }

    /**
     * The threshold to start upgrading bitrate if the bitrate lower by one step is sustainable.
     */
    public float getStartConfidence() {
        return mStartConfidence.getValue();
    }

    /**
     * Step of confidence changed to consider a bitrate is sustainable.
     */
    public float getConfidenceStep() {
        return mConfidenceStep.getValue();
    }

    /**
     * Overhead factor applied to fragment sizes.
     */
    public float getFragmentSizeOverhead() {
        return mFragmentSizeOverhead.getValue();
    }

    /**
     * @see HeuristicsGraph
     */
    public HeuristicsGraph getBufferDurationMillisToDrainedBandwidthRatioGraph() {
        // Passes the entry's default string as the fallback, so a malformed override still yields
        // the built-in graph.
        return getHeuristicsGraph(mBufferDurationMillisToDrainedBandwidthRatioGraph.getValue(),
                mBufferDurationMillisToDrainedBandwidthRatioGraph.getDefaultValue());
    }

    /**
     * @see HeuristicsGraph
     */
    public HeuristicsGraph getBandwidthKbpsToDrainedBandwidthRatioGraph() {
        return getHeuristicsGraph(mBandwidthKbpsToDrainedBandwidthRatioGraph.getValue(),
                mBandwidthKbpsToDrainedBandwidthRatioGraph.getDefaultValue());
    }

    /**
     * Initial bitrate for first video fragment.
     */
    public int getStartVideoBitrateBitsPerSecond() {
        return mStartVideoBitrateBitsPerSecond.getValue();
    }

    /**
     * Load graph in format of HeuristicsGraph from config, fall back to default graph if any failure occur.
     */
    public HeuristicsGraph getHeuristicsGraph(final String graphStr, final String defaultGraphStr) {
        try {
            // Any exception from parsing the configured string is logged with its message, and the
            // default is parsed instead. An exception from parsing the default is not caught here
            // and propagates to the caller.
            return HeuristicsGraph.parseHeuristicsGraphFromString(graphStr);
        } catch (final Exception e) {
            DLog.warnf(e.getMessage());
            return HeuristicsGraph.parseHeuristicsGraphFromString(defaultGraphStr);
        }
    }

    /**
     * The number of future fragments for each stream to check against current quality choice.
     */
    public int getNumberOfFutureFragmentsToCheck() {
        return mNumberOfFutureFragmentsToCheck.getValue();
    }

    /**
     * Find the minimal download speed adjust ratio based on current bandwidth when not playing.
     */
    public HeuristicsGraph getBandwidthKbpsToDrainedBandwidthRatioGraphWhenNotPlaying() {
        return getHeuristicsGraph(mBandwidthKbpsToDrainedBandwidthRatioGraphWhenNotPlaying.getValue(),
                mBandwidthKbpsToDrainedBandwidthRatioGraphWhenNotPlaying.getDefaultValue());
    }

    /**
     * This config controls how long average latency matters in short buffer heuristics.
     */
    public int getNumberOfLatencySamples() {
        return mNumberOfLatencySamples.getValue();
    }
}
