/*
 * Schema step that adds the heuristics_state BLOB column, default NULL, to the existing table. A
 * SQL failure is logged and not rethrown, so the upgrade sequence continues without the column.
 */
package com.amazon.avod.media.framework.network;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;

/** Upgrade action to upgrade from version 1 to version 2. */
public class NetworkHistoryDatabaseUpgradeActionFrom1To2 implements UpgradeAction {
    @Override
    public void applyUpgrade(final Object upgradeTarget) {
        // The target must be a SQLiteDatabase; any other object throws ClassCastException here.
        final SQLiteDatabase upgradeDatabase = (SQLiteDatabase) upgradeTarget;

        // adding heuristic state column
        try {
            DLog.logf("ADDING TABLE COLUMN FOR heuristics_state");
            // Table, column name and type come from NetworkHistoryTable, so an upgraded table
            // matches one created fresh from its schema.
            final String addColumnStatement = DBSchemaUtils.addColumnStatement(new NetworkHistoryTable().getTableName(),
                                                                               NetworkHistoryTable.HEURISTIC_STATE_COL,
                                                                               NetworkHistoryTable.HEURISTIC_STATE_TYPE,
                                                                               "NULL");
            DLog.logf("Executing SQL statement: %s", addColumnStatement);
            upgradeDatabase.execSQL(addColumnStatement);
        } catch (final SQLException e) {
            DLog.exceptionf(e, "Adding 'heuristics_state' column");
        }
    }

    @Override
    public String toString() {
        // Names the class and the change for upgrade logging.
        return this.getClass().getSimpleName() + ": adding heuristics_state column";
    }
}
