package com.amazon.avod.playback.renderer.tate;

import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;
import com.amazon.avod.playback.PlaybackException;

import java.util.Locale;

/**
 * Playback exception indicating an error occurred in the native rendering layer.
 */
public class OMXILPlaybackException extends PlaybackException {
    /**
     * These code strings are public constants only; nothing in this class reads them, and the int
     * constructor argument is never compared against them.
     */
    public static final String ANDROID_UNKNOWN_ERROR = "0x80000000";
    public static final String OMX_MEDIA_SERVER_DIED = "0xBAD00003";
    public static final String OMX_TIMEOUT = "0x80001011";
    private static final long serialVersionUID = 1L;
    /**
     * Stays 0 until the constructor body runs, which happens only after the superclass has been
     * built with the message.
     */
    private int mNativeErrorCode = 0;

    /**
     * Creates a {@link PlaybackException} indicating that the native AIV Renderer has returned a
     * non-zero error code.
     *
     * @param errorSource
     *            Developer friendly string describing the source of the error.
     * @param nativeErrorCode
     *            Native (integer) error code.
     */
    public OMXILPlaybackException(final String errorSource, final int nativeErrorCode) {
        super(PlaybackError.NATIVE_PLAYBACK_ERROR, errorSource + ": " + mapErrorCodeToDescription(nativeErrorCode));
        mNativeErrorCode = nativeErrorCode;
    }

    /**
     * Translates a known native error code into a string.
     *
     * @param errorCode
     *            The code to be translated.
     * @return String describing the error code.
     */
    private static String mapErrorCodeToDescription(final int errorCode) {
        String errorDescription;

        // OMXIL codes are checked before license codes, so a code matching both gets its message
        // from OMXILPlaybackError while getErrorCode still reports the LicenseError.
        if (OMXILPlaybackError.matchesErrorCode(errorCode)) {
            final OMXILPlaybackError mappedErrorCode = OMXILPlaybackError.fromErrorCode(errorCode);
            errorDescription = mappedErrorCode.toString();
        } else if (LicenseError.matchesErrorCode(errorCode)) {
            final LicenseError mappedErrorCode = LicenseError.fromErrorCode(errorCode);
            errorDescription = mappedErrorCode.toString();
        } else {
            // Locale.US keeps the hex text independent of the device locale; negative codes print
            // as two's complement, for example -1 gives "unrecognized error 0xffffffff".
            errorDescription = String.format(Locale.US, "unrecognized error 0x%x", errorCode);
        }

        return errorDescription;
    }

    /**
     * @see com.amazon.avod.playback.PlaybackException#getErrorCode()
     */
    @Override
    public MediaInternalErrorCode getErrorCode() {
        // License failures report their own code; every other native code falls back to the base
        // class code.
        if (LicenseError.matchesErrorCode(mNativeErrorCode)) {
            return LicenseError.fromErrorCode(mNativeErrorCode);
        }
        return super.getErrorCode();
    }

    /**
     * @see com.amazon.avod.playback.PlaybackException#getIntegerErrorCode()
     */
    @Override
    public int getIntegerErrorCode() {
        return mNativeErrorCode;
    }

    /**
     * @return the native error code.
     */
    public int getNativeErrorCode() {
        return mNativeErrorCode;
    }

}
