/*
 * Declares the tuning values for the streaming bitrate heuristic. Each value is created through
 * the base class's typed factory methods with a string key and a default, and together they cover
 * buffer thresholds, bitrate and lookup factors, buffer durations, ABR mode overrides and
 * quality-score capping. getInstance lazily builds one shared instance under the class lock, while
 * the public constructor still allows separate instances. Callers read values either through the
 * public final fields or through the getters, most of which are deprecated and return the field
 * value unchanged; getDownshiftBitrateFactor alone adds a guard that replaces non-positive values.
 */
package com.amazon.avod.content.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.content.ContentSessionConfiguration;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.media.framework.config.VideoQualityConfig;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.amazon.avod.util.DLog;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Config for streaming heuristic thresholds.
 */
public class SmoothStreamingHeuristicConfig extends VideoQualityConfig {

    /**
     * Null until the first getInstance call assigns it; getInstance is the only shown code that
     * writes it.
     */
    public static SmoothStreamingHeuristicConfig INSTANCE;

    public final ConfigurationValue<Integer> mHighThreshhold;
    public final ConfigurationValue<Integer> mLookForwardDuration;
    public final ConfigurationValue<Float> mSSPKBandwdithLookupFactor;
    public final ConfigurationValue<Float> mLookupFactor;
    public final ConfigurationValue<Integer> mLowThreshhold;
    public final ConfigurationValue<Float> mTrickmodeBitrateFactor;
    public final TimeConfigurationValue mNoDownshiftBufferDurationSeconds;
    public final TimeConfigurationValue mNoUpshiftBufferDurationSeconds;
    public final ConfigurationValue<Integer> mHeuristicOutputQualityPessimisticAverageCount;
    public final ConfigurationValue<Float> mStreamingFragmentRetryDownswitchFactor;
    public final TimeConfigurationValue mBufferedTimeRequiredToGoAboveLowestHD;
    public final TimeConfigurationValue mLowBufferControlDuration;
    public final ConfigurationValue<Set<String>> mBlacklistedComponentClassNames;

    public final ConfigurationValue<Float> mDownshiftBitrateFactor;

    public final TimeConfigurationValue mPanicModeBufferThreshold;

    public final ConfigurationValue<ContentSessionConfiguration.ABRMode> mOverrideVideoAbrMode;
    public final ConfigurationValue<ContentSessionConfiguration.ABRMode> mOverrideAudioAbrMode;
    public final ConfigurationValue<Integer> mOverrideVideoAbrInterval;

    public final ConfigurationValue<Float> mDesiredMediaQualityScore;
    public final ConfigurationValue<QualityScoreCappingStrategy> mQualityScoreCappingStrategy;

    public static synchronized SmoothStreamingHeuristicConfig getInstance(
            final DeviceConfiguration deviceConfiguration) {
        // Because the method is static synchronized, concurrent first calls create just one
        // instance. After that the deviceConfiguration argument is ignored, and every caller gets
        // the object built from the first call's argument.
        if (INSTANCE == null) {
            INSTANCE = new SmoothStreamingHeuristicConfig(deviceConfiguration);
        }
        return INSTANCE;
    }

