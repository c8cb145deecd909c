/*
 * Playback event built from a start time span, with null passed as the second base-class argument.
 */
package com.amazon.avod.playback.sye.events;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

public class SyePlaybackStartEvent extends PlaybackEvent {
    public SyePlaybackStartEvent(final TimeSpan startTimespan) {
        super(startTimespan, null);
    }
}
