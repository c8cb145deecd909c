/*
 * Marks a pause at a position; only that position goes to the base event.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

/**
 * Posted when playback pauses at the given position.
 */
public class PauseEvent extends PlaybackEvent {
    public PauseEvent(final TimeSpan startTime) {
        super(startTime, null);
    }
}
