/*
 * Gathers adaptive-streaming heuristics settings for the HeuristicsPlaybackConfig interface:
 * buffer thresholds, bitrate bounds, auxiliary-download limits, audio selection, algorithm names
 * and classifier parameters. The constructor hands the miyagi config map and the mux model map to
 * HeuristicsConfigBase. It then reads each setting by key through the base's typed getters,
 * passing as default a matching value from the smooth-streaming playback, live-streaming,
 * smooth-streaming heuristic or shared classifier config, or a literal for the audio pair table.
 * Every field is final, so the values are fixed once construction ends. Most interface methods
 * return a field as is; a few choose between fields by flags or test the audio mode text.
 */
package com.amazon.avod.dash.config.miyagi;

import com.amazon.avod.content.classification.ClassifierType;
import com.amazon.avod.content.config.ClassifierConfig;
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.QualityScoreCappingStrategy;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackConfig;
import com.amazon.avod.util.DataUnit;

import java.util.Map;

/**
 * Every field is public and final, so callers may read the values directly as well as through the
 * getters.
 */
public class FixedHeuristicsPlaybackConfig extends HeuristicsConfigBase implements HeuristicsPlaybackConfig {
    /**
     * Start and resume thresholds are in whole seconds; the three start values are chosen by the
     * two-flag getBufferFullnessForPlaybackStartSeconds, which checks dynamic ads before live.
     */
    public final int mBufferFullnessForPlaybackStartSeconds;
    public final int mBufferFullnessForPlaybackStartSecondsLive;
    public final int mBufferFullnessForPlaybackStartSecondsForLiveWithDynamicAds;
    public final int mBufferFullnessForPlaybackResumeSeconds;
    /**
     * Bitrate bounds are in kilobits per second, matching the Kbps suffix of their keys.
     */
    public final int maxBitrateKbps;
    public final int minBitrateKbps;
    public final int mBufferLengthForWhisperCacheSeconds;
    public final int mForwardBufferLengthSeconds;
    public final int mBackwardBufferLengthSeconds;
    public final int mDelayBehindLiveHeadSeconds;
    public final int mMaxAuxiliaryConcurrentRequests;
    public final int mMaxAuxiliaryRequestsCancellation;
    public final int mMinBandwidthToStartAuxiliaryDownloadKbps;
    public final int mMinBandwidthToMaintainAuxiliaryDownloadKbps;
    public final int mMinBufferFullnessToStartAuxiliaryDownloadSeconds;
    public final int mMinBufferFullnessToMaintainAuxiliaryDownloadSeconds;

    /**
     * A table of two-element rows read through getHeuristicsPairConfigValue; the getter hands out
     * this same array, so a write through it is seen by every later reader.
     */
    public final double[][] mAudioTransferSpeedVariationFactorToTransferSpeedSharePair;
    public final String mAudioAdaptationSetSelectionMode;
    /**
     * Compared to mAudioAdaptationSetSelectionMode without regard to case, so a configured
     * network_history_based also matches.
     */
    public static final String SERVER_SELECTION_MODE_NETWORK_HISTORY_BASED = "NETWORK_HISTORY_BASED";
    public final String mHeuristicAlgorithmVOD;
    public final String mHeuristicAlgorithmLive;
    public final int mAudioVideoDownloadSynchronizationThresholdSeconds;
    public final boolean mIsBidirectionalAudioVideoSynchronizationEnabled;
    public final boolean mIsMidstreamSwitchingEnabled;
    public final double mDesiredMediaQualityScore;
    public final QualityScoreCappingStrategy mQualityScoreCappingStrategy;
    public final ClassifierType mClassifierType;
    public final int mWindowSize;
    public final float mAlpha;

