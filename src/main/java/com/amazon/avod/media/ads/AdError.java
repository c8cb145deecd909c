/*
 * Lists ad error codes and builds ERROR_NAMES, a set holding the name of every constant, so a
 * plain string can be tested against them.
 */
package com.amazon.avod.media.ads;

import java.util.HashSet;
import java.util.Set;

/**
 * Ad Errors
 */
public enum AdError {
    EXCESSIVE_BUFFERING,
    FILE_NOT_AVAILABLE,
    PLAYBACK_ERROR,
    LIVE_TEVS_TRACKING_REQUEST_ERROR,
    LIVE_TEVS_RESPONSE_ERROR,
    LIVE_TEVS_MALFORMED_URI_ERROR,
    LIVE_TEVS_ADVERTISING_ID_ERROR,
    LIVE_TEVS_EMPTY_AVAILS_RESPONSE,
    AUDIT_PING_NETWORK_ERROR,
    PLAYBACK_PLAY_HEAD_OUT_OF_BOUNDS;

    /**
     * Filled once by the static block from values(); lookups are case-sensitive because name()
     * gives the exact constant spelling.
     */
    public static final Set<String> ERROR_NAMES = new HashSet<>();

    static {
        for (AdError errorCode : values()) {
            ERROR_NAMES.add(errorCode.name());
        }
    }
}
