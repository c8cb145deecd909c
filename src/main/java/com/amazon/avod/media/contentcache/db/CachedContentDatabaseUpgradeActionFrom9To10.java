/*
 * Adds the urls_json TEXT column to cached_content_table once given the open SQLiteDatabase,
 * building the statement through DBSchemaUtils and running it with execSQL.
 */
package com.amazon.avod.media.contentcache.db;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;

/**
 * Adds the urls_json column.
 */
public class CachedContentDatabaseUpgradeActionFrom9To10 implements UpgradeAction {

    /**
     * The argument must be a SQLiteDatabase, or the cast throws ClassCastException. An
     * SQLException from execSQL is logged and not rethrown, so the method returns normally even
     * when the column was not added.
     */
    @Override
    public void applyUpgrade(final Object objectToUpgrade) {
        final SQLiteDatabase database = (SQLiteDatabase) objectToUpgrade;
        final String tableName = "cached_content_table";

        try {
            final String columnName = "urls_json";
            final String columnType = "TEXT";
            final String stmt = DBSchemaUtils.addColumnStatement(tableName, columnName, columnType);

            DLog.logf("Executing SQL statement: %s", stmt);
            database.execSQL(stmt);
        } catch (SQLException ex) {
            DLog.exceptionf(ex, "Adding new v10 column: %s", "urls_json");
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": adding column urls_json";
    }
}
