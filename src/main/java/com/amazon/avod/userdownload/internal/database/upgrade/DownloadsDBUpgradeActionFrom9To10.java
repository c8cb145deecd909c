/*
 * Adds a TEXT column drm_scheme to the drm table, passing the name of DrmScheme.PLAYREADY to the
 * statement builder along with the type, and logs the statement before executing it.
 */
package com.amazon.avod.userdownload.internal.database.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;

import javax.annotation.Nonnull;

public class DownloadsDBUpgradeActionFrom9To10 implements UpgradeAction {
    @Override
    public void applyUpgrade(@Nonnull final Object instance) {
        final SQLiteDatabase database = (SQLiteDatabase) instance;

        // Add the new column/field drm_scheme
        try {
            // name() returns the enum constant's declared name, so renaming the constant changes
            // the statement this upgrade builds.
            String addColumnStatement = DBSchemaUtils.addColumnStatement("drm", "drm_scheme", "TEXT",
                                                                         DrmScheme.PLAYREADY.name());
            DLog.logf("DWNLD DB Executing SQL statement: %s", addColumnStatement);
            database.execSQL(addColumnStatement);
        } catch (final SQLException ex) {
            DLog.exceptionf(ex, "DWNLD DB Adding new column: %s", "drm_scheme");
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ": adding column " + "drm_scheme";
    }
}
