/*
 * Upgrades the downloads database from version 14 to 15 by adding
 * current_consecutive_retry_attempt to the download table as a nullable INTEGER with default null.
 * Existing rows therefore hold NULL rather than zero. SQL failures are logged and swallowed, so a
 * failed ALTER leaves the table in its old shape without throwing.
 */
package com.amazon.avod.userdownload.internal.database.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Upgrade from DB version 14 to DB version 15
 *
 * In this step, we add the "current_consecutive_retry_attempt" field to the download table.
 *
 */
public class DownloadsDBUpgradeActionFrom14To15 implements UpgradeAction {

    @Override
    public void applyUpgrade(@Nonnull final Object instance) {
        final SQLiteDatabase database = (SQLiteDatabase) Preconditions.checkNotNull(instance, "instance");
        try {
            final String addColumnStatement = DBSchemaUtils.addColumnStatement("download",
                    "current_consecutive_retry_attempt",
                    "INTEGER DEFAULT null");
            DLog.logf("DWNLD DB Executing SQL statement: %s", addColumnStatement);
            // Runs outside any explicit transaction, so the single ALTER either succeeds on its
            // own or leaves the table unchanged.
            database.execSQL(addColumnStatement);
        } catch (final SQLException ex) {
            DLog.exceptionf(ex, "DWNLD DB Failed to add new column: %s", "current_consecutive_retry_attempt");
        }
    }

    @Override
    public String toString() {
        return DownloadsDBUpgradeActionFrom14To15.class.getSimpleName() + ": adding column " + "current_consecutive_retry_attempt";
    }

}
