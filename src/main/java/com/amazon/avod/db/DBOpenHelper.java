package com.amazon.avod.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteAccessPermException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.acos.internal.AmazonSharingProxy;
import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.upgrade.UpgradeManager;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.Map;

import javax.inject.Provider;

/**
 * {@link android.database.sqlite.SQLiteOpenHelper} implementation for ORM Database operations.
 */
public class DBOpenHelper extends SQLiteOpenHelper {

    /** Database description object */
    public final ADatabaseInstance mDbInstance;

    /** Database upgrade manager for handling setting up of alter statements */
    public final UpgradeManager<SQLiteDatabase> mUpgradeManager;

    /**
     * Indicator to track if a version change has been detected (see {@link #onUpgrade(SQLiteDatabase, int, int)}.
     * If a version change has been detected for a particular instance of {@link DBOpenHelper}, it may need to
     * return fresh connections in later fetches to avoid issues with the {@link SQLiteDatabase} object closing
     * natively.
     */
    public volatile boolean mIsVersionChange;

    public final AmazonSharingProxy mSharingProxy;

    /**
     * Constructor.
     *
     * @param context A context to support database interaction.
     * @param instance database description object specifying the database to back this DBOpenHelper.
     *                           Creation of this DBOpenHelper will handle the creation of tables within this
     *                           database.
     * @param upgradeManager Database upgrade manager for handling setting up of alter statements
     */
    public DBOpenHelper(final Context context,
                 final ADatabaseInstance instance,
                 final UpgradeManager<SQLiteDatabase> upgradeManager) {
        this(context, instance, upgradeManager, StorageHelper.Holder.sInstance, AmazonSharingProxy.Holder.INSTANCE);
    }

    /**
     * As above, with the storage helper that places the database file and the proxy that fixes
     * the permissions of a shared database file on open.
     */
    public DBOpenHelper(final Context context,
                 final ADatabaseInstance instance,
                 final UpgradeManager<SQLiteDatabase> upgradeManager,
                 final StorageHelper storageHelper,
                 final AmazonSharingProxy sharingProxy) {
        // super() must come first, so instance and the storage helper are already
        // dereferenced here, before the null checks below run.
        super(context, instance.getFilePath(storageHelper), null, instance.getDBVersion());
        mSharingProxy = Preconditions.checkNotNull(sharingProxy, "sharingProxy");

        mIsVersionChange = false;

        Preconditions.checkNotNull(instance, "instance");
        mDbInstance = instance;

        Preconditions.checkNotNull(upgradeManager, "upgradeManager");
        mUpgradeManager = upgradeManager;

        Preconditions.checkNotNull(storageHelper, "storageHelper");

        // Enables WAL for every connection this helper opens; configureDatabase also requests it
        // per connection.
        setWriteAheadLoggingEnabled(true);
    }

