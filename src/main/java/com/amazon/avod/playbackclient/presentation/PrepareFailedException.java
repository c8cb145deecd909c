/*
 * Checked exception for a failed presentation prepare, carrying one of four reasons, each bound to
 * a non-null MediaErrorCode.
 */
package com.amazon.avod.playbackclient.presentation;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class PrepareFailedException extends Exception {
    @Nonnull
    public final Error mError;

    /**
     * Each constant fixes its media error code at construction, so a caller can report the reason
     * without a separate lookup.
     */
    public enum Error {
        LOCK_NOT_HELD(StandardErrorCode.PREPARE_FAILED_LOCK_NOT_HELD),
        PRESENTATION_CACHE_FULL(StandardErrorCode.PREPARE_FAILED_CACHE_FULL),
        MEDIA_EXCEPTION(StandardErrorCode.MEDIA_EXCEPTION),
        PLAYBACK_UNAVAILABLE_NO_DATA_CONNECTION(StandardErrorCode.DATA_CONNECTION_UNAVAILABLE);
        
        public final MediaErrorCode mErrorCode;

        private Error(MediaErrorCode mediaErrorCode) {
            Preconditions.checkNotNull(mediaErrorCode, "errorCode");
            this.mErrorCode = mediaErrorCode;
        }
    }

    /**
     * No message or cause is set; the reason is held only in mError.
     */
    public PrepareFailedException(@Nonnull Error error) {
        Preconditions.checkNotNull(error, "error");
        this.mError = error;
    }
}
