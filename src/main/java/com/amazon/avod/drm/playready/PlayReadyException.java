package com.amazon.avod.drm.playready;

import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.error.MediaException;

/**
 * Any places where PlayReady would throw an exception should be wrapped with
 * this exception.
 *
 * @see MediaException for complete documentation
 */
public class PlayReadyException extends MediaException {
    /**
     * Creates a new PlayReadyException instance with given error code and a
     * message describing the error, without a cause.
     *
     * @param message
     *            String describing error and maybe helps in debugging
     * @param errorCode
     *            {@link LicenseError} object
     */
    public PlayReadyException(final String message, final LicenseError errorCode) {
        // The parent takes the error code before the message, the reverse of this constructor. The
        // null cause marks an error raised here, not a wrapped one.
        super(errorCode, message, /* cause */ null);
    }
}
