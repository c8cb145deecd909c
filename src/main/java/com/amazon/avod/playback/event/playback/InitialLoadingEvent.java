/*
 * Marks the start of a title load at a position. Only that position reaches the base event, with
 * no session id.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

/**
 * Posted when a title starts loading.
 */
public class InitialLoadingEvent extends PlaybackEvent {
    public InitialLoadingEvent(final TimeSpan startTime, final String titleId, final String uniqueIdentifier) {
        super(startTime, null);
    }
}
