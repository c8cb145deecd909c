/*
 * Upgrades the downloads database from version 15 to 16 by adding download_store_type to the
 * download table as non-null TEXT with an empty-string default. A null instance fails the
 * precondition first. An SQLException is logged and never rethrown.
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
 * Upgrade from DB version 15 to DB version 16
 *
 * In this step, we add the "download_store_type" field to the downloads table.
 */

public class DownloadsDBUpgradeActionFrom15To16 implements UpgradeAction {
    @Override
    public void applyUpgrade(@Nonnull final Object instance) {
        final SQLiteDatabase database = (SQLiteDatabase) Preconditions.checkNotNull(instance, "instance");
        try {
            // The non-null default is required because SQLite cannot add a NOT NULL column to a
            // table without one; existing rows take that default.
            final String addColumnStatement = DBSchemaUtils.addColumnStatement("download",
                    "download_store_type", "TEXT not null DEFAULT ''");
            DLog.logf("DWNLD DB Executing SQL statement: %s", addColumnStatement);
            database.execSQL(addColumnStatement);
        } catch (final SQLException ex) {
            DLog.exceptionf(ex, "DWNLD DB Failed to add new column: %s", "download_store_type");
        }
    }

    @Override
    public String toString() {
        return DownloadsDBUpgradeActionFrom15To16.class.getSimpleName() + ": adding column " + "download_store_type";
    }
}
