/*
 * Chooses and builds the stream-selection heuristics for a DASH playback. get records the content
 * type and key quality parameters on the shared DeviceResources singleton, builds a
 * HeuristicsConfig from the config store (merged with the given settings when present, the default
 * otherwise), then returns either the Java ShortBufferHeuristics or the native DashHeuristicsJni.
 * Because get writes to the shared DeviceResources before returning, later readers of that
 * singleton see the values from the most recent call.
 */
package com.amazon.avod.dash;

import com.amazon.avod.content.HeuristicsProvider;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicAlgorithm;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.shortbuffer.ShortBufferHeuristics;
import com.amazon.avod.dash.config.miyagi.HeuristicsConfig;
import com.amazon.avod.dash.config.miyagi.HeuristicsConfigStore;
import com.amazon.avod.dash.config.miyagi.SharedPreferencesHeuristicsConfigStore;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.playback.capability.DeviceResources;
import com.amazon.avod.throughput.BandwidthStats;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Map;

/**
 * DASH implementation of {@link HeuristicsProvider}.
 */
public class DashMiyagiHeuristicsProvider implements HeuristicsProvider {
    public final PlaybackNativeLibrariesLoader mPlaybackNativeLibrariesLoader;
    /**
     * Config store singleton, the source of both the default and the merged HeuristicsConfig.
     */
    public final HeuristicsConfigStore mHeuristicsConfigStore;
    /**
     * Process-wide DeviceResources singleton; each get call overwrites its content type, quality
     * score and live head delay, and for SBH also its algorithm and strategies.
     */
    public final DeviceResources mDeviceResources;

    public DashMiyagiHeuristicsProvider(final PlaybackNativeLibrariesLoader playbackNativeLibrariesLoader) {
        mPlaybackNativeLibrariesLoader = Preconditions.checkNotNull(playbackNativeLibrariesLoader, "playbackNativeLibrariesLoader");
        mHeuristicsConfigStore = SharedPreferencesHeuristicsConfigStore.getInstance();
        mDeviceResources = DeviceResources.Holder.INSTANCE;
    }

    @Override
    public Heuristics get(final ContentType contentType, final Map<String, String>  heuristicsSettings) {
        mDeviceResources.mContentType = contentType;
        // Computed once and used both to pick the configured algorithm name and in the algorithm
        // lookup.
        boolean isLive = ContentType.isLive(contentType);
        
        // Modify heuristics config based on updated heuristics settings.
        final HeuristicsConfig heuristicsConfig;
        // A null map means no settings; a non-null map, even an empty one, goes through the merge
        // path.
        if (heuristicsSettings != null) {
            heuristicsConfig = mHeuristicsConfigStore.createMergedHeuristicsConfig(heuristicsSettings);
        } else {
            heuristicsConfig = mHeuristicsConfigStore.getDefaultHeuristicsConfig();
        }

        //pass the key QoE parameters to device resources
        HeuristicsPlaybackConfig playbackConfig = heuristicsConfig.getHeuristicsPlaybackConfig();
        
        // With no playback config the desired quality score falls back to 100.0, and below the
        // live head delay falls back to 0 seconds.
        final double qualityScore = playbackConfig != null ? playbackConfig.getDesiredMediaQualityScore(): 100.0;
        mDeviceResources.setDesiredQualityScore(qualityScore);
        
        final int delayBehindHead = playbackConfig != null ? playbackConfig.getDelayBehindLiveHeadSeconds() : 0;
        mDeviceResources.setDelayBehindLiveHeadInSeconds(delayBehindHead);
        
        //Heuristic algorithm selection
        String heuristicAlgoName = (playbackConfig != null) ? playbackConfig.getHeuristicAlgorithm(isLive) : null;
        
        // Java SBH is only considered when bandwidth stats are supported; otherwise the native heuristics are used.
        if (BandwidthStats.isSupported()) {
            // A null name from a missing playback config is passed through as well; the lookup
            // decides what it maps to for live or on-demand content.
            HeuristicAlgorithm heuristicAlgorithm = HeuristicAlgorithm.Companion.lookupHeuristicAlgorithm(heuristicAlgoName, isLive);
            if (heuristicAlgorithm == HeuristicAlgorithm.LEGACY_SBH) {
                DLog.logf("HeuristicAlgorithm - selecting Java SBH");
                // Select Java SBH heuristic
                mDeviceResources.mHeuristicAlgorithm = HeuristicAlgorithm.LEGACY_SBH;
                //Retrieve heuristic specific stream selection strategies and pass to deviceResources
                mDeviceResources.setTimeoutStrategy(
                    heuristicsConfig.getShortBufferHeuristicsConfig().getTimeoutCalculationStrategy());
                // Both strategies come from the short buffer config and are stored on
                // DeviceResources before the Java heuristics is built.
                mDeviceResources.setReviewProgressStrategy(
                        heuristicsConfig.getShortBufferHeuristicsConfig().getReviewDownloadProgressStrategy());
                // Built from the same config's download, playback and QoE parts and its settings
                // id, and returned without touching the native loader.
                return new ShortBufferHeuristics(heuristicsConfig.getDownloadConfig(), heuristicsConfig.getHeuristicsPlaybackConfig(),
                        heuristicsConfig.getQoeConfig(), heuristicsConfig.getHeuristicsSettingsId());
            }
        }
        // Reached when bandwidth stats are unsupported or the algorithm is not LEGACY_SBH;
        // mHeuristicAlgorithm is then left as an earlier call set it.
        return new DashHeuristicsJni(mPlaybackNativeLibrariesLoader, heuristicsConfig);
    }
}
