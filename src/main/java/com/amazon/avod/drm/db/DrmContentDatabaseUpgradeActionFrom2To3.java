/*
 * Moves the DRM database from version 2 to 3 by creating the owner table and giving every existing
 * content row an owner. applyUpgrade looks up the device primary user. Then, inside one
 * transaction, it creates drm_owner_table from DrmOwnerTable.COLUMNS and copies each asin from
 * drm_table into it with that user's account id. An SQLException is logged and swallowed, so the
 * caller sees no failure. The transaction then ends without being marked successful, which rolls
 * back both statements.
 */
package com.amazon.avod.drm.db;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Migrate to DB V3
 */
@Deprecated
public class DrmContentDatabaseUpgradeActionFrom2To3 implements UpgradeAction {

    @Override
    public void applyUpgrade(@Nonnull final Object aDb) {
        final SQLiteDatabase db = (SQLiteDatabase)aDb;
        
        // Existing rows are assigned to the device primary user
        String accountId = null;
        final Optional<User> deviceUser = MediaSystemSharedDependencies.SingletonHolder.sInstance.getIdentityShim().getDevicePrimaryUser();
        // With no primary user, accountId stays null and String.valueOf below binds the text
        // "null" as owner_id, which still satisfies the not-null column.
        if (deviceUser.isPresent()) {
            accountId = deviceUser.get().mAccountId;
        }

        // The SELECT yields one row per drm_table row, so three stored asins become three owner
        // rows; the ? is bound to the account id when the statement runs.
        final String addOwnerColumnByInsertion = String.format(Locale.US, "INSERT INTO %s (asin,owner_id) SELECT asin, ? FROM %s ",
                DrmOwnerTable.TABLE_NAME, DrmContentTable.TABLE_NAME);
        
        try {
            DLog.logf("upgrading DRM database from 2 -> 3");
            db.beginTransaction();
            
            // Create the owner table
            db.execSQL(DBSchemaUtils.createTableStatement(DrmOwnerTable.TABLE_NAME, DrmOwnerTable.COLUMNS,
                    ImmutableList.<DBConstraint> of()));
            
            // Copy every asin into the owner table with the device primary user as owner
            db.execSQL(addOwnerColumnByInsertion, new Object[] { String.valueOf(accountId) });
            
            db.setTransactionSuccessful();
            DLog.logf("upgrading DRM database from 2 -> 3: succeded"); 
        } catch (SQLException e) {
            DLog.exceptionf(e, "Adding new table: %s", DrmOwnerTable.TABLE_NAME);
            // Alas, we can do nothing on error
        } finally {
            // The check covers beginTransaction itself failing, when there is no open transaction
            // to end.
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ": adding table " + DrmOwnerTable.TABLE_NAME;
    }
}
