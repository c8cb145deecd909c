/*
 * Builds a read-only set of adaptive-streaming heuristics settings for DASH playback. The
 * constructor computes each setting by looking up a key in the inherited configuration maps, using
 * a default taken from the smooth-streaming, live-streaming, heuristic or classifier config
 * objects. Most results are stored once in final fields, so they are fixed when the object is
 * built. Only the three buffer getters that read resume, start and whisper-cache sizes do their
 * lookup on every call. A few getters then interpret the stored values, choosing between live and
 * on-demand values or parsing stored strings back into enums.
 */
package com.amazon.avod.dash.config.miyagi;

import com.amazon.avod.content.classification.ClassifierType;
import com.amazon.avod.content.config.ClassifierConfig;
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.QualityScoreCappingStrategy;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackConfig;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Preconditions;

import java.util.Map;

/**
 * Heuristics playback configuration whose values can be overridden through configuration maps.
 */
public class OverridableHeuristicsPlaybackConfig extends HeuristicsConfigBase implements HeuristicsPlaybackConfig {
    /**
     * Compared with equalsIgnoreCase, so any letter case of this mode string turns network-history
     * audio selection on.
     */
    private static final String SERVER_SELECTION_MODE_NETWORK_HISTORY_BASED = "NETWORK_HISTORY_BASED";

    /**
     * Kept only for the buffer getters that compute their defaults at call time; every other
     * setting reads its source object once in the constructor.
     */
    private final SmoothStreamingPlaybackConfig mSmoothStreamingPlaybackConfig;
    private final int minBitrateKbps;
    private final int maxBitrateKbps;
    private final double desiredMediaQualityScore;
    /**
     * Stored as a string, not as the enum, and only parsed when getQualityScoreCappingStrategy is
     * called, so a bad override cannot make construction fail.
     */
    private final String qualityScoreCappingStrategy;

    private final int mBufferFullnessForPlaybackStartSecondsLive;
    private final int mBufferFullnessForPlaybackStartSecondsForLiveWithDynamicAds;
    private final int mForwardBufferLengthSeconds;
    private final int mBackwardBufferLengthSeconds;
    private final int mDelayBehindLiveHeadSeconds;
    private final int mMaxAuxiliaryConcurrentRequests;
    private final int mMaxAuxiliaryRequestsCancellation;
    private final int mMinBandwidthToStartAuxiliaryDownloadKbps;
    private final int mMinBandwidthToMaintainAuxiliaryDownloadKbps;
    private final int mMinBufferFullnessToStartAuxiliaryDownloadSeconds;
    private final int mMinBufferFullnessToMaintainAuxiliaryDownloadSeconds;
    /**
     * A table of number pairs, one inner array per pair; the default has two rows.
     */
    private final double[][] mAudioTransferSpeedVariationFactorToTransferSpeedSharePair;
    /**
     * Held as a raw string; isNetworkHistoryBasedAudioAdaptationSetSelectionEnabled turns it into
     * a boolean.
     */
    private final String mAudioAdaptationSetSelectionMode;
    private final String mHeuristicAlgorithmVOD;
    private final boolean mIsMidstreamSwitchingEnabled;
    private final String mHeuristicAlgorithmLive;
    private final int mAudioVideoDownloadSynchronizationThresholdSeconds;
    private final boolean mIsBidirectionalAudioVideoSynchronizationEnabled;
    /**
     * Parsed from a string by getEnumConfigValue against ClassifierType, with the classifier
     * config's own value as the default.
     */
    private final ClassifierType mClassifierType;
    /**
     * Boxed types, but getWindowSize and getAlpha return primitives, so a null stored here would
     * throw NullPointerException when unboxed.
     */
    private final Integer mWindowSize;
    private final Float mAlpha;