    public FixedHeuristicsPlaybackConfig(Map<String, String> miyagiConfig,
                                         Map<String, String> muxModelFile,
                                         SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig,
                                         LiveStreamingPlaybackConfig liveStreamingPlaybackConfig,
                                         SmoothStreamingHeuristicConfig smoothStreamingHeuristicConfig)  {
        // Java runs this before any assignment below, so every typed read that follows already has
        // both maps in the base class; the first argument is passed as null.
        super(null, muxModelFile, miyagiConfig);

        // The default is the heuristic config's lowest playable bitrate, converted from bits to
        // kilobits by DataUnit and rounded to the nearest whole number.
        minBitrateKbps = getIntegerConfigValue(
                "filters_minBitrateKbps",
                Math.round(DataUnit.BITS.toKiloBits(smoothStreamingHeuristicConfig.getLowestPlayableBitrate())));

        // Same conversion as the minimum, with the highest playable bitrate as the default.
        maxBitrateKbps = getIntegerConfigValue(
                  "filters_maxBitrateKbps",
                 Math.round(DataUnit.BITS.toKiloBits(smoothStreamingHeuristicConfig.getHighestPlayableBitrate())));

        // The VOD start default is the smooth-streaming config's required cache size, asked for
        // with null and reduced to seconds by getTotalSeconds; the live and dynamic-ad start
        // values below follow the same pattern from their own config fields.
        mBufferFullnessForPlaybackStartSeconds = getIntegerConfigValue(
                "buffer_bufferFullnessForPlaybackStartSeconds",
                smoothStreamingPlaybackConfig.getRequiredCacheSizeForStreamingPlayback(null).getTotalSeconds());

        mBufferFullnessForPlaybackStartSecondsLive = getIntegerConfigValue(
                "buffer_bufferFullnessForPlaybackStartSecondsLive",
                smoothStreamingPlaybackConfig.mCacheRequiredForStreamingPlaybackForLive.getValue().getTotalSeconds());

        mBufferFullnessForPlaybackStartSecondsForLiveWithDynamicAds = getIntegerConfigValue(
                "buffer_bufferFullnessForPlaybackStartSecondsWithDynamicAd",
                smoothStreamingPlaybackConfig.mCacheRequiredForStreamingPlaybackForLiveWithDynamicAds.getValue().getTotalSeconds());

        // Resume has its own key and default, separate from start, so the two thresholds can
        // differ.
        mBufferFullnessForPlaybackResumeSeconds = getIntegerConfigValue(
                "buffer_bufferFullnessForPlaybackResumeSeconds",
                smoothStreamingPlaybackConfig.getRequiredCacheSizeForResume(null).getTotalSeconds());

        mBufferLengthForWhisperCacheSeconds = getIntegerConfigValue(
                "buffer_reactiveCacheBufferLengthSeconds",
                smoothStreamingPlaybackConfig.mCacheDurationForWhisperCache.getValue().getTotalSeconds());

        mForwardBufferLengthSeconds = getIntegerConfigValue(
                "buffer_forwardBufferLengthSeconds",
                smoothStreamingPlaybackConfig.getStreamingFutureBufferSizeSeconds(null));

        mBackwardBufferLengthSeconds = getIntegerConfigValue(
                "buffer_backwardBufferLengthSeconds",
                smoothStreamingPlaybackConfig.getStreamingPastBufferSizeSeconds(null));

        // The default delay behind the live head is the live config's future buffer size in
        // seconds, not a value from the smooth-streaming config.
        mDelayBehindLiveHeadSeconds = getIntegerConfigValue(
                "buffer_delayBehindLiveHeadSeconds",
                liveStreamingPlaybackConfig.getLiveStreamingFutureBufferSizeSeconds(null));

        // The six auxiliary-download settings take their defaults from plain getters on the
        // smooth-streaming config: two request counts, then two bandwidth floors in kbps and two
        // buffer floors in seconds, each with a start level and a maintain level.
        mMaxAuxiliaryConcurrentRequests = getIntegerConfigValue(
                "auxiliaryDownload_maxAuxiliaryConcurrentRequests",
                smoothStreamingPlaybackConfig.getMaxAuxiliaryConcurrentRequests());

        mMaxAuxiliaryRequestsCancellation = getIntegerConfigValue(
                "auxiliaryDownload_maxAuxiliaryRequestsCancellation",
                smoothStreamingPlaybackConfig.getMaxAuxiliaryRequestsCancellation());

        mMinBandwidthToStartAuxiliaryDownloadKbps = getIntegerConfigValue(
                "auxiliaryDownload_minBandwidthToStartAuxiliaryDownloadKbps",
                smoothStreamingPlaybackConfig.getMinBandwidthToStartAuxiliaryDownloadKbps());

        mMinBandwidthToMaintainAuxiliaryDownloadKbps = getIntegerConfigValue(
                "auxiliaryDownload_minBandwidthToMaintainAuxiliaryDownloadKbps",
                smoothStreamingPlaybackConfig.getMinBandwidthToMaintainAuxiliaryDownloadKbps());

        mMinBufferFullnessToStartAuxiliaryDownloadSeconds = getIntegerConfigValue(
                "auxiliaryDownload_minBufferFullnessToStartAuxiliaryDownloadSeconds",
                smoothStreamingPlaybackConfig.getMinBufferFullnessToStartAuxiliaryDownloadSeconds());

        mMinBufferFullnessToMaintainAuxiliaryDownloadSeconds = getIntegerConfigValue(
                "auxiliaryDownload_minBufferFullnessToMaintainAuxiliaryDownloadSeconds",
                smoothStreamingPlaybackConfig.getMinBufferFullnessToMaintainAuxiliaryDownloadSeconds());

        // Unlike the other settings, this default is a literal table of two rows, used when the
        // key gives no value.
        mAudioTransferSpeedVariationFactorToTransferSpeedSharePair = getHeuristicsPairConfigValue(
                "audioSelection_audioTransferSpeedBpsVariationFactorToSpeedSharePair",
                new double[][] { { 0.0, 0.1 }, { 1.5, 0.2 } });

        // Kept as raw text; isNetworkHistoryBasedAudioAdaptationSetSelectionEnabled interprets it
        // later, so any other mode simply reads as not network-history based.
        mAudioAdaptationSetSelectionMode = getStringConfigValue(
                "audioSelection_audioAdaptationSetSelectionMode",
                smoothStreamingPlaybackConfig.mAudioAdaptationSetSelectionMode.getValue());

        // The algorithm defaults are enum constant names taken with name(), so both algorithm
        // fields hold Strings and getHeuristicAlgorithm returns them without converting back to
        // the enum.
        mHeuristicAlgorithmVOD = getStringConfigValue(
                "playback_heuristicAlgorithmVOD",
                smoothStreamingPlaybackConfig.mHeuristicAlgorithmVOD.getValue().name());

        mHeuristicAlgorithmLive = getStringConfigValue(
                "playback_heuristicAlgorithmLive",
                smoothStreamingPlaybackConfig.mHeuristicAlgorithmLive.getValue().name());
        // By default this is the DASH synchronisation threshold duration expressed in seconds.
        mAudioVideoDownloadSynchronizationThresholdSeconds = getIntegerConfigValue(
                "buffer_audioVideoDownloadSynchronizationThresholdSeconds",
                smoothStreamingPlaybackConfig.mDashAudioVideoDownloadSynchronizationThreshold.getValue().getTotalSeconds());

        mIsBidirectionalAudioVideoSynchronizationEnabled = getBooleanConfigValue(
                "buffer_isBidirectionalAudioVideoSynchronizationEnabled",
                smoothStreamingPlaybackConfig.mIsBidirectionalAudioVideoSynchronizationEnabled.getValue());

        mIsMidstreamSwitchingEnabled = getBooleanConfigValue("playback_midstreamSwitchingEnabled",
                smoothStreamingPlaybackConfig.mMidstreamSwitchingEnabled.getValue());
        // The desired quality score falls back to the heuristic config's value when the key is
        // absent.
        mDesiredMediaQualityScore = getDoubleConfigValue("filters_desiredMediaQualityScore",
                smoothStreamingHeuristicConfig.getDesiredMediaQualityScore());
        // Read as a QualityScoreCappingStrategy constant, with the enum class passed so the base
        // can match the text, defaulting to the heuristic config's current strategy.
        mQualityScoreCappingStrategy = getEnumConfigValue("filters_qualityScoreCappingStrategy",
                smoothStreamingHeuristicConfig.mQualityScoreCappingStrategy.getValue(), QualityScoreCappingStrategy.class);
        // The classifier has no config of its own here; the shared classifier config gives the defaults.
        final ClassifierConfig classifierConfig = ClassifierConfig.INSTANCE;
        // The classifier type, window size and alpha share the classifierParameters_ key prefix;
        // alpha is read as a float to match getAlpha.
        mClassifierType = getEnumConfigValue("classifierParameters_type",
                classifierConfig.mClassifierType.getValue(), ClassifierType.class);
        mWindowSize = getIntegerConfigValue("classifierParameters_windowSize", classifierConfig.getWindowSize());
        mAlpha = getFloatConfigValue("classifierParameters_alpha", classifierConfig.getClassifierAlpha());
    }

