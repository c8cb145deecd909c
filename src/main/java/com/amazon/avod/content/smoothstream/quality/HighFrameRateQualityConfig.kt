/*
 * Holds the server-set and internal settings for high frame rate playback: the frame rate
 * thresholds, the burst and continual frame-drop windows, the static and dynamic bitrate and
 * resolution caps per codec, and the restart and fallback toggles. Each SERVER value is read
 * through .value once, when the Kotlin object is first accessed, and stays fixed for the life of
 * the process. Each INTERNAL value is kept as a ConfigurationValue handle rather than a snapshot,
 * so callers read it through the handle each time.
 */
package com.amazon.avod.content.smoothstream.quality

import amazon.android.config.ConfigType
import amazon.android.config.ConfigurationValue
import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.framework.config.MediaConfigBase
import java.util.concurrent.TimeUnit

/**
 * Config for high frame rate content qualities.
 */
object HighFrameRateQualityConfig : MediaConfigBase() {

    /**
     * Frame rate threshold used when evaluating renderer performance before HFR playback.
     * highFrameRateThreshold is the threshold at which content counts as high frame rate.
     */
    val minimumFrameRateRendererPerformanceEvaluation: Float =
        newFloatConfigValue("playback_minimumFrameRateRendererPerformanceEvaluation", 10.0F, ConfigType.SERVER).value

    val highFrameRateThreshold: Float = newFloatConfigValue("playback_highFrameRateThreshold", 45.0F, ConfigType.SERVER).value

    /**
     * Whether HFR bitrate and resolution caps are applied to live content.
     */
    @JvmField
    val shouldApplyHFRCappingLive: Boolean =
        newBooleanConfigValue("playback_shouldApplyHFRCappingLive", true, ConfigType.SERVER).value

    /**
     * Whether HFR bitrate and resolution caps are applied to non-live content.
     */
    @JvmField
    val shouldApplyHFRCappingNonLive: Boolean =
            newBooleanConfigValue("playback_shouldApplyHFRCappingNonLive", false, ConfigType.SERVER).value

    /**
     * Whether the player should apply the dynamic HFR bitrate and resolution caps.
     */
    @JvmField
    val shouldApplyDynamicQualityCap: Boolean =
            newBooleanConfigValue("playback_shouldApplyDynamicQualityCap", false, ConfigType.SERVER).value

    /**
     * Defaults to false, so the HFR performance evaluator stays off unless the server turns it on.
     */
    @JvmField
    val isHFRPerformanceEvaluatorEnabled: Boolean =
        newBooleanConfigValue("playback_isHFRPerformanceEvaluatorEnabled", false, ConfigType.SERVER).value

    /**
     * Whether burst frame drops are tracked during HFR playback.
     */
    @JvmField
    val shouldTrackFrameDropBurst: Boolean =
        newBooleanConfigValue("playback_shouldTrackFrameDropBurst", true, ConfigType.SERVER).value

    /**
     * The TimeUnit.MILLISECONDS argument means a server value is read in milliseconds, so 15000
     * gives a 15 second window. The default is given as a TimeSpan of 30 seconds.
     */
    @JvmField
    val burstFrameDropWindowLength: TimeSpan =
        newTimeConfigurationValue("playback_burstFrameDropWindowLengthMillis", TimeSpan.fromSeconds(30.0),
                TimeUnit.MILLISECONDS, ConfigType.SERVER).value

    /**
     * Defaults to 3 for the burst window, against 10 for the continual window.
     */
    val burstFrameDropWindowThreshold: Int =
        newIntConfigValue("playback_burstFrameDropWindowThreshold", 3, ConfigType.SERVER).value

    /**
     * Defaults to 30F, six times the 5.0F continual default, so a burst needs a much higher share
     * of drops to count.
     */
    val burstFrameDropDetectionPercentage: Float =
        newFloatConfigValue("playback_burstFrameDropDetectionPercentage", 30F, ConfigType.SERVER).value

    /**
     * Whether continual frame drops are tracked during HFR playback.
     */
    @JvmField
    val shouldTrackFrameDropContinual: Boolean =
        newBooleanConfigValue("playback_shouldTrackFrameDropContinual", true, ConfigType.SERVER).value

    /**
     * Read in milliseconds like the burst window, with the same 30 second default.
     */
    @JvmField
    val continualFrameDropWindowLength: TimeSpan =
        newTimeConfigurationValue("playback_continualFrameDropWindowLengthMillis", TimeSpan.fromSeconds(30.0),
                TimeUnit.MILLISECONDS, ConfigType.SERVER).value

    /**
     * Defaults to 10, a higher count than the burst threshold of 3.
     */
    val continualFrameDropWindowThreshold: Int =
        newIntConfigValue("playback_continualFrameDropWindowThreshold", 10, ConfigType.SERVER).value

    /**
     * Defaults to 5.0F, the lower share of the two frame-drop detection settings.
     */
    val continualFrameDropDetectionPercentage: Float =
        newFloatConfigValue("playback_continualFrameDropDetectionPercentage", 5.0F, ConfigType.SERVER).value

