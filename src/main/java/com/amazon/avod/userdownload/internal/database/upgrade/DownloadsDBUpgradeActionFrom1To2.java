/*
 * Adds an owning_app_uid INTEGER column to the download table. The calling process's UID is passed
 * as the fourth argument of addColumnStatement, and a SQLException is logged and swallowed.
 */
package com.amazon.avod.userdownload.internal.database.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;

import javax.annotation.Nonnull;

/**
 * Adds the new owning_app_uid column.
 */
public class DownloadsDBUpgradeActionFrom1To2 implements UpgradeAction {

    @Override
    public void applyUpgrade(@Nonnull final Object instance) {
        // Casts the argument directly. It must be a SQLiteDatabase, or a ClassCastException
        // escapes, since only SQLException is caught.
        SQLiteDatabase database = (SQLiteDatabase) instance;
        try {
            final String sql = DBSchemaUtils.addColumnStatement("download",
                                                                "owning_app_uid", "INTEGER", String.valueOf(Process.myUid()));
            DLog.logf("DWNLD DB Executing SQL statement: %s", sql);
            database.execSQL(sql);
        } catch (final SQLException e) {
            DLog.exceptionf(e, "DWNLD DB Adding new column: %s", "owning_app_uid");
        }
    }

    @Override
    public String toString() {
        return DownloadsDBUpgradeActionFrom1To2.class.getSimpleName() + ": adding column " + "owning_app_uid";
    }
}
