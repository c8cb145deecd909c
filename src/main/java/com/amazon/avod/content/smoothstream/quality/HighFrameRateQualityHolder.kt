package com.amazon.avod.content.smoothstream.quality

import android.annotation.SuppressLint

import com.amazon.avod.media.ExternalFourCCMapper
import com.amazon.avod.media.VideoResolution
import com.amazon.avod.media.VideoResolution.ResolutionBand
import com.amazon.avod.media.VideoStreamType
import com.amazon.avod.util.DLog

import java.util.concurrent.ConcurrentHashMap

/**
 * HighFrameRateQualityHolder is central point for storing and accessing dynamic
 * and/or static configurations required for identifying and performing quality capping/restriction
 * in HFR smooth streaming.
 */
object HighFrameRateQualityHolder : HighFrameRateQualityHolderInterface {

    /**
     * The vals below copy their config values once, when this object is first accessed, so later
     * config changes do not reach them. The dynamic caps are different: they are read through
     * .value on every call.
     */
    val config = HighFrameRateQualityConfig
    /**
     * Defines a threshold [minimumFrameRateRendererPerformanceEvaluation] for Renderer
     * performance evaluation criteria.
     */
    private val minimumFrameRateRendererPerformanceEvaluation =
            config.minimumFrameRateRendererPerformanceEvaluation
    /**
     * If enabled, Renderer performance is evaluated and capping is performed accordingly.
     */
    private val isHFRPerformanceEvaluatorEnabled =
            HighFrameRateQualityConfig.isHFRPerformanceEvaluatorEnabled
    /**
     * [highFrameRateThreshold] defines the frame rate value from which a playback
     * is considered as HFR.
     */
    private val highFrameRateThreshold =
            config.highFrameRateThreshold
    /**
     * Whether to apply Dynamic Quality cap or not.
     */
    private val shouldApplyDynamicQualityCap =
            HighFrameRateQualityConfig.shouldApplyDynamicQualityCap
    /**
     * Whether to apply HFR Resolution Capping for Live HFR titles or not.
     */
    private val shouldApplyHFRCappingLive =
        HighFrameRateQualityConfig.shouldApplyHFRCappingLive
    /**
     * Whether to apply HFR Resolution Capping for NonLive HFR titles or not.
     */
    private val shouldApplyHFRCappingNonLive =
        HighFrameRateQualityConfig.shouldApplyHFRCappingNonLive
    /**
     * Whether the reporting of burst frame drop anomaly should be enabled or not.
     */
    private val shouldTrackFrameDropBurst =
            HighFrameRateQualityConfig.shouldTrackFrameDropBurst
    /**
     * Window length used for evaluating burst frame drops.
     */
    val burstFrameDropWindowLength =
            HighFrameRateQualityConfig.burstFrameDropWindowLength
    /**
     * Burst frame drop count threshold within the burst frame drop window.
     */
    private val burstFrameDropWindowThreshold =
            config.burstFrameDropWindowThreshold
    /**
     * [burstFrameDropDetectionPercentage] defines the percentage for burst frame drop anomaly.
     */
    private val burstFrameDropDetectionPercentage =
            config.burstFrameDropDetectionPercentage
    /**
     * Whether the reporting of continual frame drops anomaly should be enabled or not.
     */
    private val shouldTrackFrameDropContinual =
            HighFrameRateQualityConfig.shouldTrackFrameDropContinual
    /**
     * Window length used for evaluating continual frame drops.
     */
    val continualFrameDropWindowLength =
            HighFrameRateQualityConfig.continualFrameDropWindowLength
    /**
     * Continual frame drop count threshold within the continual frame drop window.
     */
    private val continualFrameDropWindowThreshold =
            config.continualFrameDropWindowThreshold
    /**
     * [continualFrameDropDetectionPercentage] defines the percentage for continuous frame drop anomaly.
     */
    private val continualFrameDropDetectionPercentage =
            config.continualFrameDropDetectionPercentage
    /**
     * Whether the reporting of enabling fallback to Standard Definition when undergoing
     * anomaly of frame drops should be enabled or not.
     */
    private val isSDHighFrameRateFallbackAllowed =
            HighFrameRateQualityConfig.isSDHighFrameRateFallbackAllowed
    /**
     * Whether the reporting of all frame drops anomaly should be enabled or not.
     * This includes both burst and continuous frame drops anomalies.
     */
    private val shouldReportAllFrameDropAnomalies =
            HighFrameRateQualityConfig.shouldReportAllFrameDropAnomalies
    /**
     * If enabled and HFR performance issue/anomaly is detected then the player is restarted.
     */
    private val isPlayerRestartOnHFRPerformanceAnomalyEnabled =
            HighFrameRateQualityConfig.isPlayerRestartOnHFRPerformanceAnomalyEnabled
    /**
     *  Whether the player should be restarted when HFR dynamic capping is applied.
     */
    private val shouldRestartPlayerOnHFRDynamicCapping =
        HighFrameRateQualityConfig.shouldRestartPlayerOnHFRDynamicCapping
    /**
     * [QUALITY_CAPPING_UPDATE_LISTENERS_LIST] It holds all Bitrate Capping listeners
     * that will be used to notify changes in Bitrate & Resolution Capping
     */
    private val QUALITY_CAPPING_UPDATE_LISTENERS_LIST: MutableList<QualityCappingUpdateListener>
    /**
     * bitrateResolutionMap stores AVC Bitrate and Resolution mapping for
     * performance evaluation
     */
    private val avcBitrateResolutionMap = ConcurrentHashMap<Int, VideoResolution>()
    /**
     * bitrateResolutionMap stores HEVC Bitrate and Resolution mapping for
     * performance evaluation
     */
    private val hevcBitrateResolutionMap = ConcurrentHashMap<Int, VideoResolution>()