    /**
     * Static and dynamic HFR bitrate and resolution caps.
     */

    val avcHfrStaticStreamingBitrateCap: Int =
        newIntConfigValue("playback_avcHfrStreamingBitrateCap_static", 50000000, ConfigType.SERVER).value

    /**
     * Matches the AVC static default of 50000000, so both codecs start with the same cap.
     */
    val hevcHfrStaticStreamingBitrateCap: Int =
        newIntConfigValue("playback_hevcHfrStreamingBitrateCap_static", 50000000, ConfigType.SERVER).value

    /**
     * This is INTERNAL and kept as a handle, unlike the static SERVER caps, which are frozen at
     * initialization.
     */
    @JvmField
    val avcHfrDynamicStreamingBitrateCap: ConfigurationValue<Int> =
        newIntConfigValue("playback_avcHfrStreamingBitrateCap_dynamic", 50000000, ConfigType.INTERNAL)

    /**
     * This is the HEVC counterpart of the AVC dynamic cap, with the same default and the same
     * handle form.
     */
    @JvmField
    val hevcHfrDynamicStreamingBitrateCap: ConfigurationValue<Int> =
        newIntConfigValue("playback_hevcHfrStreamingBitrateCap_dynamic", 50000000, ConfigType.INTERNAL)

    /**
     * The cap is stored as a plain String with the default "ULTRA_HD", so any caller comparing it
     * against resolutions must convert it.
     */
    @JvmField
    val avcHfrStaticStreamingResolutionCap: String =
        newStringConfigValue("playback_avcHfrStreamingResolutionCap_static", "ULTRA_HD", ConfigType.SERVER).value

    /**
     * Same default as the AVC static resolution cap.
     */
    @JvmField
    val hevcHfrStaticStreamingResolutionCap: String =
        newStringConfigValue("playback_hevcHfrStreamingResolutionCap_static", "ULTRA_HD", ConfigType.SERVER).value

    /**
     * Kept as a handle so the cap is read at use time, which matches how the dynamic bitrate caps
     * are held.
     */
    @JvmField
    val avcHfrDynamicStreamingResolutionCap: ConfigurationValue<String> =
        newStringConfigValue("playback_avcHfrStreamingResolutionCap_dynamic", "ULTRA_HD",
                ConfigType.INTERNAL)

    /**
     * This is the HEVC twin of the dynamic AVC resolution cap, with the same "ULTRA_HD" default.
     */
    @JvmField
    val hevcHfrDynamicStreamingResolutionCap: ConfigurationValue<String> =
        newStringConfigValue("playback_hevcHfrStreamingResolutionCap_dynamic", "ULTRA_HD",
                ConfigType.INTERNAL)

    /**
     * Defaults to false, so SD high frame rate fallback is off unless the server enables it.
     */
    @JvmField
    val isSDHighFrameRateFallbackAllowed: Boolean =
        newBooleanConfigValue("playback_isSDHighFrameRateFallbackAllowed", false, ConfigType.SERVER).value

    /**
     * Defaults to true.
     */
    @JvmField
    val shouldReportAllFrameDropAnomalies: Boolean =
        newBooleanConfigValue("playback_shouldReportAllFrameDropAnomalies", true, ConfigType.SERVER).value

    /**
     * Toggle for restarting the player when an HFR performance anomaly is detected.
     */
    @JvmField
    val isPlayerRestartOnHFRPerformanceAnomalyEnabled: Boolean =
        newBooleanConfigValue("playback_isPlayerRestartOnHFRPerformanceAnomalyEnabled", true, ConfigType.SERVER).value

    /**
     * Defaults to true, like the restart toggle for performance anomalies above.
     */
    @JvmField
    val shouldRestartPlayerOnHFRDynamicCapping: Boolean =
        newBooleanConfigValue("playback_shouldRestartPlayerOnHFRDynamicCapping", true, ConfigType.SERVER).value

    /**
     * Whether the frame drop performance evaluator allows HFR playback.
     */
    @JvmField
    val isHFRPlaybackAllowedByPerfEvaluator: ConfigurationValue<Boolean> =
        newBooleanConfigValue("playback_isHFRPlaybackAllowedByPerfEvaluator", true, ConfigType.INTERNAL)

    /**
     *  Clear state values for this config.
     */
    @JvmField
    val clearStateConfig: String = newStringConfigValue("highFrameRateQualityConfig_clearStateConfig", "TRY_0", ConfigType.SERVER).value
    /**
     * This is the INTERNAL partner of the SERVER clearStateConfig, defaulting to "NA" against that
     * one's "TRY_0". It is kept as a handle, so it is read at use time rather than frozen at
     * initialization.
     */
    @JvmField
    val clearStateInternalConfig: ConfigurationValue<String> = newStringConfigValue("highFrameRateQualityConfig_clearStateInternalConfig", "NA",
            ConfigType.INTERNAL)
}
