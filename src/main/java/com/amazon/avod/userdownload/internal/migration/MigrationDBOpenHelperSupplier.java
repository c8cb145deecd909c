/*
 * Builds one DBOpenHelper on first use and returns that same instance on later calls. An unlocked
 * null check skips the lock once the helper exists, and a second check under mLock stops two
 * racing threads from each building one.
 */
package com.amazon.avod.userdownload.internal.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.acos.internal.AmazonSharingProxy;
import com.amazon.avod.db.ADatabaseInstance;
import com.amazon.avod.db.DBOpenHelper;
import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.upgrade.UpgradeManager;

/**
 * {@link DBOpenHelperSupplier} supplies an public instance of {@link com.amazon.avod.db.DBOpenHelper}
 */
public class MigrationDBOpenHelperSupplier extends DBOpenHelperSupplier {

    public MigrationDBOpenHelperSupplier(final Context context, final UpgradeManager<SQLiteDatabase> upgradeManager, final ADatabaseInstance databaseInstance) {
        super(context, upgradeManager, databaseInstance);
    }

    @Override
    public DBOpenHelper get() {
        // Avoid synchronization if none needed
        if (mDBOpenHelper != null) {
            return mDBOpenHelper;
        }

        synchronized (mLock) {
            if (mDBOpenHelper != null) {
                return mDBOpenHelper;
            }

            // The helper combines the supplied context, database instance and upgrade manager with
            // the migration storage helper.
            mDBOpenHelper = new DBOpenHelper(mContext, mADatabaseInstance.get(), mUpgradeManager.get(), MigrationStorageHelper.getInstance(), AmazonSharingProxy.Holder.INSTANCE);

            return mDBOpenHelper;
        }
    }
}
