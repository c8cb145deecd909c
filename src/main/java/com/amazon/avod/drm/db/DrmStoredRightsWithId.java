package com.amazon.avod.drm.db;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds the DrmStoredRights associated with a license, in addition to the associated offline key id
 */
public class DrmStoredRightsWithId {

    @Nonnull public final DrmStoredRights mDrmStoredRights;
    @Nullable public final String mOfflineKeyId;
    
    /**
     * Neither argument is checked; both are stored exactly as given.
     */
    public DrmStoredRightsWithId(@Nonnull final DrmStoredRights aDrmStoredRights, @Nullable final String aOfflineKeyId) {
        mDrmStoredRights = aDrmStoredRights;
        mOfflineKeyId = aOfflineKeyId;
    }
}