    /**
     * Reads every cached setting in this order. smoothStreamingPlaybackConfig is checked for null,
     * but liveStreamingConfig, smoothStreamingHeuristicConfig and classifierConfig are
     * dereferenced without a check, so a null for any of them fails while defaults are being
     * computed.
     */
    public OverridableHeuristicsPlaybackConfig(final Map<String, String> cachedDownloadConfig,
                                               final Map<String, String> heuristicsEngineOverrides,
                                               final Map<String, String> diagnosticsOverrides,
                                               final SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig,
                                               final LiveStreamingPlaybackConfig liveStreamingConfig,
                                               final SmoothStreamingHeuristicConfig smoothStreamingHeuristicConfig,
                                               final ClassifierConfig classifierConfig) {
        // Must run first, because every get...ConfigValue call below reads the maps held by the
        // base class.
        super(cachedDownloadConfig, heuristicsEngineOverrides, diagnosticsOverrides);
        // Checked up front so a null fails here with a clear message rather than partway through
        // the field setup.
        Preconditions.checkNotNull(smoothStreamingPlaybackConfig, "smoothStreamingHeuristicConfig");

        mSmoothStreamingPlaybackConfig = smoothStreamingPlaybackConfig;

        // The default is converted from bits to kilobits and rounded to the nearest int.
        this.minBitrateKbps = getIntegerConfigValue(
                "filters_minBitrateKbps",
                Math.round(DataUnit.BITS.toKiloBits(smoothStreamingHeuristicConfig.getLowestPlayableBitrate())));

        // Same conversion as the minimum: for example, a default that converts to 399.6 kilobits
        // rounds to 400.
        this.maxBitrateKbps = getIntegerConfigValue(
                "filters_maxBitrateKbps",
                Math.round(DataUnit.BITS.toKiloBits(smoothStreamingHeuristicConfig.getHighestPlayableBitrate())));

        this.desiredMediaQualityScore = getDoubleConfigValue(
                "filters_desiredMediaQualityScore",
                smoothStreamingHeuristicConfig.getDesiredMediaQualityScore());

        // The default is the enum constant's name(), so it can be parsed back with valueOf in
        // getQualityScoreCappingStrategy.
        this.qualityScoreCappingStrategy = getStringConfigValue(
                "filters_qualityScoreCappingStrategy",
                smoothStreamingHeuristicConfig.mQualityScoreCappingStrategy.getValue().name());

        // Default durations are reduced to whole seconds with getTotalSeconds before being used as
        // integer defaults.
        mBufferFullnessForPlaybackStartSecondsLive =
                getIntegerConfigValue("buffer_bufferFullnessForPlaybackStartSecondsLive",
                        smoothStreamingPlaybackConfig.mCacheRequiredForStreamingPlaybackForLive
                                .getValue().getTotalSeconds());

        // Only returned by the two-flag start getter when the HLS dynamic-ads flag is set.
        mBufferFullnessForPlaybackStartSecondsForLiveWithDynamicAds =
                getIntegerConfigValue("buffer_bufferFullnessForPlaybackStartSecondsWithDynamicAd",
                        smoothStreamingPlaybackConfig.mCacheRequiredForStreamingPlaybackForLiveWithDynamicAds
                                .getValue().getTotalSeconds());

        // The null argument is passed straight to the source config's getter; what it chooses for
        // null is decided there.
        mForwardBufferLengthSeconds =
                getIntegerConfigValue("buffer_forwardBufferLengthSeconds",
                        smoothStreamingPlaybackConfig.getStreamingFutureBufferSizeSeconds(null));

        mBackwardBufferLengthSeconds =
                getIntegerConfigValue("buffer_backwardBufferLengthSeconds",
                        smoothStreamingPlaybackConfig.getStreamingPastBufferSizeSeconds(null));

        // The default comes from the live config's future buffer size, not from a separate delay
        // setting.
        mDelayBehindLiveHeadSeconds =
                getIntegerConfigValue("buffer_delayBehindLiveHeadSeconds",
                        liveStreamingConfig.getLiveStreamingFutureBufferSizeSeconds(null));

        mMaxAuxiliaryConcurrentRequests =
                getIntegerConfigValue("auxiliaryDownload_maxAuxiliaryConcurrentRequests",
                        smoothStreamingPlaybackConfig.getMaxAuxiliaryConcurrentRequests());

        mMaxAuxiliaryRequestsCancellation =
                getIntegerConfigValue("auxiliaryDownload_maxAuxiliaryRequestsCancellation",
                        smoothStreamingPlaybackConfig.getMaxAuxiliaryRequestsCancellation());

        mMinBandwidthToStartAuxiliaryDownloadKbps =
                getIntegerConfigValue("auxiliaryDownload_minBandwidthToStartAuxiliaryDownloadKbps",
                        smoothStreamingPlaybackConfig.getMinBandwidthToStartAuxiliaryDownloadKbps());

        mMinBandwidthToMaintainAuxiliaryDownloadKbps =
                getIntegerConfigValue("auxiliaryDownload_minBandwidthToMaintainAuxiliaryDownloadKbps",
                        smoothStreamingPlaybackConfig.getMinBandwidthToMaintainAuxiliaryDownloadKbps());

        mMinBufferFullnessToStartAuxiliaryDownloadSeconds =
                getIntegerConfigValue("auxiliaryDownload_minBufferFullnessToStartAuxiliaryDownloadSeconds",
                        smoothStreamingPlaybackConfig.getMinBufferFullnessToStartAuxiliaryDownloadSeconds());

        mMinBufferFullnessToMaintainAuxiliaryDownloadSeconds =
                getIntegerConfigValue("auxiliaryDownload_minBufferFullnessToMaintainAuxiliaryDownloadSeconds",
                        smoothStreamingPlaybackConfig.getMinBufferFullnessToMaintainAuxiliaryDownloadSeconds());

        // Unlike the other settings, this default is a literal here and not taken from a source
        // config.
        mAudioTransferSpeedVariationFactorToTransferSpeedSharePair =
                getHeuristicsPairConfigValue("audioSelection_audioTransferSpeedBpsVariationFactorToSpeedSharePair",
                        new double[][] {{0.0, 0.1}, {1.5, 0.2}});

        mAudioAdaptationSetSelectionMode = getStringConfigValue(
                "audioSelection_audioAdaptationSetSelectionMode",
                smoothStreamingPlaybackConfig.mAudioAdaptationSetSelectionMode.getValue());

        // Both algorithm names are stored as enum constant names and returned as strings by
        // getHeuristicAlgorithm, without being parsed.
        mHeuristicAlgorithmVOD = getStringConfigValue(
                "playback_heuristicAlgorithmVOD",
                smoothStreamingPlaybackConfig.mHeuristicAlgorithmVOD.getValue().name());

        mIsMidstreamSwitchingEnabled = getBooleanConfigValue(
                "playback_midstreamSwitchingEnabled",
                smoothStreamingPlaybackConfig.mMidstreamSwitchingEnabled.getValue());

        mHeuristicAlgorithmLive = getStringConfigValue(
                "playback_heuristicAlgorithmLive",
                smoothStreamingPlaybackConfig.mHeuristicAlgorithmLive.getValue().name());

        mAudioVideoDownloadSynchronizationThresholdSeconds =
                getIntegerConfigValue("buffer_audioVideoDownloadSynchronizationThresholdSeconds",
                        smoothStreamingPlaybackConfig.mDashAudioVideoDownloadSynchronizationThreshold
                                .getValue().getTotalSeconds());

        mIsBidirectionalAudioVideoSynchronizationEnabled =
                getBooleanConfigValue("buffer_isBidirectionalAudioVideoSynchronizationEnabled",
                        smoothStreamingPlaybackConfig.mIsBidirectionalAudioVideoSynchronizationEnabled.getValue());

        // Takes the target enum class so the string value can be resolved to a ClassifierType
        // constant.
        mClassifierType = getEnumConfigValue("classifierParameters_type",
                classifierConfig.mClassifierType.getValue(), ClassifierType.class);

        // Auto-boxed into the Integer field; the getter unboxes it again.
        mWindowSize = getIntegerConfigValue("classifierParameters_windowSize",
                classifierConfig.getWindowSize());

        mAlpha = getFloatConfigValue("classifierParameters_alpha",
                classifierConfig.getClassifierAlpha());
    }

