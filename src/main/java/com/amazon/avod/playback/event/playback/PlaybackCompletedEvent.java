/*
 * Reports the end of playback. It notes whether the player was closed rather than reaching the
 * end, and carries the content session context when one is given.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

/**
 * Posted when playback reaches the end of the content or is closed.
 */
public class PlaybackCompletedEvent extends PlaybackEvent {
    /**
     * Whether the player was closed rather than reaching the end.
     */
    public final boolean mIsPlayerCloseDriven;
    public final ContentSessionContext mContentSessionContext;

    public PlaybackCompletedEvent(final TimeSpan startTime) {
        // Assumes a natural end with no session context, so mContentSessionContext is null when
        // this constructor is used.
        this(startTime, false, null);
    }

    public PlaybackCompletedEvent(final TimeSpan startTime, final boolean isPlayerCloseDriven, final ContentSessionContext contentSessionContext) {
        super(startTime, null);
        mIsPlayerCloseDriven = isPlayerCloseDriven;
        mContentSessionContext = contentSessionContext;
    }

    public boolean isPlayerCloseDriven() {
        return mIsPlayerCloseDriven;
    }
}
