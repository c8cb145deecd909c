/*
 * Adds the offline_keyid TEXT column to cached_content_table. applyUpgrade builds the statement
 * through DBSchemaUtils, logs it, then executes it on the database it receives.
 */
package com.amazon.avod.media.contentcache.db;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;

/**
 * Updates from version 11 to version 12. When upgrading to this version, SQL statements must be executed to
 * add a new column 'offline_keyid'.
 */
public class CachedContentDatabaseUpgradeActionFrom11To12 implements UpgradeAction {
    private static final String COLUMN_NAME = "offline_keyid";
    private static final String COLUMN_TYPE = "TEXT";

    @Override
    public void applyUpgrade(final Object database) {
        // Precondition: the argument is an SQLiteDatabase, or this cast throws ClassCastException.
        final SQLiteDatabase sqLiteDatabase = (SQLiteDatabase) database;

        try {
            final String addColumnSQL = DBSchemaUtils.addColumnStatement(
                    "cached_content_table", COLUMN_NAME, COLUMN_TYPE);
            DLog.logf("Executing SQL statement: %s", addColumnSQL);
            sqLiteDatabase.execSQL(addColumnSQL);
        } catch (SQLException ex) {
            // A failure is only logged with the column name; the exception never reaches the
            // caller.
            DLog.exceptionf(ex, "Adding new v12 column: %s", COLUMN_NAME);
        }
    }

    @Override
    public String toString() {
        // Gives a label for logs, e.g. "CachedContentDatabaseUpgradeActionFrom11To12: adding
        // column offline_keyid".
        return getClass().getSimpleName() + ": adding column " + COLUMN_NAME;
    }
}
