/*
 * Exposes QoE tuning values as a singleton that reads each entry from the media configuration by
 * its playerQoe_ key. When a key is unset, the default passed beside it is used. Each property
 * stores .value in its initializer, so every value is read once, when the object is first touched.
 * Later changes to the config source are not seen here. Callers reach these values through
 * QoeConfigInterface, and this object only stores them.
 */
package com.amazon.avod.content.urlvending

import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.framework.config.MediaConfigBase
import java.util.concurrent.TimeUnit

/**
 * The config values for Qoe related features.
 */
object QoeConfig : MediaConfigBase(), QoeConfigInterface {

    /**
     * The defaults differ by content type: the evaluator is on for live and off for VOD unless
     * configured otherwise.
     */
    override val isQoeEvaluatorEnabledForLive: Boolean = newBooleanConfigValue("playerQoe_isQoeEvaluatorEnabledForLive", true).value

    override val isQoeEvaluatorEnabledForVOD: Boolean = newBooleanConfigValue("playerQoe_isQoeEvaluatorEnabledForVOD", false).value

    /**
     * Off by default, so this flag stays false unless the key is set true.
     */
    override val isQoeCdnSwitchingEnabled: Boolean =
            newBooleanConfigValue("playerQoe_isQoeCdnSwitchingEnabled", false).value

    /**
     * Sample counts are read as plain Ints, and nothing here bounds them, so a zero or negative
     * configured value passes through unchanged.
     */
    override val numOfSamplesForAvgBandwidth: Int =
            newIntConfigValue("playerQoe_numOfSamplesForAvgBandwidth", 20).value

    override val numOfSamplesForAvgLatency: Int =
            newIntConfigValue("playerQoe_numOfSamplesForAvgLatency", 20).value

    override val numOfSamplesForManifestAvgLatency: Int =
            newIntConfigValue("playerQoe_numOfSamplesForManifestAvgLatency", 10).value

    override val numOfSamplesForBandwidthChangeSmoothing: Int =
            newIntConfigValue("playerQoe_numOfSamplesForBandwidthChangeSmoothing", 5).value

    override val numOfSamplesForLatencyChangeSmoothing: Int =
            newIntConfigValue("playerQoe_numOfSamplesForLatencyChangeSmoothing", 5).value

    /**
     * Defaults to a single sample, as does QoE change smoothing below, while the other smoothing
     * counts default to 3 or 5.
     */
    override val numOfSamplesForBitrateSmoothing: Int =
            newIntConfigValue("playerQoe_numOfSamplesForBitrateSmoothing", 1).value

    override val numOfSamplesForFrontBufferSizeSmoothing: Int =
            newIntConfigValue("playerQoe_numOfSamplesForFrontBufferSizeSmoothing", 5).value

    override val numOfSamplesForManifestLatencyChangeSmoothing: Int =
            newIntConfigValue("playerQoe_numOfSamplesForManifestLatencyChangeSmoothing", 3).value

    override val numOfSamplesForLatencySmoothing: Int =
            newIntConfigValue("playerQoe_numOfSamplesForLatencySmoothing", 5).value

    override val numOfSamplesForBandwidthSmoothing: Int =
            newIntConfigValue("playerQoe_numOfSamplesForBandwidthSmoothing", 5).value

    override val numOfSamplesForManifestLatencySmoothing: Int =
            newIntConfigValue("playerQoe_numOfSamplesForManifestLatencySmoothing", 3).value

    /**
     * The five-minute default is built with TimeSpan.fromMinutes and passed together with
     * TimeUnit.MINUTES.
     */
    override val windowLengthForTrackingBufferingEvent: TimeSpan =
            newTimeConfigurationValue("playerQoe_windowLengthForTrackingBufferingEvent", TimeSpan.fromMinutes(5), TimeUnit.MINUTES).value

    /**
     * Defaults to negative one, unlike the weights below, whose defaults are 0 or positive.
     */
    override val thresholdForCdnSwitching: Float =
            newFloatConfigValue("playerQoe_thresholdForCdnSwitching", -1f).value

    /**
     * Most weights default to 1. Bandwidth change defaults to 0.2, and the raw bandwidth, latency
     * and manifest latency weights default to 0.
     */
    override val bitrateWeight: Float =
            newFloatConfigValue("playerQoe_bitrateWeight", 1f).value

    override val frontBufferSizeWeight: Float =
            newFloatConfigValue("playerQoe_frontBufferSizeWeight", 1f).value

    override val bandwidthChangeWeight: Float =
            newFloatConfigValue("playerQoe_bandwidthChangeWeight", 0.2f).value

    override val latencyChangeWeight: Float =
            newFloatConfigValue("playerQoe_latencyChangeWeight", 1f).value

    override val timeSpentBufferingWeight: Float =
            newFloatConfigValue("playerQoe_timeSpentBufferingWeight", 1f).value

    override val numOfBufferingEventWeight: Float =
            newFloatConfigValue("playerQoe_numOfBufferingEventWeight", 1f).value

    override val manifestLatencyChangeWeight: Float =
            newFloatConfigValue("playerQoe_manifestLatencyChangeWeight", 1f).value

    override val bandwidthWeight: Float =
            newFloatConfigValue("playerQoe_bandwidthWeight", 0f).value

    override val latencyWeight: Float =
            newFloatConfigValue("playerQoe_latencyWeight", 0f).value

    override val manifestLatencyWeight: Float =
            newFloatConfigValue("playerQoe_manifestLatencyWeight", 0f).value

    /**
     * The enum is parsed using the QoeModelType class and falls back to
     * MODEL_USING_PLAYBACK_AND_NETWORK_FEATURES when unset.
     */
    override val qoeModelType: QoeModelType =
            newEnumConfigValue("playerQoe_modelType", QoeModelType.MODEL_USING_PLAYBACK_AND_NETWORK_FEATURES, QoeModelType::class.java).value

    override val numOfSamplesBeforeSwitching: Int =
            newIntConfigValue("playerQoe_numOfSamplesBeforeSwitching", 20).value

    /**
     * Defaults to 3 and shares the five-minute default of the window length below.
     */
    override val maxNumOfCdnSwitchesCausedByQoeWithinWindow: Int =
            newIntConfigValue("playerQoe_maxNumOfCdnSwitchesCausedByQoeWithinWindow", 3).value

    override val windowLengthForTrackingCdnSwitchesCausedByQoe: TimeSpan =
            newTimeConfigurationValue("playerQoe_windowLengthForTrackingCdnSwitchesCausedByQoe", TimeSpan.fromMinutes(5), TimeUnit.MINUTES).value

    /**
     * At 50, this is the largest default sample count in this object, against 20 for the bandwidth
     * and latency averages.
     */
    override val numOfSamplesForAvgQoe: Int =
            newIntConfigValue("playerQoe_numOfSamplesForAvgQoe", 50).value

    override val numOfSamplesForQoeChangeSmoothing: Int =
            newIntConfigValue("playerQoe_numOfSamplesForQoeChangeSmoothing", 1).value

    /**
     * Off by default, so this flag is false unless the key is set true.
     */
    override val shouldReportQoeDiagnosticEvent: Boolean =
            newBooleanConfigValue("playerQoe_shouldReportQoeDiagnosticEvent", false).value
}
