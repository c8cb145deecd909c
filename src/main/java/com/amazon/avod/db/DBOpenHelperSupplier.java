/*
 * Lazily builds one shared DBOpenHelper from a context, a database instance and an upgrade
 * manager, and can delete that database's files. get uses double-checked locking on a volatile
 * field guarded by mLock, so concurrent first calls build only one helper. deleteDatabase closes
 * the writable database and deletes the main file, its -journal, -shm and -wal side files, and any
 * -mj master journals beside it. It then clears the field so the next get builds a new helper.
 */
package com.amazon.avod.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.upgrade.UpgradeManager;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.File;
import java.io.FilenameFilter;

import javax.annotation.Nonnull;

/**
 * Supplies DBOpenHelper instance in an on-demand, thread-safe way. The
 * DBOpenHelper will not be instantiated until it is first needed.
 */
public class DBOpenHelperSupplier {
    public final Supplier<ADatabaseInstance> mADatabaseInstance;
    public final Supplier<UpgradeManager<SQLiteDatabase>> mUpgradeManager;
    public final Context mContext;

    public DBOpenHelperSupplier(final Context context, final UpgradeManager<SQLiteDatabase> upgradeManager, final ADatabaseInstance aDatabaseInstance) {
        Preconditions.checkNotNull(aDatabaseInstance, "aDatabaseInstance");
        Preconditions.checkNotNull(upgradeManager, "upgradeManager");
        Preconditions.checkNotNull(context, "context");
        mContext = context;
        mADatabaseInstance = Suppliers.ofInstance(aDatabaseInstance);
        mUpgradeManager = Suppliers.ofInstance(upgradeManager);
    }

    public DBOpenHelperSupplier(final Context context, final Supplier<UpgradeManager<SQLiteDatabase>> upgradeManager,
            final Supplier<ADatabaseInstance> aDatabaseInstance) {
        Preconditions.checkNotNull(context, "context");
        mContext = context;
        Preconditions.checkNotNull(aDatabaseInstance, "aDatabaseInstance");
        // The suppliers are not called here; get calls each once, when it first builds the helper.
        mADatabaseInstance = aDatabaseInstance;
        Preconditions.checkNotNull(upgradeManager, "upgradeManager");
        mUpgradeManager = upgradeManager;
    }

    /**
     * Volatile so that the unlocked read in get sees a fully built helper once another thread has
     * set it.
     */
    public volatile DBOpenHelper mDBOpenHelper = null;
    public final Object mLock = new Object();

    /**
     * Delete database and all associated side files.
     */
    public boolean deleteDatabase() {
        // Close the connection before deleting the DB file
        SQLiteDatabase database = get().getWritableDatabase();
        // The path is read before close, because the deletes below work on file names only.
        String databaseName = database.getPath();
        database.close();
        final File dbFile = new File(databaseName);

        boolean deleted = dbFile.delete();
        // Each delete result is ORed in, so the method returns true if any one file was removed;
        // side files that do not exist just add false.
        deleted |= new File(dbFile.getPath() + "-journal").delete();
        deleted |= new File(dbFile.getPath() + "-shm").delete();
        deleted |= new File(dbFile.getPath() + "-wal").delete();

        // Clean master journal.
        final File dbDirectory = dbFile.getParentFile();
        if (dbDirectory != null) {
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(final File dir, final String name) {
                    return name.startsWith(dbFile.getName() + "-mj");
                }
            };
            File[] masterJournals;
            // listFiles gives null if the directory cannot be listed, and the check below skips
            // that case.
            masterJournals = dbDirectory.listFiles(filter);

            if (masterJournals != null) {
                for (File master : masterJournals) {
                    deleted |= master.delete();
                }
            }
        }

        synchronized(mLock) {
            // Cleared so the next get builds a new helper rather than returning the one whose
            // database was closed above.
            mDBOpenHelper = null;
        }
        return deleted;
    }

    @Nonnull
    public DBOpenHelper get() {
        // We prefer to use a local variable to avoid multiple volatile reads of the private
        // instance field.
        DBOpenHelper result = mDBOpenHelper;
        if (result != null) {
            return result;
        }
        synchronized(mLock) {
            // Checked again under the lock, since another thread may have built the helper between
            // the unlocked read and this point.
            if (mDBOpenHelper == null) {
                mDBOpenHelper = new DBOpenHelper(mContext,
                        mADatabaseInstance.get(), mUpgradeManager.get());
            }
            return mDBOpenHelper;
        }
    }
}
