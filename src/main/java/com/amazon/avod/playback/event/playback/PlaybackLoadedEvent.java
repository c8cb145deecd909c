package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

/**
 * Fired when playback has loaded and is ready to play.
 */
public class PlaybackLoadedEvent extends PlaybackEvent {
    /**
     * Start time and session id are handed to PlaybackEvent.
     */
    public PlaybackLoadedEvent(final TimeSpan startTime, final String sessionId) {
        super(startTime, sessionId);
    }
}