    /**
     * Passes the new map to the base class as HEURISTICS_ENGINE overrides. Because most fields are
     * final and already set, only the three buffer getters that look up their value on each call
     * can see the result.
     */
    @Override
    public void applyHeuristicsEngineOverrides(final Map<String, String> heuristicsEnginesOverrides) {
        applyOverrides(heuristicsEnginesOverrides, HeuristicsConfigBase.OverrideType.HEURISTICS_ENGINE);
    }

    /**
     * Computes its value on every call instead of caching it, calling the source config's
     * getRequiredCacheSizeForResume(null) each time for the default.
     */
    @Override
    public int getBufferFullnessForPlaybackResumeSeconds() {
        return getIntegerConfigValue(
                "buffer_bufferFullnessForPlaybackResumeSeconds",
                mSmoothStreamingPlaybackConfig.getRequiredCacheSizeForResume(null).getTotalSeconds());
    }

    /**
     * The on-demand start threshold; the two-flag overload falls back to this when neither flag is
     * set.
     */
    @Override
    public int getBufferFullnessForPlaybackStartSeconds() {
        return getIntegerConfigValue(
                "buffer_bufferFullnessForPlaybackStartSeconds",
                mSmoothStreamingPlaybackConfig.getRequiredCacheSizeForStreamingPlayback(null).getTotalSeconds());
    }

    /**
     * Also looked up on each call; note the key name differs from the method name.
     */
    @Override
    public int getBufferLengthForWhisperCacheSeconds() {
        return getIntegerConfigValue(
                "buffer_reactiveCacheBufferLengthSeconds",
                mSmoothStreamingPlaybackConfig.getRequiredCacheSizeForWhisperCache(null).getTotalSeconds());
    }

    @Override
    public int getMinBitrateKbps() {
        return minBitrateKbps;
    }

    @Override
    public int getMaxBitrateKbps() {
        return maxBitrateKbps;
    }

    @Override
    public double getDesiredMediaQualityScore() {
        return desiredMediaQualityScore;
    }

