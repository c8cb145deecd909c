package com.amazon.avod.db;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class for creating base database
 */
public abstract class ADatabaseInstance {
    private static final String DATABASE_DIRECTORY = "databases";

    /** List of tables */
    public ArrayList<DBTable> dbTables = new ArrayList<>();
    /** Database name */
    private final String mDbName;
    /** Current version */
    private final int mDbVersion;
    /** Storage location scope */
    private final Scope mScope;

    /**
     * Creates a ADatabaseInstance with a name and a version.
     * The type of storage Scope in which this is stored needs to be specified.
     *
     * @param dbName The name for your database - this will be the filename
     * @param dbVersion database version for this version of our data model (incremental values)
     * @param scope The scope of the database - this reflects its permissions on disk
     */
    public ADatabaseInstance(final String dbName,
                             final int dbVersion,
                             final Scope scope)
    {
        // Versions start at 0; SQLiteOpenHelper compares this value with the on-disk version to
        // decide on create, upgrade or downgrade.
        Preconditions.checkArgument(dbVersion >= 0, "dbVersion < 0 (%s)", dbVersion);
        mDbName = dbName;
        mDbVersion = dbVersion;

        Preconditions.checkNotNull(scope, "scope");
        mScope = scope;
    }

    /**
     * Add table to list of database tables
     *
     * @param table DBTable table to add to the database
     */
    public void addTable(DBTable table) {
        // Tables must be added before the database is first created, because onCreate reads this
        // list once to build the schema.
        dbTables.add(table);
    }

    /**
     * Gets the file name of the database
     *
     * @return the database name associated with this instance
     */
    public String getDBName() {
        return mDbName;
    }

    /**
     * Gets the tables
     *
     * @return a list of the database tables to be created
     */
    public List<DBTable> getDBTables() {
        // Returns the live list, not a copy; changes through it affect later create and cleanup
        // passes.
        return dbTables;
    }

    /**
     * Gets the version
     *
     * @return an integer representing the database version used in upgrades
     */
    public int getDBVersion() {
        return mDbVersion;
    }

    /**
     * Gets the scope-specific file path for this database instance.
     *
     * @param storageHelper the {@link StorageHelper} to be used to derive the appropriate
     *                      {@link File} directory, by {@link #mScope}, between
     *                      {@link StorageHelper#getGeneralFileDir} and
     *                      {@link StorageHelper#getGlobalSharedDir}.
     * @return the scope-specific file path for this database instance based on the
     *         underlying {@link #mDbName}, or simply the {@link #mDbName} if
     *         it is empty or already an absolute path.
     */
    public String getFilePath(final StorageHelper storageHelper) {
        // An empty name or one starting with the separator is returned unchanged and is never
        // placed under a scope directory.
        if ("".equals(mDbName) || mDbName.charAt(0) == File.separatorChar) {
            return mDbName;
        }

        switch (mScope) {
            case GLOBAL:
                // For example, name "cache.db" with GLOBAL gives <global shared
                // dir>/databases/cache.db.
                return getFullDatabasePath(storageHelper.getGlobalSharedDir());
            case USER_PRIVATE:
                return getFullDatabasePath(storageHelper.getGeneralFileDir());
            default:
                // Reached only if a Scope constant is added without a case here; it fails at
                // runtime, not at compile time.
                throw new IllegalStateException(
                        "New database scope added without file path definition: " + mScope.name());
        }
    }

    public String getFullDatabasePath(final File scopePath) {
        final File databaseDir = new File(scopePath, DATABASE_DIRECTORY);
        final String databasePath = new File(databaseDir, mDbName).getAbsolutePath();
        DLog.logf("Full database path: " + databasePath);
        return databasePath;
    }

    /**
     * @return true if the {@link DBTable}s held in this database instance are expected to be shared
     *         by processes holding different UIDs.
     */
    public boolean requiresSharedFilePermissions() {
        return mScope.mRequiresSharedFilePermissions;
    }

    /**
     * Database Scope options, determining where the database file is stored.
     */
    public enum Scope {
        /**
         * Data is private in Android's app shared space
         */
        USER_PRIVATE(false),

        /**
         * Data is stored in the global shared directory
         */
        GLOBAL(true);

        /**
         * Whether files that are created at this scope are shared among all processes, regardless
         * of their UID. (If false, the files are expected to be accessed only by the application
         * which created them, as is the case for {@link #USER_PRIVATE}.)
         */
        public final boolean mRequiresSharedFilePermissions;

        /**
         * GLOBAL passes true, USER_PRIVATE false; requiresSharedFilePermissions() reports this
         * flag.
         */
        private Scope(final boolean requiresSharedFilePermissions) {
            mRequiresSharedFilePermissions = requiresSharedFilePermissions;
        }
    }
}
