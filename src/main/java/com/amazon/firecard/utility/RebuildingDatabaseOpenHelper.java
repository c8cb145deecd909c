/*
 * An abstract SQLiteOpenHelper that decides once whether to use write-ahead logging, counts
 * repeated open failures, and lets callers recover from database errors. getReadableDatabase and
 * getWritableDatabase both go through getDatabase, which first runs
 * configureWriteAheadLoggingIfNeeded under the instance lock and then opens. Three SQLITE_CANTOPEN
 * failures on a disk with room write DISABLE_WAL_MODE to shared preferences, and a later
 * configuration turns WAL off. Callers pass caught exceptions to handleDbRebuildWorthyException,
 * which deletes the file so the database is recreated and clears the WAL decision, or to
 * handleForeignKeyException, which opens a launcher screen.
 */
package com.amazon.firecard.utility;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.amazon.firemetrics.MetricReporter;
import com.amazon.firemetrics.MetricReporterProvider;
import com.amazon.firemetrics.MetricsValidationException;
import com.amazon.firemetrics.StatusMetric;

import java.io.File;

public abstract class RebuildingDatabaseOpenHelper extends SQLiteOpenHelper {
  public static final String APPS_DB_CORRUPTED_ACTION = "APPS_DB_CORRUPTED_ACTION";
  /**
   * Open failures are counted only when the exception message contains this exact text.
   */
  private static final String DB_CANNOT_OPEN_ERROR_MESSAGE = "unable to open database file (code 14 SQLITE_CANTOPEN)";
  /**
   * Three counted failures, with no successful open in between, switch WAL off for later
   * configurations.
   */
  private static final int DB_CANNOT_OPEN_ERROR_THRESHOLD_COUNT = 3;
  public static final String DISABLE_WAL_MODE = "DISABLE_WAL_MODE";
  public static final String EXCEPTION_KEY = "EXCEPTION_KEY";
  private static final String FOREIGN_KEY_CONSTRAINT_FAILED_MESSAGE = "FOREIGN KEY constraint failed (code 787 SQLITE_CONSTRAINT_FOREIGNKEY)";
  private static final ComponentName LAUNCHER_COMPONENT_NAME = new ComponentName("com.amazon.firelauncher", "com.amazon.firelauncher.Launcher");
  /**
   * Appended to the upper-cased database name, so each database keeps its own failure counter in
   * the shared preferences.
   */
  private static final String OPEN_DB_EXCEPTION_WHEN_DISK_IS_HEALTHY_COUNT_SUFFIX = "_OPEN_DB_EXCEPTION_WHEN_DISK_IS_HEALTHY_COUNT";
  /**
   * When usable space is 1024 bytes or less, a successful open skips resetting the counter, so no
   * preference write is tried on a nearly full disk.
   */
  private static final long SHARED_PREFS_WRITE_THRESHOLD = 1024;
  /**
   * 104857600 bytes is 100 MiB. At or below this, WAL is not enabled and open failures are not
   * counted.
   */
  public static final long STORAGE_FULL_THRESHOLD = 104857600;
  private static final String TAG = FireLog.getTag(RebuildingDatabaseOpenHelper.class);
  private final Context context;
  private final String dbName;
  private final File file;
  /**
   * Volatile because onConfigure reads it, and deleteDatabaseFile clears isWALInitialized, without
   * taking the lock.
   */
  private volatile boolean isWALEnabled = false;
  private volatile boolean isWALInitialized = false;
  private final MetricReporter metricReporter;
  private final String metricName;
  private final String openDbExceptionKey;
  private final SharedPreferences sharedPrefs;

