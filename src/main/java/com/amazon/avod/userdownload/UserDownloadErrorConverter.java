/*
 * Builds an immutable map, once at class load, from each of three general license-expiry DRM error
 * codes to its rental-specific counterpart. Looking up any other code in the map yields null. The
 * constructor only checks that NetworkConnectionManager.getInstance() returns a non-null manager
 * and keeps nothing.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.media.error.DrmErrorCode;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

/**
 * Maps license expiry error codes to their rental counterparts.
 */
public class UserDownloadErrorConverter {

    public static ImmutableMap<DrmErrorCode, DrmErrorCode> LICENSE_EXPIRY_FOR_RENTALS;

    static {
        ImmutableMap.Builder<DrmErrorCode, DrmErrorCode> builder = ImmutableMap.builder();
        builder.put(DrmErrorCode.LICENSE_EXPIRED, DrmErrorCode.LICENSE_EXPIRED_RENTAL);
        builder.put(DrmErrorCode.LICENSE_EXPIRED_LICENSE_CLOCK, DrmErrorCode.LICENSE_EXPIRED_RENTAL_LICENSE_CLOCK);
        builder.put(DrmErrorCode.LICENSE_EXPIRED_PLAYBACK_CLOCK, DrmErrorCode.LICENSE_EXPIRED_RENTAL_PLAYBACK_CLOCK);
        // build() throws if the same key was put twice, so each source code may appear only once.
        LICENSE_EXPIRY_FOR_RENTALS = builder.build();
    }

    public UserDownloadErrorConverter() {
        final NetworkConnectionManager networkConnectionManager = NetworkConnectionManager.getInstance();

        // A null manager throws NullPointerException carrying the name "networkConnectionManager".
        Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
    }
}
