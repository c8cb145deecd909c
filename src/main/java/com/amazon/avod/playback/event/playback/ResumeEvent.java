/*
 * Carries nothing but the resume position, which becomes the event time; the base event gets null
 * as its second argument.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

/**
 * Posted when playback resumes (every entry to the playing state after the first) at the given position.
 */
public class ResumeEvent extends PlaybackEvent {
    public ResumeEvent(final TimeSpan startTime) {
        super(startTime, null);
    }
}
