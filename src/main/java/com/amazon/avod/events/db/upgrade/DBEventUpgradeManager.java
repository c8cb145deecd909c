package com.amazon.avod.events.db.upgrade;

import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.upgrade.SequentialUpgradeManager;

/**
 * Handles database events upgrades. Keeps track of database versions which have associated
 * upgrade actions and dispatches to correct actions as necessary.
 */
public class DBEventUpgradeManager extends SequentialUpgradeManager<SQLiteDatabase> {
    /**
     * Constructs the {@link DBEventUpgradeManager}. All the upgrade actions to which database
     * events wants to hook should be registered within it.
     */
    public DBEventUpgradeManager() {
        // Each key is the database version an action upgrades from, so version 5 goes to 6 and
        // then 6 goes to 7, in sequence.
        register(5, new DBEventUpgradeActionFrom5To6());
        register(6, new DBEventUpgradeActionFrom6To7());
    }
}
