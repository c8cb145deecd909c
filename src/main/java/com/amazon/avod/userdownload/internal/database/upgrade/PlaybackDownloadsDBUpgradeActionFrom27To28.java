/*
 * Adds one column to the playback_download table as a single schema upgrade step. It logs and runs
 * the one statement that DBSchemaUtils builds.
 */
package com.amazon.avod.userdownload.internal.database.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Throwables2;

import javax.annotation.Nonnull;

/**
 * Add "is_ready_to_watch" column to "playback_download" table.
 */
public class PlaybackDownloadsDBUpgradeActionFrom27To28 implements UpgradeAction {
    @Override
    public void applyUpgrade(@Nonnull final Object instance) {
        // The upgrade framework hands the database over as a plain Object, so any other type fails
        // here with ClassCastException.
        final SQLiteDatabase database = (SQLiteDatabase) instance;
        try {
            // SQLite needs a default before it adds a NOT NULL column to a table that already has
            // rows, so every existing download starts at 0.
            final String sql = DBSchemaUtils.addColumnStatement("playback_download", "is_ready_to_watch", "INTEGER NOT NULL DEFAULT 0");
            DLog.logf("DWNLD_SDK DB Executing SQL statement: %s", sql);
            database.execSQL(sql);
        } catch (final SQLException sqe) {
            // A failed statement is logged and then passed to propagateIfWeakMode. If that call
            // does not throw, the method returns normally and the column is still missing.
            DLog.exceptionf(sqe, "DWNLD_SDK DB Adding new column: %s", "is_ready_to_watch");
            Throwables2.propagateIfWeakMode("DWNLD Upgrade", sqe);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": adding column is_ready_to_watch";
    }
}