    /**
     * Cleans up the database according to {@link DBTable#getCleanUpWhereClause()}
     */
    public void cleanupDB() {
        TraceKey trace = Profiler.beginTrace(
                Profiler.TraceLevel.INFO, "%s:CleanupDB", DBOpenHelper.class.getSimpleName());
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            for (DBTable table : mDbInstance.getDBTables()) {
                db.delete(table.getTableName(), table.getCleanUpWhereClause(), null);
                DLog.logf("Cleaning up table \"%s\"", table.getTableName());
            }
        } catch (final SQLiteException e) {
            DLog.exceptionf(e, "Couldn't clean up database"); //NOPMD
        } finally {
            if (db != null) {
                db.close();
            }
            Profiler.endTrace(trace);
        }
    }

    /**
     * Applies the proper set of database configs that will be applied on each database connection
     * acquired from this {@link DBOpenHelper}, regardless of whether the database instance was
     * created or recreated, to ensure a consistent environment for all uses of the database.
     *
     * @param database - The {@link SQLiteDatabase} connection to configure
     */
    public final void configureDatabase(final SQLiteDatabase database) {
        // enableWriteAheadLogging returns false when WAL cannot be used, which is expected for
        // read-only connections and logged only for writable ones.
        final boolean isWalEnabled = database.enableWriteAheadLogging();
        if (!database.isReadOnly() && !isWalEnabled) {
            DLog.errorf("Write ahead logging could not be enabled for a writable database "
                    +  "connection: %s", mDbInstance.getDBName());
        }

        if (!database.isReadOnly()) {
            database.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * Fetches the proper {@link SQLiteDatabase} instance from the given {@link Provider}, fetching
     * a fresh connection if a version change was detected.
     *
     * @param fetchDatabase provider of the database connection
     * @return the database connection to use
     */
    public final SQLiteDatabase getDatabase(final Provider<SQLiteDatabase> fetchDatabase) {
        // getDatabaseName() holds the full path from getFilePath, or null for an in-memory
        // database.
        final String dbPath = getDatabaseName();

        if (dbPath != null) {
            final File databaseDir = new File(dbPath).getParentFile();
            // SQLite does not create missing parent directories, so the directory is made here
            // before opening; mkdirs runs only if it is absent.
            final boolean databaseDirExists = databaseDir.exists() || databaseDir.mkdirs();
            if (databaseDirExists) {
                DLog.logf("Database File Location is: %s", DLog.maskString(databaseDir.getAbsolutePath()));
            }
        }

        final SQLiteDatabase database = fetchDatabase.get();

        /*
         * A new instance of the database is created by SQLiteOpenHelper if the database version has changed.
         * When this occurs, the previous instance becomes closed internally by native code, so returning
         * the same instance here may result in an IllegalStateException. In order to avoid this scenario,
         * we make an additional call to obtain a new database connection.
         */
        if (!mIsVersionChange) {
            return database;
        }

        DLog.logf("Detected version change for %s, resetting DB connection", mDbInstance.getDBName());
        // Close the stale connection and clear the flag before refetching, so a second onUpgrade
        // during the next fetch sets it again and trips the check below.
        database.close();
        mIsVersionChange = false;

        final SQLiteDatabase freshDatabase = fetchDatabase.get();

        // should not see two version changes in a row for a specific instance - this would likely indicate
        // a bug in any of the upgrade tasks
        Preconditions.checkState(!mIsVersionChange,
                "Database upgrade occurred on two subsequent fetch attempts for %s", mDbInstance.getDBName());

        Profiler.incrementCounter("AIVMCCORE-2849:DatabaseUpgradeConnectionReset-Occurrence");

        // Getting back the same object means the reset did not produce a new connection; it is
        // counted and returned anyway.
        if (database == freshDatabase) {
            Profiler.incrementCounter("AIVMCCORE-2849:DatabaseUpgradeConnectionReset-Failed");
            DLog.warnf("Attempted to acquire a fresh database connection following an upgrade but "
                    + "obtained the same instance: %s", mDbInstance.getDBName());
        }

        return freshDatabase;
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        // DBOpenHelper.super reaches SQLiteOpenHelper's version directly, avoiding recursion into
        // this override; synchronized keeps the flag check and reset atomic.
        class ReadableDatabaseProvider implements Provider<SQLiteDatabase> {
            @Override
            public SQLiteDatabase get() {
                try {
                    return DBOpenHelper.super.getReadableDatabase();
                } catch (final SQLiteCantOpenDatabaseException | SQLiteAccessPermException sqlCor) {
                    throw new SQLiteException(String.format("Unable to force-fix permissions for %s",
                            mDbInstance.getClass().getSimpleName()), sqlCor);
                }
            }
        }

        return getDatabase(new ReadableDatabaseProvider());
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        class WritableDatabaseProvider implements Provider<SQLiteDatabase> {
            @Override
            public SQLiteDatabase get() {
                return DBOpenHelper.super.getWritableDatabase();
            }
        }

        return getDatabase(new WritableDatabaseProvider());
    }

    @Override
    public void onConfigure(final SQLiteDatabase database) {
        // Runs before onCreate, onUpgrade or onOpen; with the calls in those methods
        // configureDatabase runs more than once per open, so it must stay repeatable.
        configureDatabase(database);
        DLog.logf("Configured database: %s", mDbInstance.getDBName());
    }

    @Override
    public void onCreate(final SQLiteDatabase database) {
        //Create Tables
        for (final DBTable dbTable : mDbInstance.getDBTables()) {
            DLog.logf("Creating table \"%s\" in database \"%s\"", dbTable.getTableName(), mDbInstance.getDBName());
            // A failed table is logged and skipped; the remaining tables are still created.
            try {
                String statement = DBSchemaUtils.createTableStatement(
                        dbTable.getTableName(),
                        dbTable.getColumns(),
                        dbTable.getConstraints());
                database.execSQL(statement);
            } catch (final SQLException e) {
                DLog.exceptionf(e, "Creating table"); //NOPMD
            }
        }

        //create indexes
        for (final DBTable dbTable : mDbInstance.getDBTables()) {
            DLog.logf("Creating indexes for table \"%s\"", dbTable.getTableName());
            // One failing index ends index creation for that table only; other tables still get
            // theirs.
            try {
                for (final Map.Entry<String, String> indexEntry : dbTable.getIndexes().entrySet()) {
                    String statement = DBSchemaUtils.createIndexStatement(dbTable.getTableName(),
                            indexEntry.getKey(),
                            indexEntry.getValue());
                    database.execSQL(statement);
                }
            } catch (final SQLException e) {
                DLog.exceptionf(e, "Creating indexes"); //NOPMD
            }
        }

        configureDatabase(database);

        DLog.logf("Created database \"%s\"", mDbInstance.getDBName());
    }

    /**
     * Downgrading databases is not supported; a user has to clear data to recover from this state.
     */
    @Override
    @Deprecated
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        DLog.logf("Downgrading database is not supported. The application will now crash. Please cleardata in order to resume normal functioning");
        // SQLiteOpenHelper's default onDowngrade throws, so opening a database newer than
        // getDBVersion() fails.
        super.onDowngrade(db, oldVersion, newVersion);
    }

    @Override
    public void onOpen(final SQLiteDatabase database) {
        super.onOpen(database);
        configureDatabase(database);
        if (mDbInstance.requiresSharedFilePermissions()) {
            mSharingProxy.mLogic.forceFixPermissions(database.getPath());
        }
        DLog.logf("Opened database: %s", mDbInstance.getDBName());
    }

    @Override
    public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        DLog.logf("Upgrading database \"%s\" from version %d to %d", mDbInstance.getDBName(), oldVersion, newVersion);

        /*
         * Indicate that this instance of DBOpenHelper detected a version change and needs to return
         * fresh connections for future requests.
         */
        mIsVersionChange = true;

        /*
         * Hand-off to the upgrade manager to apply the from->to version alter statements
         * to this database.
         */
        mUpgradeManager.upgrade(database, oldVersion, newVersion);
    }
}
