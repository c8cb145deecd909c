/*
 * Carries the exception that forces the session to end. The event has no playback position, so the
 * base event gets TimeSpan.ZERO and no session id.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.event.PlaybackEvent;

/**
 * Posted when the engine hit an error it cannot recover from and the session must end.
 */
public class PlaybackNeedsTerminationEvent extends PlaybackEvent {
    public final MediaException mMediaException;

    public PlaybackNeedsTerminationEvent(final MediaException mediaException) {
        super(TimeSpan.ZERO, null);
        mMediaException = mediaException;
    }

    public MediaException getMediaException() {
        return mMediaException;
    }
}
