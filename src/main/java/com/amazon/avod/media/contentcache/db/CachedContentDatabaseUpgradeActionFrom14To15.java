/*
 * Adds two TEXT columns, content_type and failover_map, to cached_content_table. applyUpgrade
 * walks NEW_COLUMNS in order, building, logging and executing one add-column statement per name,
 * and toString reads the same list.
 */
package com.amazon.avod.media.contentcache.db;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Updates from version 14 to version 15. When upgrading to this version, SQL statements must be executed to
 * add new columns 'content_type' and 'failover_map'.
 */
public class CachedContentDatabaseUpgradeActionFrom14To15 implements UpgradeAction {
    /**
     * Column names in the order they are added; every one gets the TEXT type from COLUMN_TYPE.
     */
    public static final List<String> NEW_COLUMNS = ImmutableList.of(
            "content_type",
            "failover_map"
    );
    private static final String COLUMN_TYPE = "TEXT";

    @Override
    public void applyUpgrade(final Object database) {
        final SQLiteDatabase sqLiteDatabase = (SQLiteDatabase) database;

        for (String newColumn : NEW_COLUMNS) {
            // The try sits inside the loop, so a failure on content_type is logged and
            // failover_map is still attempted.
            try {
                final String addColumnSQL = DBSchemaUtils.addColumnStatement(
                        "cached_content_table", newColumn, COLUMN_TYPE);
                DLog.logf("Executing SQL statement: %s", addColumnSQL);
                sqLiteDatabase.execSQL(addColumnSQL);
            } catch (SQLException ex) {
                DLog.exceptionf(ex, "Adding new v15 column: %s", newColumn);
            }
        }
    }

    @Override
    public String toString() {
        // Reads indexes 0 and 1, so it needs at least two entries in NEW_COLUMNS.
        return getClass().getSimpleName() + ": adding columns:" + NEW_COLUMNS.get(0) + " AND " + NEW_COLUMNS.get(1);
    }
}
