/*
 * Adds an INTEGER column named actual_runtime_ms to the playback_download table as one schema
 * upgrade step. It builds the add-column SQL through DBSchemaUtils, logs it and runs it on the
 * given database, and toString describes the step.
 */
package com.amazon.avod.userdownload.internal.database.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Throwables2;
import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Add "actual_runtime_ms" column to "playback_download" table.
 */
public class DownloadsDBUpgradeActionFrom28To29 implements UpgradeAction<SQLiteDatabase> {
    @Override
    @Nonnull
    public String toString() {
        // Produces "DownloadsDBUpgradeActionFrom28To29; adding columns actual_runtime_ms";
        // Locale.US keeps the formatting the same whatever the device locale.
        return String.format(Locale.US, "%s; adding columns %s", this.getClass().getSimpleName(),
                "actual_runtime_ms");
    }

    @Override
    public void applyUpgrade(SQLiteDatabase instance) {
        // A null database fails here with a NullPointerException, before any SQL is built or
        // logged.
        Preconditions.checkNotNull(instance, "instance");
        try {
            String addColumnStatement = DBSchemaUtils.addColumnStatement(
                    "playback_download",
                    "actual_runtime_ms",
                    "INTEGER");
            DLog.logf("DWNLD DB Executing SQL statement: %s", addColumnStatement);
            // execSQL reports failures as android.database.SQLException, which the catch below
            // handles; any other exception type passes straight out of applyUpgrade.
            instance.execSQL(addColumnStatement);
        } catch (final SQLException ex) {
            DLog.exceptionf(ex, "DWNLD DB Failed to add new column: %s",
                    "actual_runtime_ms");
            // If this call returns, the failure is only logged and applyUpgrade returns normally,
            // so the caller sees no error and the column stays missing.
            Throwables2.propagateIfWeakMode("DWNLD Upgrade", ex);
        }
    }
}
