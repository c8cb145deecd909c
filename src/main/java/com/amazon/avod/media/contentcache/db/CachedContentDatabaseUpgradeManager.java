/*
 * Builds the upgrade chain for the cached content SQLite database by registering one action per
 * schema step with the SequentialUpgradeManager base class. The constructor is the only code: it
 * hands each action to register together with a version number, in ascending order.
 */
package com.amazon.avod.media.contentcache.db;

import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.upgrade.SequentialUpgradeManager;

/**
 * A {@link SequentialUpgradeManager} for the Cached Content Database.
 */
public class CachedContentDatabaseUpgradeManager extends SequentialUpgradeManager<SQLiteDatabase> {
    public CachedContentDatabaseUpgradeManager() {
        // Post-incrementing passes the value before the increment, so the 22 actions are
        // registered under 1 through 22, each matching the version its class name says it upgrades
        // from; for example the 9To10 action is the ninth call and receives 9.
        int currentVersion = 1;

        register(currentVersion++, new CachedContentDatabaseUpgradeActionFrom1To2());
        register(currentVersion++, new CachedContentDatabaseUpgradeActionFrom2To3());
        register(currentVersion++, new CachedContentDatabaseUpgradeActionFrom3To4());
        register(currentVersion++, new CachedContentDatabaseUpgradeActionFrom4To5());
        register(currentVersion++, new CachedContentDatabaseUpgradeActionFrom5To6());
        register(currentVersion++, new CachedContentDatabaseUpgradeActionFrom6To7());
        register(currentVersion++, new CachedContentDatabaseUpgradeActionFrom7To8());
        register(currentVersion++, new CachedContentDatabaseUpgradeActionFrom8To9());
        register(currentVersion++, new CachedContentDatabaseUpgradeActionFrom9To10());
        register(currentVersion++, new CachedContentDatabaseUpgradeActionFrom10To11());
        register(currentVersion++, new CachedContentDatabaseUpgradeActionFrom11To12());
        register(currentVersion++, new CachedContentDatabaseUpgradeActionFrom12To13());
        register(currentVersion++, new CachedContentDatabaseUpgradeActionFrom13To14());
        register(currentVersion++, new CachedContentDatabaseUpgradeActionFrom14To15());
        register(currentVersion++, new CachedContentDatabaseUpgradeActionFrom15To16());
        register(currentVersion++, new CachedContentDatabaseUpgradeActionFrom16To17());
        register(currentVersion++, new CachedContentDatabaseUpgradeActionFrom17To18());
        register(currentVersion++, new CachedContentDatabaseUpgradeActionFrom18To19());
        register(currentVersion++, new CachedContentDatabaseUpgradeActionFrom19To20());
        register(currentVersion++, new CachedContentDatabaseUpgradeActionFrom20To21());
        register(currentVersion++, new CachedContentDatabaseUpgradeActionFrom21To22());
        // The last call skips the increment because the counter is not read afterwards. A new step
        // goes after this line, with this call changed to currentVersion++ so that the new action
        // receives 23.
        register(currentVersion, new CachedContentDatabaseUpgradeActionFrom22To23());
    }
}
