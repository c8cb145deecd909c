/*
 * Base for playback error events. It carries the media exception, a note, an HTTP status and a
 * consumption id, and attaches no session id. The shorter constructor delegates with a null
 * consumption id, so readers must allow that field to be null.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.event.PlaybackEvent;

/**
 * Posted when playback hits an error.
 */
public abstract class PlaybackErrorEvent extends PlaybackEvent {
    public final MediaException mPlaybackException;
    /**
     * Extra text reported with the error.
     */
    public final String mNote;
    /**
     * HTTP status of the failed request, 0 when none.
     */
    public final int mHttpErrorCode;
    public final String mConsumptionId;

    public PlaybackErrorEvent(final TimeSpan startTime, final MediaException playbackException, final String note, final int httpErrorCode) {
        this(startTime, playbackException, note, httpErrorCode, null);
    }

    public PlaybackErrorEvent(final TimeSpan startTime, final MediaException playbackException, final String note, final int httpErrorCode, final String consumptionId) {
        super(startTime, null);
        mPlaybackException = playbackException;
        mNote = note;
        mHttpErrorCode = httpErrorCode;
        mConsumptionId = consumptionId;
    }

    public MediaException getPlaybackException() {
        return mPlaybackException;
    }

    public int getHttpErrorCode() {
        return mHttpErrorCode;
    }

    /**
     * Returns false for every error of this class. A subclass can override it to mark its errors
     * as retriable.
     */
    public boolean isRetriable() {
        return false;
    }
}