    /**
     * The dynamic-ads flag takes priority over the live flag: (true, false) and (true, true) both
     * return the dynamic-ads value, (false, true) returns the live value, and (false, false) does
     * a fresh lookup of the on-demand value.
     */
    @Override
    public int getBufferFullnessForPlaybackStartSeconds(final boolean hasHLSDynamicAds, final boolean isLiveService) {
        if (hasHLSDynamicAds) {
            return mBufferFullnessForPlaybackStartSecondsForLiveWithDynamicAds;
        } else if (isLiveService) {
            return mBufferFullnessForPlaybackStartSecondsLive;
        } else {
            return getBufferFullnessForPlaybackStartSeconds();
        }
    }

    @Override
    public int getForwardBufferLengthSeconds() {
        return mForwardBufferLengthSeconds;
    }

    @Override
    public int getBackwardBufferLengthSeconds() {
        return mBackwardBufferLengthSeconds;
    }

    @Override
    public int getMaxAuxiliaryConcurrentRequests() {
        return mMaxAuxiliaryConcurrentRequests;
    }

    @Override
    public int getMaxAuxiliaryRequestsCancellation() {
        return mMaxAuxiliaryRequestsCancellation;
    }

    @Override
    public int getMinBandwidthToStartAuxiliaryDownloadKbps() {
        return mMinBandwidthToStartAuxiliaryDownloadKbps;
    }

    @Override
    public int getMinBandwidthToMaintainAuxiliaryDownloadKbps() {
        return mMinBandwidthToMaintainAuxiliaryDownloadKbps;
    }

    @Override
    public int getMinBufferFullnessToStartAuxiliaryDownloadSeconds() {
        return mMinBufferFullnessToStartAuxiliaryDownloadSeconds;
    }

    @Override
    public int getMinBufferFullnessToMaintainAuxiliaryDownloadSeconds() {
        return mMinBufferFullnessToMaintainAuxiliaryDownloadSeconds;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that changes it changes it for
     * every later caller.
     */
    @Override
    public double[][] getAudioTransferSpeedVariationFactorToTransferSpeedSharePair() {
        return mAudioTransferSpeedVariationFactorToTransferSpeedSharePair;
    }

    /**
     * False when the mode string is null or any value other than the constant, since
     * equalsIgnoreCase is called on the constant and only matches that text.
     */
    @Override
    public boolean isNetworkHistoryBasedAudioAdaptationSetSelectionEnabled() {
        return SERVER_SELECTION_MODE_NETWORK_HISTORY_BASED.equalsIgnoreCase(mAudioAdaptationSetSelectionMode);
    }

    /**
     * Picks the live algorithm when isLiveService is true, otherwise the on-demand one; both are
     * already resolved at construction.
     */
    @Override
    public String getHeuristicAlgorithm(final boolean isLiveService) {
        return isLiveService ? mHeuristicAlgorithmLive : mHeuristicAlgorithmVOD;
    }

    @Override
    public boolean isMidstreamSwitchingEnabled() {
        return mIsMidstreamSwitchingEnabled;
    }

    @Override
    public int getAudioVideoDownloadSynchronizationThresholdSeconds() {
        return mAudioVideoDownloadSynchronizationThresholdSeconds;
    }

    @Override
    public boolean isBidirectionalAudioVideoSynchronizationEnabled() {
        return mIsBidirectionalAudioVideoSynchronizationEnabled;
    }

    @Override
    public QualityScoreCappingStrategy getQualityScoreCappingStrategy() {
        // Unknown or missing values fall back to NO_QUALITY_SCORE
        if (qualityScoreCappingStrategy != null) {
            // valueOf matches exact constant names with the same case, so "no_quality_score" in
            // lowercase fails here and falls through to the default.
            try {
                return QualityScoreCappingStrategy.valueOf(qualityScoreCappingStrategy);
            } catch (Throwable e) {
                // The parse failure is only logged, never rethrown, and the lookup is repeated and
                // may log again on each call.
                DLog.warnf("Unable to map " + qualityScoreCappingStrategy
                        + " string to QualityScoreCappingStrategy enum, returning default");
            }
        }
        // Reached when the stored string is null or could not be parsed.
        return QualityScoreCappingStrategy.NO_QUALITY_SCORE;
    }

    @Override
    public int getDelayBehindLiveHeadSeconds() {
        return mDelayBehindLiveHeadSeconds;
    }

    @Override
    public ClassifierType getClassifierType() {
        return mClassifierType;
    }

    /**
     * Unboxes the stored Integer on every call.
     */
    @Override
    public int getWindowSize() {
        return mWindowSize;
    }

    /**
     * Unboxes the stored Float; the value is whatever the override or the classifier config
     * supplied, with no range check here.
     */
    @Override
    public float getAlpha() {
        return mAlpha;
    }
}
