package com.amazon.avod.media.framework.network;

import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.upgrade.SequentialUpgradeManager;

/** Manager to administer upgrade steps for database. */
public class NetworkHistoryDatabaseUpgradeManager extends SequentialUpgradeManager<SQLiteDatabase>{
    /**
     * Instantiates a new {@link NetworkHistoryDatabaseUpgradeManager} object.
     * Register the upgrade steps
     */
    public NetworkHistoryDatabaseUpgradeManager() {
        super();
        // Steps are keyed by the version they upgrade from: 1 gets the heuristics_state column,
        // then 2 gets the heuristic bandwidth mean and stdev.
        register(1, new NetworkHistoryDatabaseUpgradeActionFrom1To2());
        register(2, new NetworkHistoryDatabaseUpgradeActionFrom2To3());
    }
}
