package com.amazon.avod.userdownload.internal.database.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.userdownload.internal.database.DownloadsTable;
import com.amazon.avod.util.DLog;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Remove owning_app_uid
 */
public class DownloadsDBUpgradeActionFrom8To9 implements UpgradeAction {
    @Override
    public void applyUpgrade(@Nonnull final Object instance) {
        final SQLiteDatabase database = (SQLiteDatabase) instance;

        // Remove the owning_app_uid column/field
        try {
             // The statements are built from the version 9 columns, constraints and indexes of
             // DownloadsTable.
             final List<String> dropColumnStatements = DBSchemaUtils.dropColumnStatements(
                     "download",
                     DownloadsTable.getColumnsForVersion(9),
                     DownloadsTable.getConstraintsForVersion(9),
                     DownloadsTable.getIndexesForVersion(9));

            // The statements run in order inside one transaction. An SQLException stops the rest,
            // rolls back the ones already run and is only logged, so the upgrade itself does not fail.
            database.beginTransaction();
            try {
                for (final String dropColumnStatement : dropColumnStatements) {
                    DLog.logf("DWNLD DB Executing SQL statement: %s", dropColumnStatement);
                    database.execSQL(dropColumnStatement);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }

        } catch (final SQLException ex) {
            DLog.exceptionf(ex, "DWNLD DB Dropping column: %s", "owning_app_uid");
        }

    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ": removing column " + "owning_app_uid";
    }
}
