/*
 * Bundles a default quality configuration and a Smooth Streaming playback configuration into one
 * holder with final fields; the constructor stores both references without checking them, so null
 * arguments are kept as given.
 */
package com.amazon.avod.content.readytowatch;

import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;

import javax.annotation.Nonnull;

/**
 * Holds the quality defaults and playback configuration for ready to watch checks.
 */
public class ReadyToWatchFactory {
    public final DefaultQualityConfiguration mQualityDefaults;
    public final SmoothStreamingPlaybackConfig mPlaybackConfig;

    public ReadyToWatchFactory(@Nonnull final DefaultQualityConfiguration qualityDefaults,
                               @Nonnull final SmoothStreamingPlaybackConfig playbackConfig) {
        mQualityDefaults = qualityDefaults;
        mPlaybackConfig = playbackConfig;
    }
}
