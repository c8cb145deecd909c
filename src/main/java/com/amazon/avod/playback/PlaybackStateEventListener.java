package com.amazon.avod.playback;

import com.amazon.avod.media.TimeSpan;

import javax.annotation.Nonnull;

/**
 * Told when playback starts, stops, pauses, resumes, seeks and restarts.
 */
public interface PlaybackStateEventListener {

    void onStart(@Nonnull PlaybackEventContext playbackEventContext);

    void onStop(@Nonnull PlaybackEventContext playbackEventContext);

    void onPause(@Nonnull PlaybackEventContext playbackEventContext);

    void onResume(@Nonnull PlaybackEventContext playbackEventContext);

    void onSeekStart(@Nonnull TimeSpan seekTarget, @Nonnull PlaybackEventContext playbackEventContext);

    void onSeekEnd(@Nonnull PlaybackEventContext playbackEventContext);

    /**
     * Called when a restart of the session has succeeded; listeners that do not care need not
     * implement it.
     */
    default void onRestartSuccess() {
    }
}
