package com.amazon.avod.userdownload.internal.database.upgrade;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.threading.ProfiledLock;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.userdownload.internal.AppUidManager;
import com.amazon.avod.util.CursorUtils;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Upgrade from schema 6 to 7. It adds owning_app_package_name to download and fills it for each
 * row from that row's owning_app_uid. Failures are logged, and the upgrade is never aborted by
 * them.
 */
public class DownloadsDBUpgradeActionFrom6To7 implements UpgradeAction {
    public final AppUidManager mAppUidManager;

    public DownloadsDBUpgradeActionFrom6To7(@Nonnull final AppUidManager appUidManager) {
        mAppUidManager = Preconditions.checkNotNull(appUidManager, "appUidManager");
    }

    @Override
    public void applyUpgrade(@Nonnull final Object instance) {
        // The cast runs before the null check, so a non-database instance fails with
        // ClassCastException, while null passes the cast and is rejected by checkNotNull.
        final SQLiteDatabase database = Preconditions.checkNotNull((SQLiteDatabase) instance, "instance");

        // Add the new column/field owning_app_package_name
        try {
            String addColumnStatement = DBSchemaUtils.addColumnStatement("download", "owning_app_package_name",
                    "TEXT not null DEFAULT ''");
            DLog.logf("DWNLD DB Executing SQL statement: %s", addColumnStatement);
            database.execSQL(addColumnStatement);
        } catch (final SQLException ex) {
            DLog.exceptionf(ex, "DWNLD DB Failed to add new column: %s", "owning_app_package_name");

            // We might fail to alter the table with a duplicate column, but this should not prevent the app from attempting to updating the new column
        }

        // Attempt to upsert initial values using existing data
        final String query = "SELECT * FROM download";
        // rawQuery is outside the try, so a failing query is not caught here and propagates out of
        // applyUpgrade.
        final Cursor downloads = database.rawQuery(query, null);
        try {
            while (downloads.moveToNext()) {
                // -1 is passed as the default, and getNameForUid treats any uid <= 0 as
                // uninitialized and maps it to the AIV package.
                int uid = CursorUtils.getIntFromCursor(downloads, "owning_app_uid", -1);
                String owningAppPackageName = getNameForUid(uid);

                // Update the new column/field with the package name
                ContentValues values = new ContentValues();
                values.put("owning_app_package_name", owningAppPackageName);
                // An update that matches no row only logs a warning and the loop goes on. An
                // SQLException ends the loop, and the remaining rows keep the '' default.
                long retVal = database.update("download", values,
                                              "_id = ?",
                                              new String[]{ CursorUtils.getStringFromCursor(downloads, "_id") });
                if (retVal <= 0) {
                    DLog.warnf("DWNLD DB Failed to upsert initial owning app package name");
                }
            }
        } catch (final SQLException ex) {
            DLog.exceptionf(ex, "DWNLD DB Failed to upsert");
            Preconditions2.failWeakly("DWNLD DB Could not update downloads database with owning app package name on initial upsert");

            // This should not cause the upgrade to fail. If we don't log, however, it is impossible to diagnose why downloads against this database to not
            // update or locate properly.
        } finally {
            downloads.close();
        }

    }

    /**
     * Resolves a uid to a package name. It falls back to the AIV package for a uid <= 0, a uid
     * with no installed package, or a package that is neither ReadyNow nor AIV.
     */
    public final String getNameForUid(final int uid) {
        String owningAppPackageName;

        if (uid <= 0) {
            // If UID is not initialized, we cannot determine the owning package. In this case, assume all downloads were initiated by AV
            DLog.logf("DWNLD DB upgrade - UID %d - not initialized. Falling back to AV.", uid);
            owningAppPackageName = mAppUidManager.getAIVPackageName();
        } else {
            // Look up the preferred package name for the UID, caching it once resolved
            Preconditions2.checkAtLeast(uid, 1, "uid");
            mAppUidManager.mInitializationLatch.checkInitialized();
            // The cache lookup and the put are done under one hold of the lock, and the finally
            // releases it even if getPackagesForUid throws.
            ProfiledLock.Key key = mAppUidManager.mUidMapLock.lock("getPreferredPackageNameForUid");
            try {
                owningAppPackageName = mAppUidManager.mOwningAppUidMap.get(uid);
                if (owningAppPackageName == null) {
                    owningAppPackageName = AppUidManager.getPreferredPackageName(mAppUidManager.mPackageManager.getPackagesForUid(uid));
                    if (owningAppPackageName != null) {
                        // Only resolved names are cached, so a uid that maps to nothing is looked
                        // up again on every call.
                        mAppUidManager.mOwningAppUidMap.put(uid, owningAppPackageName);
                    }
                }
            } finally {
                mAppUidManager.mUidMapLock.unlock(key);
            }
            if (owningAppPackageName == null) {
                // UID doesn't map to an installed package. Fall back to AV
                DLog.logf("DWNLD DB upgrade - UID %d - doesn't map to valid package. Falling back to AV.", uid);
                owningAppPackageName = mAppUidManager.getAIVPackageName();
            } else {
                // This filter is applied after caching, so an unrecognized package name still
                // stays in the shared map.
                if (!AppUidManager.isReadyNowPackage(owningAppPackageName) && !mAppUidManager.isAIVPackage(owningAppPackageName)) {
                    // UID doesn't belong to one of the recognized packages
                    DLog.logf("DWNLD DB upgrade - UID %d - doesn't map to recognized package (%s). Falling back to AV.", uid, owningAppPackageName);
                    owningAppPackageName = mAppUidManager.getAIVPackageName();
                } else {
                    DLog.logf("DWNLD DB upgrade - UID %d - mapped to %s.", uid, owningAppPackageName);
                }
            }
        }

        return owningAppPackageName;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ": adding column " + "owning_app_package_name";
    }
}
