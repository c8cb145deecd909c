/*
 * Adds the eprivacy_gdpr_enabled TEXT column to cached_content_table. applyUpgrade reads the
 * one-entry NEW_COLUMNS map, builds the add-column statement, logs it and executes it on the given
 * SQLiteDatabase.
 */
package com.amazon.avod.media.contentcache.db;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Updates local db from version 22 to version 23 by adding column 'eprivacy_gdpr_enabled'.
 */
public class CachedContentDatabaseUpgradeActionFrom22To23 implements UpgradeAction {
    /**
     * Maps column name to SQL type and holds one entry, so the loop below runs exactly once.
     */
    public static final Map<String, String> NEW_COLUMNS;

    static {
        final ImmutableMap.Builder<String, String> new_columns_builder = ImmutableMap.builder();
        new_columns_builder.put("eprivacy_gdpr_enabled", "TEXT");
        NEW_COLUMNS = new_columns_builder.build();
    }

    @Override
    public void applyUpgrade(final Object database) {
        final SQLiteDatabase sqLiteDatabase = (SQLiteDatabase) database;

        // The try around the loop means any SQLException stops the remaining entries; with one
        // entry only that column is affected.
        try {
            for (final Map.Entry<String, String> newColumn : NEW_COLUMNS.entrySet()) {
                final String addColumnSQL = DBSchemaUtils.addColumnStatement(
                        "cached_content_table",
                        newColumn.getKey(), newColumn.getValue());
                DLog.logf("Executing SQL statement: %s", addColumnSQL);
                sqLiteDatabase.execSQL(addColumnSQL);
            }
        } catch (final SQLException ex) {
            // Logged and not rethrown, so applyUpgrade returns normally.
            DLog.exceptionf(ex, "Adding new v23 columns");
        }
    }
}
