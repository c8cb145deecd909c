/*
 * Adds a visibility TEXT column to the download table. The mVisibility string of
 * DownloadVisibility.ALWAYS is passed as the fourth argument of addColumnStatement. Failures are
 * logged, not thrown.
 */
package com.amazon.avod.userdownload.internal.database.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.userdownload.DownloadVisibility;
import com.amazon.avod.util.DLog;

import javax.annotation.Nonnull;

/**
 * Adds the visibility column to the download table, defaulting to ALWAYS.
 */
public class DownloadsDBUpgradeActionFrom4To5 implements UpgradeAction {

    @Override
    public void applyUpgrade(@Nonnull final Object instance) {
        // Casts the argument as is, with no checkNotNull. The caller must pass a SQLiteDatabase.
        final SQLiteDatabase database = (SQLiteDatabase) instance;
        try {
            final String sql = DBSchemaUtils
                    .addColumnStatement("download", "visibility", "TEXT",
                                        DownloadVisibility.ALWAYS.mVisibility);
            DLog.logf("DWNLD DB Executing SQL statement: %s", sql);
            database.execSQL(sql);
        } catch (final SQLException e) {
            DLog.exceptionf(e, "DWNLD DB Adding new column: %s", "visibility");
        }
    }

    @Override
    public String toString() {
        return DownloadsDBUpgradeActionFrom4To5.class.getSimpleName() + ": adding column "
                + "visibility";
    }
}
