package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.media.VideoResolution;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Interface that presents the APIs needed to hold quality capping information for HFR content.
 *
 * This encapsulates all HFR content quality related information in one place, and separates the APIs
 * relevant for ABR logic from those relevant for the holder class.
 */
public interface HighFrameRateQualityHolderInterface {

    /**
     * Determine whether the given frame rate identifies as high frame rate.
     */
    boolean isHighFrameRate(final float frameRate);

    /**
     * Update the bitrate capping which will be used to filter all quality options by the caller.
     * @param bitrateCap The value to cap to.
     * @param codecName codec. It should take on one of 'avc' or 'hevc' for now.
     */
    void updateBitrateCap(final int bitrateCap, @Nonnull final String codecName);

    /**
     * Register a bitrate capping update listener.
     * @param listener The listener. Cannot be null.
     */
    void registerBitrateCappingUpdateListener(@Nonnull final QualityCappingUpdateListener listener);

    /**
     * Get the bitrate cap value for the codec.
     * @param codecName the code name. It should take on one of 'avc' or 'hevc' for now.
     */
    Integer getBitrateCap(@Nonnull final String codecName);

    /**
     * Add a bitrate:resolution mapping for the given codec.
     */
    void addBitrateResolutionMapping(final int bitrate, final int width, final int height, @Nonnull final String fourCC);

    /**
     * Get the Datasource's avc bitrate:resolution map
     */
    Map<Integer, VideoResolution> getAvcBitrateResolutionMap();

    /**
     * Get the Datasource's hevc bitrate:resolution map
     */
    Map<Integer, VideoResolution> getHevcBitrateResolutionMap();

    /**
     * Update the Resolution cap information for the specified codec
     * @param codecName codec name
     * @param staticResCap static resolution cap
     */
    void updateResolutionCap(@Nonnull final String codecName, @Nonnull final String staticResCap);

    /**
     * Get the HFR Static Resolution Cap
     * @param codecName codec name
     */
    VideoResolution.ResolutionBand getStaticResolutionCap(@Nonnull final String codecName);

    /**
     * Get the HFR Dynamic Resolution Cap
     * @param codecName codec name
     */
    VideoResolution.ResolutionBand getDynamicResolutionCap(@Nonnull final String codecName);

    /**
     * Clear the Datasource's bitrate:resolution mappings.
     */
    void clearBitrateResolutionMapping();

    /**
     * Broadcast bitrate capping update to all registered listeners.
     */
    void broadcastBitrateCappingUpdate();

    /**
     * Clear all previously registered bitrate capping update listeners, releasing the references they hold.
     */
    void clearBitrateCappingUpdateListenersList();

    /**
     * Returns whether HFR capping should be applied for live playback.
     */
    boolean getShouldApplyHFRCappingLive();

    /**
     * Returns whether HFR capping should be applied for non-live playback.
     */
    boolean getShouldApplyHFRCappingNonLive();

    /**
     * Returns the boolean identifying if HFR Continual Frame drops should be captured or not
     */
    boolean getShouldTrackFrameDropContinual();

    /**
     * Returns the boolean identifying if HFR Burst Frame drops should be captured or not
     */
    boolean getShouldTrackFrameDropBurst();

    /**
     * Returns the boolean to check if all anomalies should be reported or not
     */
    boolean getShouldReportAllFrameDropAnomalies();

    /**
     * Returns the Threshold for Frame Drop Burst Window iteration count.
     */
    int getBurstFrameDropWindowThreshold();

    /**
     * Returns the Threshold for Continual Window iteration count.
     */
    int getContinualFrameDropWindowThreshold();

    /**
     * Gets the burst percentage value
     */
    float getBurstFrameDropDetectionPercentage();

    /**
     * Gets the Continual frame drop percentage value
     */
    float getContinualFrameDropDetectionPercentage();

    /**
     * Returns whether dynamic HFR quality capping is enabled.
     */
    boolean getShouldApplyDynamicQualityCap();

    /**
     * Returns whether player restart on HFR performance anomaly is enabled.
     */
    boolean isPlayerRestartOnHFRPerformanceAnomalyEnabled();

    /**
     * Returns whether the player should restart on HFR dynamic capping.
     */
    boolean getShouldRestartPlayerOnHFRDynamicCapping();

    /**
     * Returns whether the HFR performance evaluator is enabled.
     */
    boolean isHFRPerformanceEvaluatorEnabled();

    /**
     * Method to get the minimum required frame rate percentage for the capable HFR playback capability.
     */
    float getMinimumFrameRateRendererPerformanceEvaluation();

    /**
     * Returns whether HFR playback is allowed by the playback performance evaluator.
     */
    boolean isHFRPlaybackAllowedByPerfEvaluator();

    /**
     * Disables HFR playback because of performance issues observed on the device.
     */
    void disableHFRPlaybackForPerfIssues();

    /**
     * Method to determine if a codec switch and SD capable HFR quality level can be fallbacked upon or not.
     */
    boolean isSDHighFrameRateFallbackAllowed();
}