    public SmoothStreamingHeuristicConfig(final DeviceConfiguration deviceConfiguration) {
        // The base class receives the device configuration and the "heuristic" name first, because
        // each factory call below is an inherited instance method that relies on the base part
        // being set up.
        super(deviceConfiguration, "heuristic");

        newBooleanConfigValue(
                "heuristic_enableMultiBitrateSwitch",
                true);
        mHighThreshhold = newIntConfigValue("heuristic_highThreshhold", 15);
        mLookForwardDuration = newIntConfigValue("heuristic_lookForwardDuration", 120);
        mSSPKBandwdithLookupFactor = newFloatConfigValue("heuristic_sspk_lookupFactor", 0.8f);
        mLookupFactor = newFloatConfigValue("heuristic_lookupFactor", 0.8f);
        mLowThreshhold = newIntConfigValue("heuristic_lowThreshhold", 5);
        mTrickmodeBitrateFactor =
                newFloatConfigValue("heuristic_trickModeBitrateFactor", 0.7692308f);
        // Time values pair a TimeSpan default with TimeUnit.SECONDS; the no-downshift buffer
        // defaults to 15 s and the no-upshift buffer to 10 s.
        mNoDownshiftBufferDurationSeconds =
                newTimeConfigurationValue("heuristic_noDownshiftBufferDurationSeconds",
                TimeSpan.fromSeconds(15.0), TimeUnit.SECONDS);
        mNoUpshiftBufferDurationSeconds =
                newTimeConfigurationValue("heuristic_noUpshiftBufferDurationSeconds",
                TimeSpan.fromSeconds(10.0), TimeUnit.SECONDS);
        mHeuristicOutputQualityPessimisticAverageCount =
                newIntConfigValue("heuristic_outputQualityPessimisticAverageCount", 3);
        mStreamingFragmentRetryDownswitchFactor =
                newFloatConfigValue("heuristic_streamingFragmentRetryDownswitchFactor", 0.5f);
        mBufferedTimeRequiredToGoAboveLowestHD = newTimeConfigurationValue(
                "heuristic_bufferedTimeRequiredToGoAboveLowestHDSeconds",
                TimeSpan.fromSeconds(25.0), TimeUnit.SECONDS);
        mLowBufferControlDuration =
                newTimeConfigurationValue("heuristic_lowBufferControlDuration",
                TimeSpan.fromSeconds(3.0), TimeUnit.SECONDS);
        // The default holds a single class name, and ';' is supplied to the string-set factory
        // alongside it.
        mBlacklistedComponentClassNames =
                newStringSetConfigValue("heuristic_blackListedComponentClassNames",
                "MinimalizingBitrateSelectionComponent",
                ";");

        mDownshiftBitrateFactor =
                newFloatConfigValue("heuristic_downshiftBitrateFactor", 1.0f);

        mPanicModeBufferThreshold =
                newTimeConfigurationValue("heuristic_panicModeBufferThreshold",
                TimeSpan.fromSeconds(3.0), TimeUnit.SECONDS);

        // Video defaults to HEURISTIC and audio to LEGACY_FIXED_AUDIO_BIRATE; the enum class is
        // passed so the factory yields values of the ABRMode type.
        mOverrideVideoAbrMode = newEnumConfigValue("heuristic_overrideVideoAbrMode",
                ContentSessionConfiguration.ABRMode.HEURISTIC, ContentSessionConfiguration.ABRMode.class);
        mOverrideAudioAbrMode = newEnumConfigValue("heuristic_overrideAudioAbrMode",
                ContentSessionConfiguration.ABRMode.LEGACY_FIXED_AUDIO_BIRATE, ContentSessionConfiguration.ABRMode.class);
        mOverrideVideoAbrInterval = newIntConfigValue("heuristic_overrideVideoAbrInterval", 1);

        // These two keys carry the playback_ prefix instead of heuristic_, so they do not follow
        // the naming of the other keys here. The quality score defaults to 100 and the capping
        // strategy to NO_QUALITY_SCORE.
        mDesiredMediaQualityScore = newFloatConfigValue("playback_desiredMediaQualityScore", 100f);

        mQualityScoreCappingStrategy = newEnumConfigValue("playback_qualityScoreCappingStrategy",
                QualityScoreCappingStrategy.NO_QUALITY_SCORE, QualityScoreCappingStrategy.class);
    }

    /**
     * Falls back to 1.0 when the configured value is not positive.
     */
    @Deprecated
    public float getDownshiftBitrateFactor() {
        // A configured 0 or -0.5 logs a message and yields 1.0, while a configured 0.8 passes the
        // check and 0.8 is returned. The default of 1.0 also passes unchanged.
        if (mDownshiftBitrateFactor.getValue() <= 0.0f) {
            DLog.logf("heuristic_downshiftBitrateFactor cannot be negative or 0, using 1 as default");
            return 1.0f;
        }
        return mDownshiftBitrateFactor.getValue();
    }

    @Deprecated
    public int getHighThreshhold() {
        return mHighThreshhold.getValue();
    }

    @Deprecated
    public int getLookForwardDuration() {
        return mLookForwardDuration.getValue();
    }

    @Deprecated
    public float getSSPKBandwidthLookupFactor() {
        return mSSPKBandwdithLookupFactor.getValue();
    }

    @Deprecated
    public float getLookupFactor() {
        return mLookupFactor.getValue();
    }

    @Deprecated
    public int getLowThreshhold() {
        return mLowThreshhold.getValue();
    }

    @Deprecated
    public float getTrickmodeBitrateFactor() {
        return mTrickmodeBitrateFactor.getValue();
    }

    @Deprecated
    public float getStreamingFragmentRetryDownswitchFactor() {
        return mStreamingFragmentRetryDownswitchFactor.getValue();
    }

    @Deprecated
    public int getHeuristicOutputQualityPessimisticAverageCount() {
        return mHeuristicOutputQualityPessimisticAverageCount.getValue();
    }

    /**
     * Not deprecated, unlike the getters above; it returns the configured interval, default 1,
     * with no range check.
     */
    public int getOverrideVideoAbrInterval() { return mOverrideVideoAbrInterval.getValue(); }

    /**
     * The float value is widened to double, so with the default 100f the result is 100.0.
     */
    public double getDesiredMediaQualityScore() {
        return mDesiredMediaQualityScore.getValue();
    }
}