  public RebuildingDatabaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
    // The file defaults to the context's path for the named database, and no error handler is
    // passed.
    this(context, name, factory, version, null, context.getDatabasePath(name), MetricReporterProvider.getMetricReporter(context), PreferenceManager.getDefaultSharedPreferences(context));
  }

  public RebuildingDatabaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler, File file, MetricReporter metricReporter, SharedPreferences sharedPrefs) {
    super(context, name, factory, version, errorHandler);
    this.context = context.getApplicationContext();
    this.dbName = name;
    this.file = file;
    this.metricReporter = metricReporter;
    this.metricName = "WAL_DISABLED_" + name.toUpperCase();
    this.openDbExceptionKey = name.toUpperCase() + OPEN_DB_EXCEPTION_WHEN_DISK_IS_HEALTHY_COUNT_SUFFIX;
    this.sharedPrefs = sharedPrefs;
  }

  /**
   * Runs its body only while isWALInitialized is false, so it runs once per instance and again
   * after deleteDatabaseFile. The lock makes concurrent first opens compute and apply the setting
   * only once, and it runs before super opens the database, which needs the WAL setting before the
   * open.
   */
  private void configureWriteAheadLoggingIfNeeded() {
    synchronized (this) {
      if (!this.isWALInitialized) {
        if (this.sharedPrefs.getBoolean(DISABLE_WAL_MODE, false)) {
          String tag = TAG;
          if (FireLog.isLoggable(tag, Log.INFO)) {
            FireLog.i(tag, "Disable WAL due to a looping crash in healthy disk space condition");
          }
          this.isWALEnabled = false;
          setWriteAheadLoggingEnabled(false);
        } else {
          boolean isTooFull = isDiskFull(STORAGE_FULL_THRESHOLD);
          boolean wantsWal = useWriteAheadLogging();
          // On API 28 with 200 MB free, wantsWal is true and isTooFull is false, so WAL is on.
          // With 50 MB free, WAL is off and LOW_DB_STORAGE is recorded.
          this.isWALEnabled = wantsWal && !isTooFull;
          String tag = TAG;
          if (FireLog.isLoggable(tag, Log.INFO)) {
            FireLog.i(tag, String.format("Setting WAL enabled: %b, wantsWal is %b", Boolean.valueOf(this.isWALEnabled), Boolean.valueOf(wantsWal)));
          }
          setWriteAheadLoggingEnabled(this.isWALEnabled);
          if (isTooFull) {
            try {
              this.metricReporter.record(new StatusMetric("Application", "LOW_DB_STORAGE").addItem(this.dbName.toUpperCase()));
            } catch (MetricsValidationException e) {
              RuntimeUtils.warnOrDie(TAG, "Exception when reporting metric", e);
            }
          }
        }
        // Set on both branches, so later opens skip this work even when WAL ended up off.
        this.isWALInitialized = true;
      }
    }
  }

  private SQLiteDatabase getDatabase(boolean writable) {
    configureWriteAheadLoggingIfNeeded();
    try {
      SQLiteDatabase database = writable ? super.getWritableDatabase() : super.getReadableDatabase();
      // After a successful open, a nonzero counter goes back to zero, so only consecutive failures
      // reach the threshold.
      if (!isDiskFull(SHARED_PREFS_WRITE_THRESHOLD) && this.sharedPrefs.getInt(this.openDbExceptionKey, 0) > 0) {
        this.sharedPrefs.edit().putInt(this.openDbExceptionKey, 0).commit();
      }
      return database;
    } catch (SQLiteCantOpenDatabaseException exp) {
      // Repeated open failures while the disk has room disable WAL mode for later opens
      if (exp.getMessage().contains(DB_CANNOT_OPEN_ERROR_MESSAGE) && !isDiskFull(STORAGE_FULL_THRESHOLD)) {
        // With 2 already stored, this failure makes 3: the counter is reset to 0 and
        // DISABLE_WAL_MODE is set. With 0 stored, 1 is written.
        int openDBExceptionCount = this.sharedPrefs.getInt(this.openDbExceptionKey, 0) + 1;
        SharedPreferences.Editor editor = this.sharedPrefs.edit();
        if (openDBExceptionCount >= DB_CANNOT_OPEN_ERROR_THRESHOLD_COUNT) {
          editor.putInt(this.openDbExceptionKey, 0);
          editor.putBoolean(DISABLE_WAL_MODE, true);
          try {
            this.metricReporter.record(new StatusMetric("Application", "DISABLE_WAL_DUE_TO_LOOPING_OPEN_DB_EXCEPTION").addItem(this.dbName.toUpperCase()));
          } catch (MetricsValidationException e) {
            RuntimeUtils.warnOrDie(TAG, "Exception when reporting metric", e);
          }
        } else {
          editor.putInt(this.openDbExceptionKey, openDBExceptionCount);
        }
        editor.commit();
        // The exception is rethrown in both cases. The stored flag is read only when
        // isWALInitialized is false, so it applies to a new instance or after deleteDatabaseFile.
        throw exp;
      }
      throw exp;
    }
  }

  /**
   * Walks the whole cause chain, so a corrupt or cannot-open exception wrapped in another
   * exception still counts. Null returns false.
   */
  public static boolean isDbRebuildWorthyException(Throwable t) {
    while (t != null) {
      if ((t instanceof SQLiteDatabaseCorruptException) || (t instanceof SQLiteCantOpenDatabaseException)) {
        return true;
      }
      t = t.getCause();
    }
    return false;
  }

  private boolean isDiskFull(long remainingSize) {
    long availableBytes = this.file.getUsableSpace();
    if (FireLog.isLoggable(TAG, Log.DEBUG)) {
      FireLog.d(TAG, "available bytes: " + availableBytes);
    }
    return availableBytes <= remainingSize;
  }

  private static boolean isForeignKeyException(Throwable t) {
    // Needs both the exception type and the exact foreign-key message text.
    return (t instanceof SQLiteConstraintException) && t.getMessage().contains(FOREIGN_KEY_CONSTRAINT_FAILED_MESSAGE);
  }

  /**
   * Context is the application context, not an activity, so FLAG_ACTIVITY_NEW_TASK is needed to
   * start the launcher's activity. The exception travels as a Serializable extra.
   */
  private void showCorruptedAppsDbDialog(Exception t) {
    Intent intent = new Intent();
    intent.setComponent(LAUNCHER_COMPONENT_NAME);
    intent.setAction(APPS_DB_CORRUPTED_ACTION);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra(EXCEPTION_KEY, t);
    this.context.startActivity(intent);
  }

  /**
   * A failure to close is logged and swallowed, so the delete is still tried. Returns the result
   * of Context.deleteDatabase.
   */
  public boolean deleteDatabaseFile() {
    try {
      close();
      // Cleared only when close succeeds, so the next open reconsiders WAL and reads
      // DISABLE_WAL_MODE.
      this.isWALInitialized = false;
    } catch (Exception exp) {
      String tag = TAG;
      if (FireLog.isLoggable(tag, Log.ERROR)) {
        FireLog.e(tag, "Closing database failed when trying to rebuild database.", exp);
      }
    }
    return this.context.deleteDatabase(this.dbName);
  }

  @Override // android.database.sqlite.SQLiteOpenHelper
  public SQLiteDatabase getReadableDatabase() {
    return getDatabase(false);
  }

  @Override // android.database.sqlite.SQLiteOpenHelper
  public SQLiteDatabase getWritableDatabase() {
    return getDatabase(true);
  }

  /**
   * Returns true for any rebuild-worthy exception, even when the delete failed. The failure is
   * only logged.
   */
  public boolean handleDbRebuildWorthyException(Exception t) {
    String tag = TAG;
    if (FireLog.isLoggable(tag, Log.INFO)) {
      FireLog.i(tag, "handleDbRebuildWorthyException: received exception " + t.getMessage());
    }
    if (!isDbRebuildWorthyException(t)) {
      return false;
    }
    if (FireLog.isLoggable(tag, Log.ERROR)) {
      FireLog.e(tag, "Database corrupted or failed to open. Attempting to rebuild.", t);
    }
    if (!deleteDatabaseFile() && FireLog.isLoggable(tag, Log.ERROR)) {
      FireLog.e(tag, "Database rebuild failed.");
    }
    return true;
  }

  public boolean handleForeignKeyException(Exception t) {
    if (!isForeignKeyException(t)) {
      return false;
    }
    showCorruptedAppsDbDialog(t);
    return true;
  }

  @Override // android.database.sqlite.SQLiteOpenHelper
  public void onConfigure(SQLiteDatabase db) {
    if (this.isWALEnabled) {
      Cursor cursor = db.rawQuery("PRAGMA synchronous = NORMAL", null);
      try {
        cursor.moveToFirst();
      } catch (Throwable error) {
        try {
          throw error;
        } catch (Throwable rethrown) {
          if (cursor != null) {
            try {
              cursor.close();
            } catch (Throwable closeError) {
              error.addSuppressed(closeError);
            }
          }
          throw rethrown;
        }
      }
      cursor.close();
    } else {
      super.onConfigure(db);
    }
  }

  /**
   * Subclasses may override this. The default asks for WAL only on API 28 (P) and later, and disk
   * space can still veto it.
   */
  public boolean useWriteAheadLogging() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
  }
}
