/*
 * Schema step that adds the heuristic_bandwidth and heuristic_bandwidth_stdev INTEGER columns,
 * each with default 0. Both statements share one try, so if the first fails the second is not
 * attempted; the failure is logged and not rethrown.
 */
package com.amazon.avod.media.framework.network;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;

/** Upgrade action to upgrade from version 2 to version 3. */
public class NetworkHistoryDatabaseUpgradeActionFrom2To3 implements UpgradeAction {
    @Override
    public void applyUpgrade(final Object upgradeTarget) {
        final SQLiteDatabase upgradeDatabase = (SQLiteDatabase) upgradeTarget;

        try {
            DLog.logf("ADDING TABLE COLUMN FOR heuristic_bandwidth");
            // The "0" default gives existing rows a zero mean instead of null, which
            // getCurrentNetworkHistory reads with getInt.
            final String addMeanColumnStatement = DBSchemaUtils.addColumnStatement(new NetworkHistoryTable().getTableName(),
                                                                                   NetworkHistoryTable.HEURISTIC_BANDWIDTH_COL,
                                                                                   NetworkHistoryTable.HEURISTIC_BANDWIDTH_TYPE,
                                                                                   "0");
            DLog.logf("Executing SQL statement: %s", addMeanColumnStatement);
            upgradeDatabase.execSQL(addMeanColumnStatement);

            DLog.logf("ADDING TABLE COLUMN FOR heuristic_bandwidth_stdev");
            // Same pattern for the standard deviation column, also defaulting existing rows to 0.
            final String addStdevColumnStatement = DBSchemaUtils.addColumnStatement(new NetworkHistoryTable().getTableName(),
                                                                                   NetworkHistoryTable.HEURISTIC_BANDWIDTH_STDEV_COL,
                                                                                   NetworkHistoryTable.HEURISTIC_BANDWIDTH_STDEV_TYPE,
                                                                                   "0");
            DLog.logf("Executing SQL statement: %s", addStdevColumnStatement);
            upgradeDatabase.execSQL(addStdevColumnStatement);

        } catch (final SQLException e) {
            // One message covers a failure in either statement.
            DLog.exceptionf(e, "Upgrade database from 2 to 3 failed");
        }
    }

    @Override
    public String toString() {
        // Returns only the class name, unlike the 1-to-2 action, which also describes its change.
        return this.getClass().getSimpleName();
    }
}
