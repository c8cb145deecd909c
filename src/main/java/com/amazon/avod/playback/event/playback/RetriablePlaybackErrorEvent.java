/*
 * Playback error event whose isRetriable override always returns true. The constructor takes only
 * a start time and a MediaException, and it fixes the parent's other two arguments.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;

public class RetriablePlaybackErrorEvent extends PlaybackErrorEvent {
    public RetriablePlaybackErrorEvent(final TimeSpan startTime,
                                       final MediaException mediaException) {
        super(startTime, mediaException, null, 0);
    }

    @Override
    public boolean isRetriable() {
        return  true;
    }
}
