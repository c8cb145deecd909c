package com.amazon.avod.media.events.dao;

import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.ADatabaseInstance;
import com.amazon.avod.upgrade.SequentialUpgradeManager;

/**
 * Upgrade manager with no upgrade steps.
 */
public class MediaEventsDatabaseNoOpUpgradeManager extends SequentialUpgradeManager<SQLiteDatabase> {

    /**
     * Noop upgrade for Media Events DB.
     * This class keeps a snapshot of the Media Events DB schema at version 1.
     */
    public static class MediaEventsDatabaseV1 extends ADatabaseInstance {

        /**
         * Same database name as the current instance, but version 1 with GLOBAL scope.
         */
        private MediaEventsDatabaseV1() {
            super(
                    "mediaEvents",
                    1 /* db version */,
                    ADatabaseInstance.Scope.GLOBAL);

            // These are the same table objects the current database uses, so any schema change to
            // them also changes this snapshot.
            addTable(MediaEventsDatabase.MEDIA_EVENT_TABLE);
            addTable(MediaEventsDatabase.MEDIA_REPORT_TABLE);
        }

        public static final class SingletonHolder {

            public static final MediaEventsDatabaseV1 INSTANCE = new MediaEventsDatabaseV1();

            // Defeats instantiation, and hence, sub-classing.
            private SingletonHolder() { }
        }
    }
}
