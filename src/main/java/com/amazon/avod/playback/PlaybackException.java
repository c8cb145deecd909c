package com.amazon.avod.playback;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;

import java.util.Locale;

/**
 * A {@link MediaException} specialization for the playback domain.
 */
public class PlaybackException extends MediaException {

    /**
     * The PlaybackException.ErrorCode as defined by the playback team.
     */
    public enum PlaybackError implements MediaInternalErrorCode {
        /**
         * Streaming content could not be downloaded because the device does not have data connectivity.
         */
        CONTENT_BUFFERING_NO_DATA_CONNECTION(StandardErrorCode.DATA_CONNECTION_UNAVAILABLE),

        /**
         * Playback is restricted to already buffered content.
         */
        PLAYBACK_CONTENT_BUFFERING_CONNECTION_RESTRICTED(StandardErrorCode.STREAMING_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT),
        /**
         * Download counterpart of the previous constant, mapped to its own standard code.
         */
        DOWNLOAD_CONTENT_BUFFERING_CONNECTION_RESTRICTED(StandardErrorCode.DOWNLOAD_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT),

        /**
         * An internal error occurred, preventing playback from continuing. No retry is likely to succeed.
         */
        INTERNAL_FATAL_ERROR,

        /**
         * An unhandled player shutdown action was received.
         */
        UNHANDLED_SHUTDOWN_ACTION,

        /**
         * Native Playback Error
         */
        NATIVE_PLAYBACK_ERROR(StandardErrorCode.NATIVE_PLAYBACK_ERROR),

        /**
         * Renderer could not initialize.
         */
        RENDERER_INITIALIZE_FAILED,

        /**
         * Renderer was not able to apply custom codec configuration.
         */
        RENDERER_INITIALIZE_FAILED_CODEC_CONFIG,

        /**
         * An error occurred because the renderer reached an unexpected state.
         */
        UNEXPECTED_RENDERER_STATE,

        /**
         * Renderer timed out during initialization.
         */
        RENDERER_INITIALIZE_TIMEOUT,

        /**
         * A video renderer was initialized with a null output surface.
         */
        RENDERER_INITIALIZE_NULL_SURFACE,

        /**
         * A video renderer was initialized with a null surface for Upscaler.
         */
        UPSCALER_INITIALIZE_NULL_SURFACE,

        /**
         * A video renderer was initialized with an invalid output surface.
         */
        RENDERER_INITIALIZE_INVALID_SURFACE,

        /**
         * A renderer could not decrypt frame data.
         */
        RENDERER_DECRYPTION_FAILURE(StandardErrorCode.DECRYPTION_FAILURE),

        /**
         * A DRM session could not be acquired or re-acquired, or the DRM session was in an invalid state (is not in opened state).
         */
        RENDERER_DECRYPTION_FAILURE_MISSING_KEY(StandardErrorCode.DECRYPTION_FAILURE_MISSING_KEY),

        /**
         * The key bag from the license response has expired.
         */
        RENDERER_DECRYPTION_FAILURE_EXPIRED_KEY(StandardErrorCode.DECRYPTION_FAILURE_EXPIRED_KEY),

        /**
         * A renderer could not decrypt frame data due to insufficient output protection.
         */
        RENDERER_DECRYPTION_FAILURE_INSUFFICIENT_OUTPUT_PROTECTION(StandardErrorCode.DECRYPTION_FAILURE),

        /**
         * A renderer could not decrypt frame data due to an unsupported operation.
         */
        RENDERER_DECRYPTION_FAILURE_UNSUPPORTED_OPERATION(StandardErrorCode.DECRYPTION_FAILURE),

        /**
         * Configure with invalid surface
         */
        RENDERER_CONFIGURE_WITH_INVALID_SURFACE,

        /**
         * An error occurred because the AudioTrack has encountered an error.
         */
        RENDERER_AUDIOTRACK_IS_DEAD,

