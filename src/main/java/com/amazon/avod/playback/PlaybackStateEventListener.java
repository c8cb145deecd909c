/*
 * Callbacks for a session's playback state; every method except onRestartSuccess carries the event
 * context.
 */
package com.amazon.avod.playback;

import com.amazon.avod.media.TimeSpan;

/**
 * Told when playback starts, stops, pauses, resumes, seeks or was restarted.
 */
public interface PlaybackStateEventListener {
    void onStart(PlaybackEventContext playbackEventContext);

    void onStop(PlaybackEventContext playbackEventContext);

    void onPause(PlaybackEventContext playbackEventContext);

    void onResume(PlaybackEventContext playbackEventContext);

    /**
     * Carries the position being sought to; onSeekEnd carries only the context.
     */
    void onSeekStart(TimeSpan seekTarget, PlaybackEventContext playbackEventContext);

    void onSeekEnd(PlaybackEventContext playbackEventContext);

    void onRestartSuccess();
}
