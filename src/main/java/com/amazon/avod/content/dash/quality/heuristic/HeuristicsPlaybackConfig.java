/*
 * The DASH heuristics read every tunable through this interface, in the units each getter names:
 * seconds for buffer levels, kbps for bitrates and bandwidth thresholds. Overrides arrive as
 * string key/value pairs through applyHeuristicsEngineOverrides.
 */
package com.amazon.avod.content.dash.quality.heuristic;

import com.amazon.avod.content.classification.ClassifierType;
import com.amazon.avod.content.config.QualityScoreCappingStrategy;

import java.util.Map;

/**
 * Playback settings of the DASH heuristics: buffer sizes, bitrate limits, auxiliary downloads,
 * bandwidth classification and the algorithm to run.
 */
public interface HeuristicsPlaybackConfig {
    void applyHeuristicsEngineOverrides(Map<String, String> heuristicsEnginesOverrides);
    float getAlpha();
    double[][] getAudioTransferSpeedVariationFactorToTransferSpeedSharePair();
    int getAudioVideoDownloadSynchronizationThresholdSeconds();
    int getBackwardBufferLengthSeconds();
    int getBufferFullnessForPlaybackResumeSeconds();
    int getBufferFullnessForPlaybackStartSeconds();
    /**
     * This overload takes dynamic ads and live playback into account for the start threshold.
     */
    int getBufferFullnessForPlaybackStartSeconds(boolean hasDynamicAds, boolean isLive);
    int getBufferLengthForWhisperCacheSeconds();
    ClassifierType getClassifierType();
    int getDelayBehindLiveHeadSeconds();
    double getDesiredMediaQualityScore();
    int getForwardBufferLengthSeconds();
    /**
     * The algorithm is chosen by name and can differ between live and on-demand content.
     */
    String getHeuristicAlgorithm(boolean isLive);
    int getMaxAuxiliaryConcurrentRequests();
    int getMaxAuxiliaryRequestsCancellation();
    int getMaxBitrateKbps();
    /**
     * Auxiliary downloads have separate bandwidth and buffer thresholds for starting and for
     * maintaining, so starting a download and keeping it going are judged apart.
     */
    int getMinBandwidthToMaintainAuxiliaryDownloadKbps();
    int getMinBandwidthToStartAuxiliaryDownloadKbps();
    int getMinBitrateKbps();
    int getMinBufferFullnessToMaintainAuxiliaryDownloadSeconds();
    int getMinBufferFullnessToStartAuxiliaryDownloadSeconds();
    QualityScoreCappingStrategy getQualityScoreCappingStrategy();
    int getWindowSize();
    boolean isBidirectionalAudioVideoSynchronizationEnabled();
    boolean isMidstreamSwitchingEnabled();
    boolean isNetworkHistoryBasedAudioAdaptationSetSelectionEnabled();
}
