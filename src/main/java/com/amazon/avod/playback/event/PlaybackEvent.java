/*
 * Base event class: each subclass supplies a position and a session id, and the base stamps the
 * creation time.
 */
package com.amazon.avod.playback.event;

import com.amazon.avod.media.TimeSpan;
import com.google.common.base.MoreObjects;

import javax.annotation.Nullable;

/**
 * Base of the events a playback session posts on its {@link com.amazon.avod.event.PlaybackEventTransport}:
 * the playback position the event refers to and the wall-clock time it was made at.
 */
public abstract class PlaybackEvent {
    /**
     * Playback position (or, for events not tied to a position, the time given) of the event.
     */
    public final TimeSpan mEventTimeStamp;
    /**
     * Wall-clock time the event was created at.
     */
    public final TimeSpan mEpochTimeStamp;
    /**
     * Session the event belongs to, null when the poster does not know it.
     */
    public final String mSessionId;

    protected PlaybackEvent(final TimeSpan eventTime, @Nullable final String sessionId) {
        mEventTimeStamp = eventTime;
        // Taken when the event is constructed, not when it is delivered, so queued events keep
        // their creation time.
        mEpochTimeStamp = TimeSpan.now();
        // Null is allowed; several subclasses pass null.
        mSessionId = sessionId;
    }

    @Override
    public String toString() {
        // Lists all three fields by name.
        return MoreObjects.toStringHelper(this)
                .add("eventTime", mEventTimeStamp)
                .add("epochTime", mEpochTimeStamp)
                .add("sessionId", mSessionId)
                .toString();
    }
}
