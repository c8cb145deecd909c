/*
 * Resolves the short-buffer heuristics settings once, at construction: each value is looked up
 * under an "sbh_" key in the override maps merged by HeuristicsConfigBase, and the value from the
 * supplied NativeShortBufferHeuristicsConfig is used when the key is absent or its string fails to
 * parse. Each resolved value is stored in a final field and returned unchanged by its getter. The
 * two validated-strategy getters are the exception: they turn stored strategy names into enum
 * ordinals. Graph settings are held as HeuristicsGraph objects, and separate getters expose their
 * X and Y arrays.
 */
package com.amazon.avod.dash.config.miyagi;

import com.amazon.avod.content.dash.quality.heuristic.HeuristicsGraph;
import com.amazon.avod.content.dash.quality.heuristic.ReviewDownloadProgressStrategy;
import com.amazon.avod.content.dash.quality.heuristic.TimeoutStrategy;
import com.amazon.avod.content.dash.quality.heuristic.shortbuffer.NativeShortBufferHeuristicsConfig;
import com.amazon.avod.util.DLog;

import java.util.Map;

/**
 * Fixed implementation for the {@link NativeShortBufferHeuristicsConfig}
 */
public class FixedNativeShortBufferHeuristicsConfig extends HeuristicsConfigBase implements
        NativeShortBufferHeuristicsConfig {
    /**
     * Every field is assigned exactly once in the constructor. Later calls to the inherited public
     * applyOverrides change the merged map but none of these values.
     */
    private final int mAudioSubtitleConcurrentDownloadRequests;
    private final int mVideoConcurrentDownloadRequests;
    private final int mNumberOfFutureFragmentsToCheck;
    private final long mAudioSubtitleDownloadTimeoutNanos;
    private final long mMinVideoDownloadTimeoutNanos;
    private final long mMaxVideoDownloadTimeoutNanos;
    private final long mVideoDownloadReservedTimeNanos;
    private final float mMinConfidence;
    private final float mMaxConfidence;
    private final float mStartConfidence;
    private final float mConfidenceStep;
    private final float mFragmentSizeOverhead;
    /**
     * The three graphs are stored whole. Each X getter and its matching Y getter return the two
     * array fields of the same HeuristicsGraph instance.
     */
    private final HeuristicsGraph mBufferDurationMillisToDrainedBandwidthRatioGraph;
    private final HeuristicsGraph mBandwidthKbpsToDrainedBandwidthRatioGraph;
    private final int mStartVideoBitrateBitsPerSecond;
    private final HeuristicsGraph mBandwidthKbpsToDrainedBandwidthRatioGraphWhenNotPlaying;
    private final long mUnReviewTimeNanos;
    private final long mVideoDownloadTimeoutWhenNotPlayingNanos;
    private final int mNumberOfLatencySamples;
    /**
     * Strategy names are kept as raw strings. They are matched against enum constant names only
     * when a validated getter is called.
     */
    private final String mTimeoutCalculationStrategy;
    private final String mReviewDownloadProgressStrategy;
    private final long mBufferThresholdToRestrictConcurrentDownloadsMillis;

    /**
     * config is dereferenced for every default, so it must not be null. appLoadOverride must also
     * be non-null because the base constructor checks it.
     */
    public FixedNativeShortBufferHeuristicsConfig(final Map<String, String> debugOverride,
                                                  final Map<String, String> sessionSettingsOverride,
                                                  final Map<String, String> appLoadOverride,
                                                  final NativeShortBufferHeuristicsConfig config) {
        super(debugOverride, sessionSettingsOverride, appLoadOverride);
        // Each lookup reads the merged override map first. For example, if the debug map holds
        // sbh_audioSubtitleConcurrentDownloadRequests=4 and the session map holds 2, the field
        // becomes 4. If the stored string is "4.5", integer parsing fails and the value from
        // config is used instead.
        mAudioSubtitleConcurrentDownloadRequests = getIntegerConfigValue("sbh_audioSubtitleConcurrentDownloadRequests", config.getAudioSubtitleConcurrentDownloadRequests());
        mVideoConcurrentDownloadRequests = getIntegerConfigValue("sbh_videoConcurrentDownloadRequests", config.getVideoConcurrentDownloadRequests());
        mNumberOfFutureFragmentsToCheck = getIntegerConfigValue("sbh_numberOfFutureFragmentsToCheck", config.getNumberOfFutureFragmentsToCheck());
        // Timeouts are parsed as whole nanoseconds with Long parsing, so a string like "2.5E9" is
        // rejected and the config value is kept.
        mAudioSubtitleDownloadTimeoutNanos = getLongConfigValue("sbh_audioSubtitleDownloadTimeoutNanos", config.getAudioSubtitleDownloadTimeoutNanos());
        mMinVideoDownloadTimeoutNanos = getLongConfigValue("sbh_minVideoDownloadTimeoutNanos", config.getMinVideoDownloadTimeoutNanos());
        mMaxVideoDownloadTimeoutNanos = getLongConfigValue("sbh_maxVideoDownloadTimeoutNanos", config.getMaxVideoDownloadTimeoutNanos());
        mVideoDownloadReservedTimeNanos = getLongConfigValue("sbh_videoDownloadReservedTimeNanos", config.getVideoDownloadReservedTimeNanos());
        // Float keys accept decimal strings such as "0.85". An unparseable string logs a warning
        // and keeps the config value.
        mMinConfidence = getFloatConfigValue("sbh_minConfidence", config.getMinConfidence());
        mMaxConfidence = getFloatConfigValue("sbh_maxConfidence", config.getMaxConfidence());
        mStartConfidence = getFloatConfigValue("sbh_startConfidence", config.getStartConfidence());
        mConfidenceStep = getFloatConfigValue("sbh_confidenceStep", config.getConfidenceStep());
        mFragmentSizeOverhead = getFloatConfigValue("sbh_fragmentSizeOverhead", config.getFragmentSizeOverhead());
        // A graph override replaces both axes at once. If the string fails to parse or yields no X
        // values, a new graph is built from config's X and Y arrays, so the two axes never come
        // from different sources.
        mBufferDurationMillisToDrainedBandwidthRatioGraph = getHeuristicsGraphConfigValue("sbh_bufferDurationMillisToDrainedBandwidthRatioGraph",
                config.getBufferDurationMillisToDrainedBandwidthRatioXVvalue(), config.getBufferDurationMillisToDrainedBandwidthRatioYVvalue());
        mBandwidthKbpsToDrainedBandwidthRatioGraph = getHeuristicsGraphConfigValue("sbh_bandwidthKbpsToDrainedBandwidthRatioGraph",
                config.getBandwidthKbpsToDrainedBandwidthRatioGraphXValue(), config.getBandwidthKbpsToDrainedBandwidthRatioGraphYValue());
        mStartVideoBitrateBitsPerSecond = getIntegerConfigValue("sbh_startVideoBitrateBitsPerSecond", config.getStartVideoBitrateBitsPerSecond());
        mBandwidthKbpsToDrainedBandwidthRatioGraphWhenNotPlaying = getHeuristicsGraphConfigValue("sbh_bandwidthKbpsToDrainedBandwidthRatioGraphWhenNotPlaying",
                config.getBandwidthKbpsToDrainedBandwidthRatioWhenNotPlayingXValue(), config.getBandwidthKbpsToDrainedBandwidthRatioWhenNotPlayingYValue());
        mUnReviewTimeNanos = getLongConfigValue("sbh_unReviewTimeNanos", config.getUnReviewTimeNanos());
        mVideoDownloadTimeoutWhenNotPlayingNanos = getLongConfigValue("sbh_videoDownloadTimeoutWhenNotPlayingNanos", config.getVideoDownloadTimeoutWhenNotPlayingNanos());
        mNumberOfLatencySamples = getIntegerConfigValue("sbh_numberOfLatencySamples", config.getNumberOfLatencySamples());
        // The base lookup rejects a null default with a NullPointerException, so config must
        // return a non-null strategy name here and on the next line.
        mTimeoutCalculationStrategy = getStringConfigValue("sbh_timeoutCalculationStrategy", config.getTimeoutCalculationStrategy());
        mReviewDownloadProgressStrategy = getStringConfigValue("sbh_reviewDownloadProgressStrategy", config.getReviewDownloadProgressStrategy());
        // The order of these lookups has no effect, because each one reads the map that the base
        // constructor has already merged.
        mBufferThresholdToRestrictConcurrentDownloadsMillis = getLongConfigValue("sbh_bufferThresholdToRestrictConcurrentDownloadsMillis", config.getBufferThresholdToRestrictConcurrentDownloadsMillis());
    }

    @Override
    public int getAudioSubtitleConcurrentDownloadRequests()
    {
        return mAudioSubtitleConcurrentDownloadRequests;
    }

    @Override
    public long getAudioSubtitleDownloadTimeoutNanos()
    {
        return mAudioSubtitleDownloadTimeoutNanos;
    }

    @Override
    public double[] getBandwidthKbpsToDrainedBandwidthRatioGraphXValue()
    {
        // Callers get the graph's own array, with no copy made here, so writing into it alters
        // what every later call returns.
        return mBandwidthKbpsToDrainedBandwidthRatioGraph.mXValues;
    }

    @Override
    public double[] getBandwidthKbpsToDrainedBandwidthRatioGraphYValue()
    {
        return mBandwidthKbpsToDrainedBandwidthRatioGraph.mYValues;
    }

    @Override
    public double[] getBandwidthKbpsToDrainedBandwidthRatioWhenNotPlayingXValue()
    {
        return mBandwidthKbpsToDrainedBandwidthRatioGraphWhenNotPlaying.mXValues;
    }

    @Override
    public double[] getBandwidthKbpsToDrainedBandwidthRatioWhenNotPlayingYValue()
    {
        return mBandwidthKbpsToDrainedBandwidthRatioGraphWhenNotPlaying.mYValues;
    }

    @Override
    public double[] getBufferDurationMillisToDrainedBandwidthRatioXVvalue()
    {
        return mBufferDurationMillisToDrainedBandwidthRatioGraph.mXValues;
    }

    @Override
    public double[] getBufferDurationMillisToDrainedBandwidthRatioYVvalue()
    {
        return mBufferDurationMillisToDrainedBandwidthRatioGraph.mYValues;
    }

    @Override
    public long getBufferThresholdToRestrictConcurrentDownloadsMillis()
    {
        return mBufferThresholdToRestrictConcurrentDownloadsMillis;
    }

    @Override
    public float getConfidenceStep()
    {
        return mConfidenceStep;
    }

    @Override
    public float getFragmentSizeOverhead()
    {
        return mFragmentSizeOverhead;
    }

    @Override
    public float getMaxConfidence()
    {
        return mMaxConfidence;
    }

    @Override
    public long getMaxVideoDownloadTimeoutNanos()
    {
        return mMaxVideoDownloadTimeoutNanos;
    }

    @Override
    public float getMinConfidence()
    {
        return mMinConfidence;
    }

    @Override
    public long getMinVideoDownloadTimeoutNanos()
    {
        return mMinVideoDownloadTimeoutNanos;
    }

    @Override
    public int getNumberOfFutureFragmentsToCheck()
    {
        return mNumberOfFutureFragmentsToCheck;
    }

    @Override
    public int getNumberOfLatencySamples()
    {
        return mNumberOfLatencySamples;
    }

    @Override
    public String getReviewDownloadProgressStrategy()
    {
        return mReviewDownloadProgressStrategy;
    }

    @Override
    public float getStartConfidence()
    {
        return mStartConfidence;
    }

    @Override
    public int getStartVideoBitrateBitsPerSecond()
    {
        return mStartVideoBitrateBitsPerSecond;
    }

    @Override
    public String getTimeoutCalculationStrategy()
    {
        return mTimeoutCalculationStrategy;
    }

    @Override
    public long getUnReviewTimeNanos()
    {
        return mUnReviewTimeNanos;
    }

    @Override
    public int getValidatedReviewDownloadProgressStrategy()
    {
        try
        {
            // valueOf needs the exact, case-sensitive constant name. The returned ordinal follows
            // the enum's declaration order, so reordering the ReviewDownloadProgressStrategy
            // constants changes the integer callers receive.
            return ReviewDownloadProgressStrategy.valueOf(getReviewDownloadProgressStrategy()).ordinal();
        }
        catch (final NullPointerException | IllegalArgumentException ex) {
            // The config value is missing or doesn't name a valid strategy,
            // so fall back to the default strategy ordinal
            DLog.exceptionf(ex, "Unable to get review download progress strategy from config, returning default");
            return 1;

        }
    }

    @Override
    public int getValidatedTimeoutStrategy()
    {
        try
        {
            // The same lookup as the review strategy: the name must match a TimeoutStrategy
            // constant exactly, and the result is that constant's declaration-order ordinal.
            return TimeoutStrategy.valueOf(getTimeoutCalculationStrategy()).ordinal();
        }
        catch (final NullPointerException | IllegalArgumentException ex) {
            // The config value is missing or doesn't name a valid strategy,
            // so fall back to the default strategy ordinal
            DLog.exceptionf(ex, "Unable to get timeout strategy from config, returning default");
            return 3;
        }
    }

    @Override
    public int getVideoConcurrentDownloadRequests()
    {
        return mVideoConcurrentDownloadRequests;
    }

    @Override
    public long getVideoDownloadReservedTimeNanos()
    {
        return mVideoDownloadReservedTimeNanos;
    }

    @Override
    public long getVideoDownloadTimeoutWhenNotPlayingNanos()
    {
        return mVideoDownloadTimeoutWhenNotPlayingNanos;
    }
}