    /**
     * The dynamic caps are reset only when clearStateConfig differs from the stored
     * clearStateInternalConfig. The stored value is then updated to match, so the reset runs once
     * per change of clearStateConfig and not on every start. The 50000000 written here is the same
     * figure getBitrateCap uses when dynamic capping is off.
     */
    init {
        /** Initialize states **/
        QUALITY_CAPPING_UPDATE_LISTENERS_LIST = ArrayList()
        if (HighFrameRateQualityConfig.clearStateInternalConfig.value != HighFrameRateQualityConfig.clearStateConfig) {
            HighFrameRateQualityConfig.clearStateInternalConfig.updateValue(HighFrameRateQualityConfig.clearStateConfig)
            HighFrameRateQualityConfig.avcHfrDynamicStreamingBitrateCap.updateValue(50000000)
            HighFrameRateQualityConfig.hevcHfrDynamicStreamingBitrateCap.updateValue(50000000)
            HighFrameRateQualityConfig.avcHfrDynamicStreamingResolutionCap.updateValue("ULTRA_HD")
            HighFrameRateQualityConfig.hevcHfrDynamicStreamingResolutionCap.updateValue("ULTRA_HD")
            // Within this object, only this reset sets the flag back to true. After
            // disableHFRPlaybackForPerfIssues it stays false until clearStateConfig changes.
            HighFrameRateQualityConfig.isHFRPlaybackAllowedByPerfEvaluator.updateValue(true)
        }
    }

    /**
     * @return - If HFR playback is enabled by dynamic configuration variable i.e [isHFRPlaybackAllowedByPerfEvaluator].
     * This dynamic configuration variable is cleared by [disableHFRPlaybackForPerfIssues].
     */
    override fun isHFRPlaybackAllowedByPerfEvaluator(): Boolean {
        // Read on every call, so a disable from disableHFRPlaybackForPerfIssues is seen
        // immediately.
        return HighFrameRateQualityConfig.isHFRPlaybackAllowedByPerfEvaluator.value
    }

    /**
     * To disable HFR playback it updates the dynamic configuration variable to false
     * i.e., [HighFrameRateQualityConfig.isHFRPlaybackAllowedByPerfEvaluator].
     */
    override fun disableHFRPlaybackForPerfIssues() {
        HighFrameRateQualityConfig.isHFRPlaybackAllowedByPerfEvaluator.updateValue(false)
    }

    /**
     * @return - If HFR dynamic quality cap is enabled i.e [shouldApplyDynamicQualityCap].
     */
    override fun getShouldApplyDynamicQualityCap(): Boolean {
        return shouldApplyDynamicQualityCap
    }

    override fun getShouldApplyHFRCappingLive(): Boolean {
        return shouldApplyHFRCappingLive
    }

    override fun getShouldApplyHFRCappingNonLive(): Boolean {
        return shouldApplyHFRCappingNonLive
    }
    /**
     * @return - If player should be restarted when HFR dynamic capping is applied.
     */
    override fun getShouldRestartPlayerOnHFRDynamicCapping(): Boolean {
        return shouldRestartPlayerOnHFRDynamicCapping
    }
    /**
     * @return - If HFR playback performance evaluator is enabled or not.
     */
    override fun isHFRPerformanceEvaluatorEnabled(): Boolean {
        return isHFRPerformanceEvaluatorEnabled
    }

    /**
     * @return - Threshold used for Renderer performance evaluation.
     */
    override fun getMinimumFrameRateRendererPerformanceEvaluation(): Float {
        return minimumFrameRateRendererPerformanceEvaluation
    }

