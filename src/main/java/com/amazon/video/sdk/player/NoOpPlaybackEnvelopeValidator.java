/*
 * Returns the argument itself, so validation never changes or rejects an envelope, and null passes
 * through as null.
 */
package com.amazon.video.sdk.player;

/**
 * A {@link PlaybackEnvelopeValidator} that accepts every envelope as it is.
 */
public class NoOpPlaybackEnvelopeValidator implements PlaybackEnvelopeValidator {
    @Override
    public PlaybackEnvelope validate(final PlaybackEnvelope playbackEnvelope) {
        return playbackEnvelope;
    }
}
