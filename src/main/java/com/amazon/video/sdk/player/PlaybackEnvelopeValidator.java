package com.amazon.video.sdk.player;

/**
 * Utilized by Video SDK to pass a {@link PlaybackEnvelope} to the host player to
 * validate, parse, and decrypt the values passed in the envelope string.
 */
public interface PlaybackEnvelopeValidator {
    /**
     * {@link Exception} thrown when PlaybackEnvelopeValidator fails to validate envelope
     *
     */
    final class PlaybackEnvelopeValidationException extends RuntimeException { }

    /**
     * Validate, parse, and decrypt the {@link PlaybackEnvelope}.
     *
     * @param playbackEnvelope The envelope passed into the Video SDK
     * @return Returns a {@link PlaybackEnvelope} with all sensitive strings parsed
     * and decrypted
     * @throws PlaybackEnvelopeValidationException any error when validating the passed in
     * envelope
     */
    PlaybackEnvelope validate(PlaybackEnvelope playbackEnvelope)
            throws PlaybackEnvelopeValidationException;
}