    /**
     * Hands the overrides to the base class's applyOverrides, tagged as HEURISTICS_ENGINE
     * overrides.
     */
    @Override
    public void applyHeuristicsEngineOverrides(final Map<String, String> heuristicsEnginesOverrides) {
        applyOverrides(heuristicsEnginesOverrides, HeuristicsConfigBase.OverrideType.HEURISTICS_ENGINE);
    }

    @Override
    public boolean isMidstreamSwitchingEnabled() {
        return mIsMidstreamSwitchingEnabled;
    }

    @Override
    public double getDesiredMediaQualityScore() {
        return mDesiredMediaQualityScore;
    }

    @Override
    public QualityScoreCappingStrategy getQualityScoreCappingStrategy() {
        return mQualityScoreCappingStrategy;
    }

    @Override
    public ClassifierType getClassifierType() {
        return mClassifierType;
    }

    @Override
    public int getWindowSize() {
        return mWindowSize;
    }

    @Override
    public float getAlpha() {
        return mAlpha;
    }

    /**
     * Dynamic ads are checked first, so (true, false) and (true, true) both return the dynamic-ad
     * value; (false, true) gives the live value and (false, false) the VOD value.
     */
    @Override
    public int getBufferFullnessForPlaybackStartSeconds(boolean hasDynamicAds, boolean isLive) {
        if (hasDynamicAds) {
            return mBufferFullnessForPlaybackStartSecondsForLiveWithDynamicAds;
        } else if (isLive) {
            return mBufferFullnessForPlaybackStartSecondsLive;
        }

        return mBufferFullnessForPlaybackStartSeconds;
    }

