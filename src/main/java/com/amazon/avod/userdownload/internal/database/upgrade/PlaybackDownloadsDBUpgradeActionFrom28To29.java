package com.amazon.avod.userdownload.internal.database.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Throwables2;

import javax.annotation.Nonnull;

/**
 * Add "actual_runtime_ms" column to "playback_download" table.
 */
public class PlaybackDownloadsDBUpgradeActionFrom28To29 implements UpgradeAction {
    @Override
    public void applyUpgrade(@Nonnull final Object instance) {
        final SQLiteDatabase database = (SQLiteDatabase) instance;
        try {
            final String sql = DBSchemaUtils.addColumnStatement("playback_download", "actual_runtime_ms", "INTEGER");
            DLog.logf("DWNLD_SDK DB Executing SQL statement: %s", sql);
            database.execSQL(sql);
        } catch (final SQLException sqe) {
            DLog.exceptionf(sqe, "DWNLD_SDK DB Adding new column: %s", "actual_runtime_ms");
            Throwables2.propagateIfWeakMode("DWNLD Upgrade", sqe);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": adding column actual_runtime_ms";
    }
}
