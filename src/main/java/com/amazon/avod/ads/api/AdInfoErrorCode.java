/*
 * Pairs each VAST error with its numeric code and a readable message; the code is the value that
 * goes into the beacon macro.
 */
package com.amazon.avod.ads.api;

/**
 * VAST error codes in the order of the VAST specification (callers map them by ordinal), sent
 * to an ad's error beacons as the [ERRORCODE] macro.
 */
public enum AdInfoErrorCode {
    /**
     * Constants are looked up by ordinal, so inserting or reordering them shifts every later
     * lookup. The codes fall into groups: the 100s are XML and schema errors, the 200s are ad
     * response mismatches, the 300s are wrapper errors and the 400s are linear playback errors.
     */
    XML_PARSING_ERROR(100, "XML parsing error"),
    VAST_SCHEMA_VALIDATION_ERROR(101, "VAST schema validation error"),
    VAST_VERSION_NOT_SUPPORTED(102, "VAST version of the response not supported"),
    AD_TYPE_UNSUPPORTED(200, "Received an ad type the player cannot display"),
    PLAYER_EXPECTING_DIFFERENT_LINEARITY(201, "Player expecting a different linearity"),
    PLAYER_EXPECTING_DIFFERENT_DURATION(202, "Player expecting a different duration"),
    PLAYER_EXPECTING_DIFFERENT_SIZE(203, "Player expecting a different size"),
    GENERAL_WRAPPER_ERROR(300, "General wrapper error"),
    WRAPPER_HTTP_TIMEOUT(301, "Timeout of the VAST URI of a wrapper"),
    WRAPPER_LIMIT_REACHED(302, "Wrapper limit reached"),
    NO_ADS_AFTER_FOLLOWING_WRAPPER(303, "No ads in the VAST response after one or more wrappers"),
    GENERAL_LINEAR_ERROR(400, "General linear error"),
    MEDIA_FILE_NOT_FOUND(401, "Media file not found"),
    MEDIA_FILE_TIMEOUT(402, "Timeout of the media file URI"),
    MEDIA_FILE_NOT_SUPPORTED(403, "No supported media file found"),
    MEDIA_FILE_DISPLAY_ERROR(405, "Problem displaying the media file"),
    /**
     * UNDEFINED_ERROR, code 900, is the catch-all and comes last in ordinal order.
     */
    UNDEFINED_ERROR(900, "Undefined error");

    public final int mErrorCode;
    public final String mErrorMessage;

    AdInfoErrorCode(final int errorCode, final String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