        /**
         * An error occurred because video surface was re-created and we were unable to swap existing MediaCodec object with a
         * new instance that is configured with the new surface.
         */
        RENDERER_VIDEO_SURFACE_RECREATED,

        /**
         * An error occurred because Video surface switching was attempted and we were unable to switch the surface.
         */
        RENDERER_VIDEO_SURFACE_SWITCH_FAILED,

        /**
         * Used for signaling when underlying {@link #RENDERER_AUDIOTRACK_IS_DEAD} has occurred and the player needs to restart.
         */
        RENDERER_AUDIOTRACK_DIED_RESTART_PLAYER,

        /**
         * An error occurred because the decoder is stalled by means of being unable to make forward progress with new input
         * frames.
         */
        RENDERER_DECODER_STALLED,

        /**
         * A renderer encounter a fragment which it is unable to decode.
         */
        CORRUPT_FRAGMENT_ERROR(StandardErrorCode.SAMPLE_ERROR),

        /**
         * A renderer encounters an error while trying to adapt a sample.
         */
        SAMPLE_ADAPTION_FAILURE_DST_BUFFER_SIZE_TOO_SMALL(StandardErrorCode.SAMPLE_ERROR),
        /**
         * All sample adaption variants share SAMPLE_ERROR, so the external code cannot tell them
         * apart; only toReportableString carries the specific name.
         */
        SAMPLE_ADAPTION_FAILURE_SRC_BUFFER_SIZE_TOO_SMALL(StandardErrorCode.SAMPLE_ERROR),
        SAMPLE_ADAPTION_FAILURE_SRC_BUFFER_SIZE_ZERO(StandardErrorCode.SAMPLE_ERROR),
        SAMPLE_ADAPTION_FAILURE_NAL_SIZE_EMPTY(StandardErrorCode.SAMPLE_ERROR),
        SAMPLE_ADAPTION_FAILURE_NAL_SIZE_GREATER_THAN_SAMPLE_SIZE(StandardErrorCode.SAMPLE_ERROR),
        SAMPLE_ADAPTION_FAILURE_NAL_SIZE_GREATER_THAN_DST_BUFFER_SIZE(StandardErrorCode.SAMPLE_ERROR),
        SAMPLE_ADAPTION_FAILURE_SIZE_AFTER_COPY_GREATER_THAN_DST_BUFFER_SIZE(StandardErrorCode.SAMPLE_ERROR),
        SAMPLE_ADAPTION_FAILURE_BYTES_COPIED_NOT_EQUAL_TO_SRC_BUFFER_SIZE(StandardErrorCode.SAMPLE_ERROR),
        SAMPLE_ADAPTION_FAILURE(StandardErrorCode.SAMPLE_ERROR),

        /**
         * Auto-eval canary failed
         */
        AUTO_EVAL_CANARY_FAILURE(StandardErrorCode.AUTO_EVAL_CANARY_FAILURE),

        /**
         * Auto-eval player performance threshold crossed
         */
        AUTO_EVAL_POOR_PLAYER_PERFORMANCE(StandardErrorCode.AUTO_EVAL_POOR_PLAYER_PERFORMANCE),

        /**
         * Declared without an argument, so both report PLAYBACK_RENDERER_ERROR as their external
         * code.
         */
        HARDWARE_ACCELERATION_TOGGLE, UPSCALER_TOGGLE;


        /**
         * The code returned by getExternalCode; several internal errors map to the same value.
         */
        public final MediaErrorCode mErrorCode;

        /**
         * Used by every constant declared without an argument, e.g. INTERNAL_FATAL_ERROR and
         * RENDERER_INITIALIZE_FAILED.
         */
        PlaybackError() {
            mErrorCode = StandardErrorCode.PLAYBACK_RENDERER_ERROR;
        }

        /**
         * Stored as given; no null check is made here.
         */
        PlaybackError (final MediaErrorCode errorCode) {
            mErrorCode = errorCode;
        }