    /**
     * Same result as the two-flag overload with both flags false: the VOD start threshold.
     */
    @Override
    public int getBufferFullnessForPlaybackStartSeconds() {
        return mBufferFullnessForPlaybackStartSeconds;
    }

    @Override
    public int getBufferFullnessForPlaybackResumeSeconds() {
        return mBufferFullnessForPlaybackResumeSeconds;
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
    public int getBufferLengthForWhisperCacheSeconds() {
        return mBufferLengthForWhisperCacheSeconds;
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
    public int getDelayBehindLiveHeadSeconds() {
        return mDelayBehindLiveHeadSeconds;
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

    @Override
    public double[][] getAudioTransferSpeedVariationFactorToTransferSpeedSharePair() {
        return mAudioTransferSpeedVariationFactorToTransferSpeedSharePair;
    }

    /**
     * A null mode gives false, since equalsIgnoreCase returns false for null;
     * Network_History_Based gives true.
     */
    @Override
    public boolean isNetworkHistoryBasedAudioAdaptationSetSelectionEnabled() {
        return SERVER_SELECTION_MODE_NETWORK_HISTORY_BASED.equalsIgnoreCase(mAudioAdaptationSetSelectionMode);
    }

    /**
     * True selects the live algorithm name, false the VOD one.
     */
    @Override
    public String getHeuristicAlgorithm(boolean isLive) {
        return isLive ? mHeuristicAlgorithmLive : mHeuristicAlgorithmVOD;
    }

    @Override
    public int getAudioVideoDownloadSynchronizationThresholdSeconds() {
        return mAudioVideoDownloadSynchronizationThresholdSeconds;
    }

    @Override
    public boolean isBidirectionalAudioVideoSynchronizationEnabled() {
        return mIsBidirectionalAudioVideoSynchronizationEnabled;
    }
}
