package com.amazon.avod.playback.session;

import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.media.TimeSpan;

/**
 * Holds the cache size required for playback and the margin kept when seeking near the end of content.
 */
public class TimelineUtils {
    public final TimeSpan mRequiredCacheSizeForPlayback;
    public final TimeSpan mSeekingBeyondEndMargin;

    /**
     * Values are captured once, at construction. Configuration changes made later are not seen by
     * an existing instance.
     */
    public TimelineUtils() {
        final SmoothStreamingPlaybackConfig config = SmoothStreamingPlaybackConfig.INSTANCE;
        config.mLastResumablePositionFromEndOfContent.getValue();
        final TimeSpan progressiveDurationRequiredLeft = config.getRequiredCacheSizeForProgressivePlayback();
        // The 2-second margin is fixed here, unlike the cache size, which comes from
        // configuration.
        final TimeSpan minimumAdditionalRequiredRemainingContent = TimeSpan.fromSeconds(2.0);

        mRequiredCacheSizeForPlayback = progressiveDurationRequiredLeft;
        mSeekingBeyondEndMargin = minimumAdditionalRequiredRemainingContent;
    }

}
