package com.amazon.avod.drm.db;

import android.content.Context;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Deprecated DRM content registry. The constructor only validates its dependencies.
 *
 * @deprecated
 */
@NotThreadSafe
@Deprecated
public class AndroidDrmContentRegistry implements DrmContentRegistry {
    /**
     * Constructor with which the registry is initialized.
     */
    public AndroidDrmContentRegistry(@Nonnull final Context aContext) {
        final DrmContentDatabaseUpgradeManager upgradeManager = new DrmContentDatabaseUpgradeManager();
        final DrmContentDatabase databaseInstance = new DrmContentDatabase();

        // The manager and database are built here only to be checked and are not kept. Only the
        // context check can fail, since new never returns null.
        Preconditions.checkNotNull(databaseInstance, "aDatabaseInstance");
        Preconditions.checkNotNull(upgradeManager, "upgradeManager");
        Preconditions.checkNotNull(aContext, "context");
    }
}
