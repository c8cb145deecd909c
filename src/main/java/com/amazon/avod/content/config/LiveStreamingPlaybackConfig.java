/*
 * Holds tunable values for live-stream playback, each created through the MediaConfigBase helpers
 * with a key and a default, and exposes one shared instance through SingletonHolder. Each getter
 * reads the current config value on every call, so nothing is cached here. Only
 * getLiveStreamingFutureBufferSizeSeconds combines values: it chooses between the look-ahead
 * setting, the dual-request minimum and the heuristic's delay behind the live head, depending on
 * what is available.
 */
package com.amazon.avod.content.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.throughput.BandwidthStats;

import java.util.concurrent.TimeUnit;

/**
 * A class that contains configs for our Live Streaming Playback
 */
public class LiveStreamingPlaybackConfig extends MediaConfigBase {
    /**
     * These defaults also seed the two config values below, so changing a constant changes that
     * config's default too.
     */
    public static final Integer DEFAULT_LIVE_STREAMING_LOOK_AHEAD_BUFFER_IN_SECONDS = 60;
    public static final Integer DEFAULT_LIVE_STREAMING_MIN_TIME_WINDOW_DURATION_IN_SECONDS = 30;
    public final ConfigurationValue<Integer> mBaselineBitrateCap = newIntConfigValue("playback_liveStreamingBaselineBitrateCap", 1_000_000);
    public final ConfigurationValue<Boolean> mEnableDualRequest = newBooleanConfigValue("playback_liveStreamingEnableDualRequest", true);
    public final ConfigurationValue<Integer> mDualRequestsHeuristicsMinFutureBufferSizeSeconds =
            newIntConfigValue("playback_liveStreamingDualRequestsHeuristicsMinFutureBufferSizeSeconds", 11);
    /**
     * With a 2,000 ms maximum and the 25 ms step below, 80 steps span the full range.
     */
    public final TimeConfigurationValue mMaxDynamicFrontMargin =
            newTimeConfigurationValue("playback_liveMaxDynamicFrontMargin", TimeSpan.fromMilliseconds(2_000L), TimeUnit.MILLISECONDS);
    public final TimeConfigurationValue mDynamicFrontMarginStep =
            newTimeConfigurationValue("playback_liveDynamicFrontMarginStep", TimeSpan.fromMilliseconds(25L), TimeUnit.MILLISECONDS);
    /**
     * Returned as milliseconds by getLiveFrontMarginForRefreshDurationMillis; the default of
     * 20,000 equals 20 seconds.
     */
    public final ConfigurationValue<Integer> mLiveFrontGuardForRefresh =
            newIntConfigValue("playback_liveFrontMarginForManifestRefreshMillis", 20_000);
    public final ConfigurationValue<Boolean> mIsUtcTranslationEnabled =
            newBooleanConfigValue("playback_liveUtcTranslationEnabled", true);

    public final ConfigurationValue<Boolean> mIsHeuristicsCallbackChangeWebLabEnabled =
            newBooleanConfigValue("playback_isHeuristicsCallbackChangeWebLabEnabled", true);

    public final ConfigurationValue<Integer> mLiveStreamingLookAheadBufferSize =
            newIntConfigValue("playback_liveStreamingLookAheadBufferSizeInSeconds", DEFAULT_LIVE_STREAMING_LOOK_AHEAD_BUFFER_IN_SECONDS);

    public final ConfigurationValue<Integer> mLiveStreamingMinTimeWindowDuration =
            newIntConfigValue("playback_liveStreamingMinTimeWindowDurationInSeconds", DEFAULT_LIVE_STREAMING_MIN_TIME_WINDOW_DURATION_IN_SECONDS);

    public final ConfigurationValue<Boolean> mShouldRefreshManifestInCdnError =
            newBooleanConfigValue("playback_shouldRefreshManifestInCdnError", true);
    public final ConfigurationValue<Integer> mMaxNumberOfCdnErrorAllowedForManifestRefresh =
            newIntConfigValue("playback_maxNumberOfCdnErrorAllowedForManifestRefresh", 3);
    public final ConfigurationValue<Boolean> mShouldRefreshManifestInError =
            newBooleanConfigValue("playback_shouldRefreshManifestInError", true);

    /**
     * Private, so the only instance is the one built by SingletonHolder.
     */
    private LiveStreamingPlaybackConfig() {
    }

    /**
     * The JVM initialises this nested class, and so builds INSTANCE, on first access, and does so
     * once even across threads.
     */
    public static final class SingletonHolder {
        public static final LiveStreamingPlaybackConfig INSTANCE = new LiveStreamingPlaybackConfig();

        private SingletonHolder() {
        }
    }

    public int getDualRequestsHeuristicsMinFutureBufferSizeSeconds() {
        return mDualRequestsHeuristicsMinFutureBufferSizeSeconds.getValue();
    }

    public int getLiveFrontMarginForRefreshDurationMillis() {
        return mLiveFrontGuardForRefresh.getValue();
    }

    public int getLiveStreamingBaselineBitrateCap() {
        return mBaselineBitrateCap.getValue();
    }

    public int getLiveStreamingFutureBufferSizeSeconds(
            final Heuristics heuristic) {
        // With no heuristic or no heuristic playback config, the configured look-ahead size is
        // returned, 60 seconds by default.
        if (heuristic == null || heuristic.getHeuristicsPlaybackConfig() == null) {

            return mLiveStreamingLookAheadBufferSize.getValue();
        }

        // When BandwidthStats is not supported, the delay is raised to at least the dual-request
        // minimum. With the default of 11, a delay of 8 gives 11 and a delay of 15 gives 15.
        if (!BandwidthStats.isSupported()) {
            return Math.max(mDualRequestsHeuristicsMinFutureBufferSizeSeconds.getValue(),
                    heuristic.getHeuristicsPlaybackConfig().getDelayBehindLiveHeadSeconds());

        }

        // When bandwidth stats are supported, the heuristic's delay is returned unchanged, even if
        // it is below the dual-request minimum.
        return heuristic.getHeuristicsPlaybackConfig().getDelayBehindLiveHeadSeconds();
    }

    public int getLiveStreamingMinTimeWindowDurationSeconds() {
        return mLiveStreamingMinTimeWindowDuration.getValue();
    }


    public int getMaxNumberOfCdnErrorAllowedForManifestRefresh() {
        return mMaxNumberOfCdnErrorAllowedForManifestRefresh.getValue();
    }
}
