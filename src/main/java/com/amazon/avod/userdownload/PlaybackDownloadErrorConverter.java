/*
 * Builds a fixed map, once at class load, from three generic license expiry error codes to their
 * rental forms. Callers look up the rental variant of a generic code; any code outside the three
 * keys has no entry.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.media.error.DrmErrorCode;
import com.google.common.collect.ImmutableMap;

/**
 * Maps generic license expiry error codes to their rental-specific counterparts.
 */
public class PlaybackDownloadErrorConverter {
    public static final ImmutableMap<DrmErrorCode, DrmErrorCode> LICENSE_EXPIRY_FOR_RENTALS;

    static {
        final ImmutableMap.Builder<DrmErrorCode, DrmErrorCode> drmErrorCodeMap =
                new ImmutableMap.Builder<>();
        drmErrorCodeMap.put(DrmErrorCode.LICENSE_EXPIRED,
                DrmErrorCode.LICENSE_EXPIRED_RENTAL);
        drmErrorCodeMap.put(DrmErrorCode.LICENSE_EXPIRED_LICENSE_CLOCK,
                DrmErrorCode.LICENSE_EXPIRED_RENTAL_LICENSE_CLOCK);
        drmErrorCodeMap.put(DrmErrorCode.LICENSE_EXPIRED_PLAYBACK_CLOCK,
                DrmErrorCode.LICENSE_EXPIRED_RENTAL_PLAYBACK_CLOCK);
        // The map is immutable after build(), and Guava's builder throws on a duplicate key, so
        // each generic code may appear only once.
        LICENSE_EXPIRY_FOR_RENTALS = drmErrorCodeMap.build();
    }
}
