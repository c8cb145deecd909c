package com.amazon.avod.drm.db;

import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.upgrade.SequentialUpgradeManager;

/**
 * DB version upgrade manager. Keeps track of the registered database changes.
 */
@Deprecated
public class DrmContentDatabaseUpgradeManager extends SequentialUpgradeManager<SQLiteDatabase> {

    /**
     * Instantiate a {@link DrmContentDatabaseUpgradeManager} object. This constructor also takes care of registering
     * relevant {@link UpgradeAction}s.
     */
    public DrmContentDatabaseUpgradeManager() {
        // Each action is registered under the version it upgrades from, as its class name says. A
        // further version would need an action registered at 3.
        register(1, new DrmContentDatabaseUpgradeActionFrom1To2());
        register(2, new DrmContentDatabaseUpgradeActionFrom2To3());
    }
}
