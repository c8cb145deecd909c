package com.amazon.avod.drm.db;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;

import javax.annotation.Nonnull;

/**
 * The DrmContentDatabaseUpgradeActionFrom1To2 class handles upgrading DRM content DB v1 to v2. This involves adding the following Columns: VIEW_HOURS, EXPIRY, TYPE The schema
 * for tables after upgrade can be found in {@link DrmContentTable}
 */
@Deprecated
public class DrmContentDatabaseUpgradeActionFrom1To2 implements UpgradeAction {

    /**
     * The column is added to drm_table with the default value "0", so rows that existed before the
     * upgrade get 0 in the new column.
     */
    public final void addColumn(@Nonnull final SQLiteDatabase aMSDb, @Nonnull final String aColumnName, @Nonnull final String aColumnType) {
        final String sqlStmt = DBSchemaUtils.addColumnStatement(
        		DrmContentTable.TABLE_NAME,
        		aColumnName,
        		aColumnType,
        		Integer.toString(0));
        DLog.logf("Executing SQL statement: %s", sqlStmt);
        
        aMSDb.execSQL(sqlStmt);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void applyUpgrade(@Nonnull final Object aDb) {
        final SQLiteDatabase db = (SQLiteDatabase)aDb;

        // No transaction wraps these calls. If one fails, the columns already added stay, the
        // later ones are skipped, and the error is only logged.
        try {
            // type is added as plain TEXT, not with the not-null TYPE_TYPE used when the table is
            // created from COLUMNS.
            addColumn(db, DrmContentTable.TYPE_COLUMN, "TEXT");
            addColumn(db, DrmContentTable.EXPIRY_COLUMN, DrmContentTable.EXPIRY_TYPE);
            addColumn(db, DrmContentTable.VIEW_HOURS_COLUMN, DrmContentTable.VIEW_HOURS_TYPE);
        } catch (SQLException e) {
            DLog.exceptionf(e, "Adding new V2 columns: '%s', '%s' and '%s'", DrmContentTable.TYPE_COLUMN, DrmContentTable.EXPIRY_COLUMN, DrmContentTable.VIEW_HOURS_COLUMN);
            // Alas, we can do nothing on error
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ": adding '" + DrmContentTable.TYPE_COLUMN + "', '" + DrmContentTable.EXPIRY_COLUMN + "' and '"
                + DrmContentTable.VIEW_HOURS_COLUMN + "' columns";
    }
}
