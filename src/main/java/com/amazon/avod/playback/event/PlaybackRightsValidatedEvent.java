/*
 * Reports a successful rights check with the authority id and session token it produced. The id is
 * stored here and also handed to the base event in the slot other events fill with their session
 * id.
 */
package com.amazon.avod.playback.event;

import com.amazon.avod.media.TimeSpan;

/**
 * Posted when the playback rights of the session were validated.
 */
public class PlaybackRightsValidatedEvent extends PlaybackEvent {
    /**
     * Session id the rights were validated for.
     */
    public final String mPlaybackAuthorityId;
    public final String mSessionToken;

    public PlaybackRightsValidatedEvent(final String playbackAuthorityId, final String sessionToken) {
        super(TimeSpan.ZERO, playbackAuthorityId);
        mPlaybackAuthorityId = playbackAuthorityId;
        mSessionToken = sessionToken;
    }

    public String getPlaybackAuthorityId() {
        return mPlaybackAuthorityId;
    }

    public String getSessionToken() {
        return mSessionToken;
    }
}
