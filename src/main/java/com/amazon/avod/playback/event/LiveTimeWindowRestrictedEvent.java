/*
 * Event with no payload beyond its time.
 */
package com.amazon.avod.playback.event;

import com.amazon.avod.media.TimeSpan;

/**
 * Posted when a live position was moved into the time window the stream allows.
 */
public class LiveTimeWindowRestrictedEvent extends PlaybackEvent {
    public LiveTimeWindowRestrictedEvent(final TimeSpan startTime) {
        // startTime becomes the event time; there is no session id.
        super(startTime, null);
    }
}
