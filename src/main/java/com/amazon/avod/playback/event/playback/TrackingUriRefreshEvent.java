/*
 * Only the refresh time travels, as the event time; there is no payload besides it.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

/**
 * Posted when the live ad tracking URI is to be fetched again; the event time is when.
 */
public class TrackingUriRefreshEvent extends PlaybackEvent {
    public TrackingUriRefreshEvent(final TimeSpan startTime) {
        super(startTime, null);
    }
}
