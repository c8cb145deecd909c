/*
 * Adds the TEXT columns eprivacy_cookie_consent_gvl and eprivacy_cookie_consent_avl to
 * cached_content_table. applyUpgrade walks the NEW_COLUMNS name-to-type map in insertion order,
 * logging and executing one add-column statement per entry. No toString is overridden, so Object's
 * default is used.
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
 * Updates from version 21 to version 22. When upgrading to this version, SQL statements must be executed to
 * add new columns 'eprivacy_cookie_consent_gvl' and 'eprivacy_cookie_consent_avl'.
 */
public class CachedContentDatabaseUpgradeActionFrom21To22 implements UpgradeAction {
    /**
     * Maps column name to SQL type; ImmutableMap iteration follows insertion order, so the gvl
     * column is added first.
     */
    public static final Map<String, String> NEW_COLUMNS;

    static {
        final ImmutableMap.Builder<String, String> new_columns_builder = ImmutableMap.builder();
        new_columns_builder.put("eprivacy_cookie_consent_gvl", "TEXT");
        new_columns_builder.put("eprivacy_cookie_consent_avl", "TEXT");
        NEW_COLUMNS = new_columns_builder.build();
    }

    @Override
    public void applyUpgrade(final Object database) {
        final SQLiteDatabase sqLiteDatabase = (SQLiteDatabase) database;

        // One try covers the loop, so if the gvl column throws, the avl column is skipped.
        try {
            for (final Map.Entry<String, String> newColumn : NEW_COLUMNS.entrySet()) {
                final String addColumnSQL = DBSchemaUtils.addColumnStatement(
                        "cached_content_table",
                        newColumn.getKey(), newColumn.getValue());
                DLog.logf("Executing SQL statement: %s", addColumnSQL);
                sqLiteDatabase.execSQL(addColumnSQL);
            }
        } catch (final SQLException ex) {
            // The log does not say which column failed; the exception is not rethrown.
            DLog.exceptionf(ex, "Adding new v22 columns");
        }
    }
}
