/*
 * Adds the retry_attempts INTEGER column to cached_content_table. applyUpgrade builds one
 * add-column statement with DBSchemaUtils, logs it and runs it on the database it receives.
 */
package com.amazon.avod.media.contentcache.db;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;

/**
 * Updates from version 2 to version 3. When upgrading to this version, SQL statements must be executed
 * to add a new column 'retry_attempts'.
 */
public class CachedContentDatabaseUpgradeActionFrom2To3 implements UpgradeAction {
    
    private static final String COLUMN_NAME = "retry_attempts";
    private static final String COLUMN_TYPE = "INTEGER";

    @Override
    public void applyUpgrade(final Object database) {
        // The argument must be an SQLiteDatabase; otherwise this cast throws ClassCastException.
        SQLiteDatabase sqLiteDatabase = (SQLiteDatabase) database;

        try {
            final String addColumnSQL = DBSchemaUtils.addColumnStatement(
                    "cached_content_table", COLUMN_NAME, COLUMN_TYPE);
            DLog.logf("Executing SQL statement: %s", addColumnSQL);
            sqLiteDatabase.execSQL(addColumnSQL);
        } catch (SQLException ex) {
            // The column name is fixed in this message rather than taken from COLUMN_NAME, so
            // renaming the column means editing both.
            DLog.exceptionf(ex, "Adding new v3 column: 'retry_attempts'");
        }
    }

    @Override
    public String toString() {
        // E.g. "CachedContentDatabaseUpgradeActionFrom2To3: adding 'retry_attempts' columns".
        return getClass().getSimpleName() + ": adding '" + COLUMN_NAME + "' columns";
    }
}
