/*
 * Adds a TEXT column named cuepoint_playlist to the playback_download table as one schema upgrade
 * step, running the statement from DBSchemaUtils on the database passed in. It implements the raw
 * UpgradeAction type, so it receives an untyped Object.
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
 * Add "cuepoint_playlist" column to "playback_download" table.
 */
public class PlaybackDownloadsDBUpgradeActionFrom29To30 implements UpgradeAction {

    @Override
    public void applyUpgrade(@Nonnull final Object instance) {
        // The cast throws ClassCastException for a non-database argument, outside the try. A null
        // passes the cast and later fails at execSQL with a NullPointerException, which the
        // SQLException catch does not handle.
        final SQLiteDatabase database = (SQLiteDatabase) instance;
        try {
            final String addColumnSQLStatement = DBSchemaUtils.addColumnStatement(
                    "playback_download",
                    "cuepoint_playlist",
                    "TEXT");
            DLog.logf("ServerInsertedPlaybackSession Playback DWNLD DB Executing SQL statement: %s", addColumnSQLStatement);
            database.execSQL(addColumnSQLStatement);
        } catch (final SQLException sqe) {
            DLog.exceptionf(sqe, "ServerInsertedPlaybackSession DWNLD DB Adding new column: %s",
                    "cuepoint_playlist");
            // When this call returns, the SQLException is swallowed after logging and the upgrade
            // counts as finished.
            Throwables2.propagateIfWeakMode("DWNLD Upgrade", sqe);
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getSimpleName()).append(": ");
        // Gives "PlaybackDownloadsDBUpgradeActionFrom29To30: adding column cuepoint_playlist".
        sb.append("adding column ").append("cuepoint_playlist");
        return sb.toString();
    }

}
