/*
 * Extends the drm table with an error_code TEXT column, then back-fills it. Rows whose type
 * matches the stored name of the MISSING license type get the name of
 * DrmErrorCode.OFFLINE_LICENSE_MISSING. Both steps share one try block, so a failure while adding
 * the column also skips the back-fill.
 */
package com.amazon.avod.userdownload.internal.database.upgrade;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Adds the new "error_code" column to the drm table and sets it to OFFLINE_LICENSE_MISSING
 * for the existing rows whose license type is MISSING.
 */
public class DownloadsDBUpgradeActionFrom18To19 implements UpgradeAction {

    @Override
    public void applyUpgrade(@Nonnull final Object instance) {
        // Casts the untyped upgrade argument to the database. A null argument fails fast in
        // checkNotNull, before the cast is reached.
        SQLiteDatabase database = (SQLiteDatabase) Preconditions.checkNotNull(instance, "instance");

        try {
            final String addColumnSql = DBSchemaUtils.addColumnStatement("drm", "error_code", "TEXT");
            DLog.logf("DWNLD DB Executing SQL statement: %s", addColumnSql);
            database.execSQL(addColumnSql);
            final ContentValues values = new ContentValues();
            DrmErrorCode code = DrmErrorCode.OFFLINE_LICENSE_MISSING;
            values.put("error_code", code.name());
            // The where clause formats to "type = ?", so the MISSING name is bound as a parameter.
            // Rows of any other type are not touched by this update.
            database.update("drm", values, String.format(Locale.US, "%s = ?", "type"),
                    new String[]{DrmStoredRights.LicenseType.MISSING.mNameInDB});
        } catch (final SQLException e) {
            // Errors are logged and swallowed, so applyUpgrade returns normally even when the
            // column or the back-fill was not applied.
            DLog.exceptionf(e, "DWNLD DB Failed to add new column: %s", "error_code");
        }
    }

    @Override
    public String toString() {
        return DownloadsDBUpgradeActionFrom18To19.class.getSimpleName() + ": adding column " + "error_code";
    }
}
