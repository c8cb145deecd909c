/*
 * Adds a profile_id TEXT column to the download table. The three-argument call passes no default
 * value. A SQLException is logged, and applyUpgrade still returns normally.
 */
package com.amazon.avod.userdownload.internal.database.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Adds the profile_id column to the download table
 */
public class DownloadsDBUpgradeActionFrom23To24 implements UpgradeAction {

    @Override
    public void applyUpgrade(@Nonnull final Object instance) {
        SQLiteDatabase database = (SQLiteDatabase) Preconditions.checkNotNull(instance, "instance");

        try {
            final String sql = DBSchemaUtils
                    .addColumnStatement("download", "profile_id", "TEXT");
            DLog.logf("DWNLD DB Executing SQL statement: %s", sql);
            database.execSQL(sql);
        } catch (final SQLException e) {
            DLog.exceptionf(e, "DWNLD DB Failed to add new column: %s", "profile_id");
        }
    }

    @Override
    public String toString() {
        // Unlike the set-based upgrades, this prints the bare name without brackets:
        // "DownloadsDBUpgradeActionFrom23To24; adding columns profile_id".
        return String.format(Locale.US, "%s; adding columns %s",
                DownloadsDBUpgradeActionFrom23To24.class.getSimpleName(), "profile_id");
    }
}
