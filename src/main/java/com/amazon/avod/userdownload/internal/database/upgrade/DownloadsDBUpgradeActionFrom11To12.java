/*
 * Upgrades the downloads database from version 11 to 12 by adding has_notified_completion to the
 * download table as a non-null INTEGER that defaults to 0. A null instance fails the precondition
 * with a NullPointerException. An SQLException from the ALTER is only logged and never rethrown,
 * so the method returns normally even when the column was not added.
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
 * Upgrade from DB version 11 to DB version 12
 *
 * In this step, we add the "has_notified_completion" field to the download table.
 */
public class DownloadsDBUpgradeActionFrom11To12 implements UpgradeAction {

    @Override
    public void applyUpgrade(@Nonnull final Object instance) {
        final SQLiteDatabase database = (SQLiteDatabase) Preconditions.checkNotNull(instance, "instance");
        try {
            final String addColumnStatement = DBSchemaUtils.addColumnStatement("download",
                                                                                      "has_notified_completion",
                                                                                      "INTEGER not null DEFAULT '0'");
            DLog.logf("DWNLD DB Executing SQL statement: %s", addColumnStatement);
            // SQLite rejects adding a NOT NULL column without a non-null default, which is why
            // DEFAULT '0' is part of the definition; existing rows read 0.
            database.execSQL(addColumnStatement);
        } catch (final SQLException ex) {
            DLog.exceptionf(ex, "DWNLD DB Failed to add new column: %s", "has_notified_completion");
        }
    }

    @Override
    public String toString() {
        return DownloadsDBUpgradeActionFrom11To12.class.getSimpleName() + ": adding column " + "has_notified_completion";
    }

}