        @Override
        public MediaErrorCode getExternalCode() {
            return mErrorCode;
        }

        @Override
        public String toReportableString() {
            // E.g. SAMPLE_ADAPTION_FAILURE gives "PlaybackError:SAMPLE_ADAPTION_FAILURE"; a fixed
            // locale keeps the format independent of the device locale.
            return String.format(Locale.US, "PlaybackError:%s", this.name());
        }

    }

    /**
     * Serialized instances only deserialize against a class declaring this same value.
     */
    private static final long serialVersionUID = -5088581197616114693L;

    /**
     * Microseconds. Constructors that take no media time store 0, so 0 means either before the
     * player started or not supplied.
     */
    private final long mMediaTimeUs;

    /**
     * Creates the exception.
     * @param internalErrorCode A non-null {@link PlaybackError}
     * @param message The error message
     * @param mediaTimeUs The current player time in microseconds or 0 if the exception has occurred
     *                    before the player started
     */
    public PlaybackException(final PlaybackError internalErrorCode, final String message, final long mediaTimeUs) {
        // No cause is attached; only this and the four-argument constructor record a media time.
        this(internalErrorCode, message, null, mediaTimeUs);
    }

    /**
     * Creates the exception.
     * @param internalErrorCode A non-null {@link PlaybackError}
     * @param cause The non-null cause
     */
    public PlaybackException(final PlaybackError internalErrorCode, final Throwable cause) {
        // No message is given and the media time is recorded as 0.
        this(internalErrorCode, null, cause, 0);
    }

    /**
     * Creates the exception.
     * @param internalErrorCode A non-null {@link PlaybackError}
     * @param message The error message
     * @param cause The non-null cause
     */
    public PlaybackException(final PlaybackError internalErrorCode, final String message, final Throwable cause) {
        this(internalErrorCode, message, cause, 0);
    }

    /**
     * Creates the exception.
     * @param internalErrorCode A non-null {@link PlaybackError}
     * @param message The error message
     */
    public PlaybackException(final PlaybackError internalErrorCode, final String message) {
        this(internalErrorCode, message, null, 0);
    }

    /**
     * Creates the exception.
     * @param internalErrorCode A non-null {@link PlaybackError}
     * @param message The error message
     * @param cause The cause
     * @param mediaTimeUs The current player time in microseconds or 0 if the exception has occurred
     *                    before the player started
     */
    public PlaybackException(final PlaybackError internalErrorCode, final String message, final Throwable cause, final long mediaTimeUs) {
        // Every constructor ends here, so the error code, message and cause are always handed to
        // MediaException in one place.
        super(internalErrorCode, message, cause);
        mMediaTimeUs = mediaTimeUs;
    }

    /**
     * Creates the exception with an Unknown Error code.
     * <p>
     * <b>WARNING!</b>
     * Don't call this constructor if possible. In most cases an
     * appropriate PlaybackError type should be used by application code.
     * @param message The error message
     */
    public PlaybackException(final String message) {
        // Falls back to INTERNAL_FATAL_ERROR, which reports PLAYBACK_RENDERER_ERROR externally.
        this(PlaybackError.INTERNAL_FATAL_ERROR, message);
    }

    /**
     * Creates the exception with an Unknown Error code.
     * <p>
     * <b>WARNING!</b>
     * Don't call this constructor if possible. In most cases an
     * appropriate PlaybackError type should be used by application code.
     * @param cause The non-null cause
     */
    public PlaybackException(final Throwable cause) {
        // Same fallback as the message-only constructor, with no message and a media time of 0.
        this(PlaybackError.INTERNAL_FATAL_ERROR, cause);
    }

    /**
     * Retrieves the media time at which the error occurred, if applicable.
     * @return The current player time in microseconds or 0 if the exception has occurred
     *                    before the player started
     */
    public long getMediaTimeUs() {
        // A return of 0 cannot distinguish an error before playback from one whose media time was
        // never supplied.
        return mMediaTimeUs;
    }

}