    /**
     * @return - If player play back frame rate is considered as HFR or not.
     */
    override fun isHighFrameRate(playbackFrameRate: Float): Boolean {
        // The threshold is inclusive. With a threshold of 50, a rate of 50.0 counts as HFR and
        // 49.9 does not.
        return playbackFrameRate >= highFrameRateThreshold
    }

    /**
     * @return - If we consider reporting for burst frame drop anomalies.
     */
    override fun getShouldTrackFrameDropBurst(): Boolean {
        return shouldTrackFrameDropBurst
    }

    /**
     * @return - Burst frame drop count threshold within the burst frame drop window.
     */
    override fun getBurstFrameDropWindowThreshold(): Int {
        return burstFrameDropWindowThreshold
    }

    /**
     * @return - Percentage for burst frame drop anomaly.
     */
    override fun getBurstFrameDropDetectionPercentage(): Float {
        return burstFrameDropDetectionPercentage
    }

    /**
     * @return - If we consider reporting for continual frame drop anomalies.
     */
    override fun getShouldTrackFrameDropContinual(): Boolean {
        return shouldTrackFrameDropContinual
    }

    /**
     * @return - Continual frame drop count threshold within the continual frame drop window.
     */
    override fun getContinualFrameDropWindowThreshold(): Int {
        return continualFrameDropWindowThreshold
    }

    /**
     * @return - Percentage for continual frame drop anomaly.
     */
    override fun getContinualFrameDropDetectionPercentage(): Float {
        return continualFrameDropDetectionPercentage
    }

    /**
     * @return - If player can fallback to Standard Definition on discovery of anomaly of frame drops.
     */
    override fun isSDHighFrameRateFallbackAllowed(): Boolean {
        return isSDHighFrameRateFallbackAllowed
    }

    /**
     * @return - If we consider reporting for all frame drops anomalies, both continual and burst.
     */
    override fun getShouldReportAllFrameDropAnomalies(): Boolean {
        return shouldReportAllFrameDropAnomalies
    }

    /**
     * @return - If player restart on HFR performance anomaly is enabled.
     */
    override fun isPlayerRestartOnHFRPerformanceAnomalyEnabled(): Boolean {
        return isPlayerRestartOnHFRPerformanceAnomalyEnabled
    }

    /**
     * This utility function stores the mapping between Bitrate and Resolution for the given codec.
     * @param bitrate
     * @param fourCC
     */
    override fun addBitrateResolutionMapping(bitrate: Int, width: Int, height: Int, fourCC: String) {
        // Only the exact H264 and H265 fourCC strings are stored; any other codec is ignored. A
        // later call with the same bitrate replaces the earlier resolution.
        if (fourCC == VideoStreamType.H264.fourCC)
            avcBitrateResolutionMap[bitrate] = VideoResolution(width, height, -1.0)
        else if (fourCC == VideoStreamType.H265.fourCC)
            hevcBitrateResolutionMap[bitrate] = VideoResolution(width, height, -1.0)
    }

    /**
     * @return Mapping for [Bitrate, Resolution] of AVC.
     */
    override fun getAvcBitrateResolutionMap(): Map<Int, VideoResolution> {
        // This returns the live concurrent map, so callers see later additions and clears.
        return avcBitrateResolutionMap
    }

    /**
     * @return Mapping for [Bitrate, Resolution] of HEVC.
     */
    override fun getHevcBitrateResolutionMap(): Map<Int, VideoResolution> {
        return hevcBitrateResolutionMap
    }

    /**
     * Returns UNKNOWN if the codec maps to neither H264 nor H265. It also returns UNKNOWN if the
     * stored string is not an exact, case-sensitive ResolutionBand name such as "ULTRA_HD".
     */
    override fun getDynamicResolutionCap(fourCC: String): ResolutionBand {
        var dynamicResValue = ResolutionBand.UNKNOWN
        val dynResCap = when (ExternalFourCCMapper.mapVideoCodecToStreamType(fourCC)) {
            VideoStreamType.H264 -> HighFrameRateQualityConfig.avcHfrDynamicStreamingResolutionCap
            VideoStreamType.H265 -> HighFrameRateQualityConfig.hevcHfrDynamicStreamingResolutionCap
            else -> null
        }

        if (dynResCap != null) {
            try {
                // valueOf throws IllegalArgumentException for an unmatched name. That exception is
                // logged and UNKNOWN is kept, so a bad config value never aborts the caller.
                dynamicResValue = ResolutionBand.valueOf(dynResCap.value)
            } catch (e: IllegalArgumentException) {
                DLog.exceptionf(e, "No valid mapping for given resolution $dynResCap")
            }
        }

        return dynamicResValue
    }

