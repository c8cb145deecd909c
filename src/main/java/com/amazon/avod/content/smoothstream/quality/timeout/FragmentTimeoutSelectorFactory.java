package com.amazon.avod.content.smoothstream.quality.timeout;

import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;

/**
 * A factory for {@link FragmentTimeoutSelector} objects, holding the playback config they are built from.
 */
public class FragmentTimeoutSelectorFactory {
    /**
     * Kept so selectors can be built from this playback config.
     */
    public final SmoothStreamingPlaybackConfig mPlaybackConfig;

    public FragmentTimeoutSelectorFactory(final SmoothStreamingPlaybackConfig playbackConfig) {
        mPlaybackConfig = playbackConfig;
    }
}
