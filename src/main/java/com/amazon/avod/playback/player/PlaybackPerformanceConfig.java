package com.amazon.avod.playback.player;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;

import java.util.concurrent.TimeUnit;

/**
 * This Config controls performance and FPS measurement statistics.
 */
public class PlaybackPerformanceConfig extends MediaConfigBase {

    /**
     * Created eagerly when the class loads. The private constructor keeps it the only instance.
     */
    public static final PlaybackPerformanceConfig INSTANCE = new PlaybackPerformanceConfig();

    /** Time window that we will track performance over */
    public final TimeConfigurationValue mPerformanceAnalysisWindow =
            newTimeConfigurationValue(
                    "playback_performanceAnalysisWindowInMillis",
                    /* Default */ TimeSpan.fromMilliseconds(5000),
                    TimeUnit.MILLISECONDS);

    /** Time window we will sample performance at within the Performance Analysis Window */
    public final TimeConfigurationValue mPerformanceSamplingFrequency =
            newTimeConfigurationValue(
                    "playback_performanceSamplingFrequencyInMillis",
                    /* Default */ TimeSpan.fromMilliseconds(1000),
                    TimeUnit.MILLISECONDS);

    /** Penalizes the source based on the number of dropped AV samples */
    public final ConfigurationValue<Float> mSourceDropCoefficient =
            newFloatConfigValue(
                    "playback_sourceDropCoefficient",
                    /* Default */ 3f);

    /** Penalizes the Codec based on the number of dropped AV samples */
    public final ConfigurationValue<Float> mCodecDropCoefficient =
            newFloatConfigValue(
                    "playback_codecDropCoefficient",
                    /* Default */ 2f);

    /** Penalizes the Renderer based on the number of dropped AV samples */
    public final ConfigurationValue<Float> mRenderDropCoefficient =
            newFloatConfigValue(
                    "playback_renderDropCoefficient",
                    /* Default */ 2f);

    /** Penalizes the Source based on the amount of time spent */
    public final ConfigurationValue<Float> mSourceTimeCoefficient =
            newFloatConfigValue(
                    "playback_sourceTimeCoefficient",
                    /* Default */ 1.5f);

    /** Penalizes the Codec based on the amount of time spent */
    public final ConfigurationValue<Float> mCodecTimeCoefficient =
            newFloatConfigValue(
                    "playback_codecTimeCoefficient",
                    /* Default */ 1f);

    /** Penalizes the Renderer based on the amount of time spent */
    public final ConfigurationValue<Float> mRenderTimeCoefficient =
            newFloatConfigValue(
                    "playback_renderTimeCoefficient",
                    /* Default */ 1f);

    /** Multiplied by the Sum of Jittered AV samples */
    public final ConfigurationValue<Float> mJitterNumCoefficient =
            newFloatConfigValue(
                    "playback_jitterNumCoefficient",
                    /* Default */ 2f);

    /** Performance penalty threshold for a single sample */
    public final ConfigurationValue<Float> mSinglePerfSampleThreshold =
            newFloatConfigValue(
                    "playback_singlePerfSampleThreshold",
                    /* Default */ 25f);

    /**
     * Drops weigh more than time by default: source 3 against 1.5, codec and renderer 2 against 1
     * each.
     */
    public float getCodecDropCoefficient() {
        return mCodecDropCoefficient.getValue();
    }

    public float getCodecTimeCoefficient() {
        return mCodecTimeCoefficient.getValue();
    }

    /**
     * Getters may sit above these fields: instance fields are set during construction, before any
     * getter can be called on INSTANCE.
     */
    public float getCriticalPerfThreshold() {
        return mCriticalPerfThreshold.getValue();
    }

    public float getJitterNumCoefficient() {
        return mJitterNumCoefficient.getValue();
    }

    /**
     * Defaults rise from minor 25 to major 50 to critical 75. Nothing here keeps that order if the
     * source changes one of them.
     */
    public float getMajorPerfThreshold() {
        return mMajorPerfThreshold.getValue();
    }

    public float getMinorPerfThreshold() {
        return mMinorPerfThreshold.getValue();
    }

    /**
     * The defaults give 5000 / 1000 = 5 samples per analysis window. A sampling interval longer
     * than the window would yield less than one sample.
     */
    public TimeSpan getPerformanceSamplingFrequency() {
        return mPerformanceSamplingFrequency.getValue();
    }

    public float getRenderDropCoefficient() {
        return mRenderDropCoefficient.getValue();
    }

    public float getRenderTimeCoefficient() {
        return mRenderTimeCoefficient.getValue();
    }

    /**
     * Same default, 25, as the minor threshold, but this one applies to a single sample rather
     * than to the multi-sample total.
     */
    public float getSinglePerfSampleThreshold() {
        return mSinglePerfSampleThreshold.getValue();
    }

    public float getSourceDropCoefficient() {
        return mSourceDropCoefficient.getValue();
    }

    public float getSourceTimeCoefficient() {
        return mSourceTimeCoefficient.getValue();
    }

    /** Critical threshold for the multi-sample performance total */
    public final ConfigurationValue<Float> mCriticalPerfThreshold =
            newFloatConfigValue(
                    "playback_criticalPerfThreshold",
                    /* Default */ 75f);

    /** Major threshold for the multi-sample performance total */
    public final ConfigurationValue<Float> mMajorPerfThreshold =
            newFloatConfigValue(
                    "playback_majorPerfThreshold",
                    /* Default */ 50f);

    /** Minor threshold for the multi-sample performance total */
    public final ConfigurationValue<Float> mMinorPerfThreshold =
            newFloatConfigValue(
                    "playback_minorPerfThreshold",
                    /* Default */ 25f);

    // Just to prevent instantiation of this singleton class
    private PlaybackPerformanceConfig() {}
}
