/*
 * Adds is_trailer as TEXT and target_duration as INTEGER to cached_content_table, both taken from
 * the NEW_COLUMNS name-to-type map. applyUpgrade turns each entry into an add-column statement,
 * logs it and executes it in map order. toString lists the same keys, so the map alone defines
 * this step.
 */
package com.amazon.avod.media.contentcache.db;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;

import java.util.Locale;
import java.util.Map;

/**
 * Updates from version 1 to version 2. When upgrading to this version, SQL statements must be executed to
 * add a new columns 'is_trailer' and 'target_duration'.
 */
public class CachedContentDatabaseUpgradeActionFrom1To2 implements UpgradeAction {
    /**
     * Maps column name to SQL type; Guava's ImmutableMap keeps insertion order, so is_trailer is
     * always added before target_duration.
     */
    public static final Map<String, String> NEW_COLUMNS;
    
    static {
        final ImmutableMap.Builder<String, String> new_columns_builder = ImmutableMap.builder();
        new_columns_builder.put("is_trailer", "TEXT");
        new_columns_builder.put("target_duration", "INTEGER");
        NEW_COLUMNS = new_columns_builder.build();
    }

    @Override
    public void applyUpgrade(final Object database) {
        SQLiteDatabase sqLiteDatabase = (SQLiteDatabase) database;
        // The try wraps the whole loop: if is_trailer's statement throws, target_duration is never
        // attempted.
        try {
            for (Map.Entry<String, String> newColumn : NEW_COLUMNS.entrySet()) {
                final String addColumnSQL = DBSchemaUtils.addColumnStatement(
                        "cached_content_table", newColumn.getKey(), newColumn.getValue());
                DLog.logf("Executing SQL statement: %s", addColumnSQL);
                sqLiteDatabase.execSQL(addColumnSQL);
            }
        } catch (SQLException ex) {
            // The toString text serves as the log message, so the log names both columns.
            DLog.exceptionf(ex, this.toString());
        } 
    }

    @Override
    public String toString() {
        // Produces e.g. "CachedContentDatabaseUpgradeActionFrom1To2 : Adding columns
        // is_trailer,target_duration".
        return String.format(Locale.US, "%s : Adding columns %s", getClass().getSimpleName(),
                Joiner.on(",").join(NEW_COLUMNS.keySet()));
    }
}
