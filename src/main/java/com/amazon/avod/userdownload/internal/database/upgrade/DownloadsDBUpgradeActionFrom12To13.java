/*
 * Upgrades the downloads database from version 12 to 13 by adding a nullable TEXT column,
 * audio_track_metadata_json, to the download table, so existing rows read NULL there. A null
 * instance fails the precondition with a NullPointerException. An SQLException from the ALTER is
 * only logged, so the method returns normally even when the column was not added.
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
 * Upgrade from DB version 12 to DB version 13
 *
 * In this step, we add the "audio_track_metadata_json" field to the download table.
 *
 */
public class DownloadsDBUpgradeActionFrom12To13 implements UpgradeAction {

    @Override
    public void applyUpgrade(@Nonnull final Object instance) {
        // The null check runs before the database is used, so a null argument fails with the
        // message "instance" rather than later inside execSQL.
        final SQLiteDatabase database = (SQLiteDatabase) Preconditions.checkNotNull(instance, "instance");
        try {
            final String addColumnStatement = DBSchemaUtils.addColumnStatement("download",
                                                                               "audio_track_metadata_json",
                                                                               "TEXT");
            DLog.logf("DWNLD DB Executing SQL statement: %s", addColumnStatement);
            database.execSQL(addColumnStatement);
        } catch (final SQLException ex) {
            DLog.exceptionf(ex, "DWNLD DB Failed to add new column: %s", "audio_track_metadata_json");
        }
    }

    @Override
    public String toString() {
        return DownloadsDBUpgradeActionFrom12To13.class.getSimpleName() + ": adding column " + "audio_track_metadata_json";
    }

}