    /**
     * Same rules as getDynamicResolutionCap, but this reads the static config strings.
     */
    override fun getStaticResolutionCap(fourCC: String): ResolutionBand {
        var staticResValue = ResolutionBand.UNKNOWN
        val staticResCap = when (ExternalFourCCMapper.mapVideoCodecToStreamType(fourCC)) {
            VideoStreamType.H264 -> HighFrameRateQualityConfig.avcHfrStaticStreamingResolutionCap
            VideoStreamType.H265 -> HighFrameRateQualityConfig.hevcHfrStaticStreamingResolutionCap
            else -> null
        }

        if (staticResCap != null) {
            try {
                staticResValue = ResolutionBand.valueOf(staticResCap)
            } catch (e: IllegalArgumentException) {
                DLog.exceptionf(e, "No valid mapping for given resolution $staticResCap")
            }
        }

        return staticResValue
    }

    /**
     * The effective cap is the smaller of the static and dynamic caps. For example, static
     * 20000000 and dynamic 8000000 give 8000000. With dynamic capping off, static 20000000 is
     * compared with 50000000 and stays 20000000. Codecs other than H264 and H265 give null.
     */
    override fun getBitrateCap(fourCC: String): Int? {
        return when (ExternalFourCCMapper.mapVideoCodecToStreamType(fourCC)) {
            VideoStreamType.H264 -> kotlin.math.min (
                    config.avcHfrStaticStreamingBitrateCap,
                    if (shouldApplyDynamicQualityCap)
                        HighFrameRateQualityConfig.avcHfrDynamicStreamingBitrateCap.value
                    else
                        50000000)

            VideoStreamType.H265 -> kotlin.math.min (
                    config.hevcHfrStaticStreamingBitrateCap,
                    if (shouldApplyDynamicQualityCap)
                        HighFrameRateQualityConfig.hevcHfrDynamicStreamingBitrateCap.value
                    else
                        50000000)

            else -> null
        }
    }

    /**
     * Writes match the fourCC exactly against the H264 and H265 codes, while the reads go through
     * ExternalFourCCMapper. Any other string is logged here but stored nowhere.
     */
    override fun updateBitrateCap(performanceCappedBitrate: Int, fourCC: String) {
        DLog.logf("HFRQuality performanceCappedBitrate $performanceCappedBitrate for $fourCC")
        if (fourCC == VideoStreamType.H264.fourCC)
            HighFrameRateQualityConfig.avcHfrDynamicStreamingBitrateCap.updateValue(performanceCappedBitrate)
        else if (fourCC == VideoStreamType.H265.fourCC)
            HighFrameRateQualityConfig.hevcHfrDynamicStreamingBitrateCap.updateValue(performanceCappedBitrate)
    }

    /**
     * The stored string must be a ResolutionBand name, or getDynamicResolutionCap will read it
     * back as UNKNOWN.
     */
    override fun updateResolutionCap(resolutionCap: String, fourCC: String) {
        DLog.logf("HFRQuality performanceCappedResolution $resolutionCap for $fourCC")
        if (fourCC == VideoStreamType.H264.fourCC)
            HighFrameRateQualityConfig.avcHfrDynamicStreamingResolutionCap.updateValue(resolutionCap)
        else if (fourCC == VideoStreamType.H265.fourCC)
            HighFrameRateQualityConfig.hevcHfrDynamicStreamingResolutionCap.updateValue(resolutionCap)
    }

    /**
     * This utility function is to clear the mapping between Bitrate and Resolution
     */
    override fun clearBitrateResolutionMapping() {
        avcBitrateResolutionMap.clear()
        hevcBitrateResolutionMap.clear()
    }

    /**
     * Utility function to add the registered listener into the ArrayList of variables.
     * @param listener
     */
    override fun registerBitrateCappingUpdateListener(listener: QualityCappingUpdateListener) {
        // There is no duplicate check, so a listener registered twice is notified twice per
        // broadcast.
        QUALITY_CAPPING_UPDATE_LISTENERS_LIST.add(listener)
    }

    /**
     * Utility function to notify all registered listeners on ArrayList about
     * the change in capped bitrate information.
     */
    @SuppressLint("NewApi")
    override fun broadcastBitrateCappingUpdate() {
        // Listeners are notified in registration order, on the calling thread.
        for (bitrateCappingUpdateInterface in QUALITY_CAPPING_UPDATE_LISTENERS_LIST) {
            bitrateCappingUpdateInterface.update()
        }
    }

    /**
     * Utility function to clear the registered listener from the ArrayList of variables.
     */
    override fun clearBitrateCappingUpdateListenersList() {
        // This only removes listeners; caps and bitrate maps are left as they are.
        QUALITY_CAPPING_UPDATE_LISTENERS_LIST.clear()
    }
}
