/*
 * Reports the ad clip's position in milliseconds, both as the raw number and as the event time.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

/**
 * Posted while an ad clip plays with its current position.
 */
public class TimeDataChangeEvent extends PlaybackEvent {
    public final long mPlaybackCurrentPositionInMs;

    public TimeDataChangeEvent(final long playbackCurrentPositionInMs) {
        // Converted once for the base event; 1500 ms, say, gives an event time of 1.5 seconds
        // while the field keeps 1500.
        super(TimeSpan.fromMilliseconds(playbackCurrentPositionInMs), null);
        mPlaybackCurrentPositionInMs = playbackCurrentPositionInMs;
    }

    public long getPlaybackCurrentPositionInMs() {
        return mPlaybackCurrentPositionInMs;
    }
}
