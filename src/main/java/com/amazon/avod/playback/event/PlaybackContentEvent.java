/*
 * Records which content started playing and where the primary player was at that moment.
 */
package com.amazon.avod.playback.event;

import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;

/**
 * Posted when the content played changes between an ad and the feature, for the content report.
 */
public class PlaybackContentEvent {
    public final String mContentId;
    /**
     * Position of the primary player in milliseconds.
     */
    public final long mPlayhead;
    /**
     * "Ad" or "Feature".
     */
    public final String mContentType;

    /**
     * Not a PlaybackEvent, so it has no timestamps or session id.
     */
    public PlaybackContentEvent(final String contentId, final AdPlaybackStateMachineContext context, final String contentType) {
        mContentId = contentId;
        // The position is read once, when the event is made; the context's primary player must be
        // set.
        mPlayhead = context.mPrimaryVideoPlayer.getCurrentPosition();
        mContentType = contentType;
    }
}
