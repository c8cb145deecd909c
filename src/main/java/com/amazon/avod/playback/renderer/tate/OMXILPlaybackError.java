/*
 * Maps the renderer's integer error codes to named constants through a lookup table built once
 * when the enum loads; unknown codes map to OMX_UNDEFINED unless the caller first checks
 * matchesErrorCode.
 */
package com.amazon.avod.playback.renderer.tate;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * OpenMAX IL error codes (OMX_ERRORTYPE) the native secure renderer reports.
 */
public enum OMXILPlaybackError {
    OMX_INSUFFICIENT_RESOURCES(0x80001000),
    OMX_UNDEFINED(0x80001001),
    OMX_INVALID_COMPONENT_NAME(0x80001002),
    OMX_COMPONENT_NOT_FOUND(0x80001003),
    OMX_BAD_PARAMETER(0x80001005),
    OMX_NOT_IMPLEMENTED(0x80001006),
    OMX_HARDWARE(0x80001009),
    OMX_INVALID_STATE(0x8000100A),
    OMX_STREAM_CORRUPT(0x8000100B),
    OMX_TIMEOUT(0x80001011);

    private static final Map<Integer, OMXILPlaybackError> ERROR_MAP;
    static {
        // ImmutableMap.Builder rejects duplicate keys at build, so two constants sharing a code
        // would fail class initialisation.
        final ImmutableMap.Builder<Integer, OMXILPlaybackError> builder = ImmutableMap.builder();
        for (final OMXILPlaybackError error : values()) {
            builder.put(error.mId, error);
        }
        ERROR_MAP = builder.build();
    }

    private final int mId;

    OMXILPlaybackError(final int id) {
        mId = id;
    }

    /**
     * @return the OMX_ERRORTYPE value of this error
     */
    public int getID() {
        return mId;
    }

    /**
     * Tells a listed code from an unlisted one, which fromErrorCode alone can't, since both may
     * give OMX_UNDEFINED.
     */
    public static boolean matchesErrorCode(final int errorCode) {
        return ERROR_MAP.containsKey(errorCode);
    }

    /**
     * @return the error with this code, or {@link #OMX_UNDEFINED} for a code that is none of these
     */
    public static OMXILPlaybackError fromErrorCode(final int errorCode) {
        final OMXILPlaybackError error = ERROR_MAP.get(errorCode);
        // Any code not in the table, such as 0, returns OMX_UNDEFINED.
        return error != null ? error : OMX_UNDEFINED;
    }
}
