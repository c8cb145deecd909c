package com.amazon.firecard.utility;

import android.util.Log;

/**
 * Logging wrapper. Tags built by {@link #getTag(Class)} are prefixed with "F_C.". In debuggable
 * builds, or with the test override enabled, DEBUG and higher levels are always loggable; otherwise
 * the global log level is respected.
 */
public final class FireLog {
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;

    private static final String TAG_PREFIX = "F_C.";
    /**
     * On older Android releases, Log.isLoggable rejects tags longer than 23 characters.
     */
    private static final int MAX_TAG_LEN = 23;
    // need 3 chars for F_C prefix and 1 for the dot at the end
    private static final int MAX_CLASS_NAME_LEN = MAX_TAG_LEN - 4;
    /**
     * Nothing resets this flag, so once set it stays on for the life of the process.
     */
    private static boolean enableAllLogsForTesting = false;

    private FireLog() {
    }

    public static void d(final String tag, final String msg) {
        Log.d(tag, msg);
    }

    public static void e(final String tag, final String msg) {
        Log.e(tag, msg);
    }

    public static void i(final String tag, final String msg) {
        Log.i(tag, msg);
    }

    public static void v(final String tag, final String msg) {
        Log.v(tag, msg);
    }

    public static void w(final String tag, final String msg) {
        Log.w(tag, msg);
    }

    public static void d(final String tag, final String msg, final Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void e(final String tag, final String msg, final Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void i(final String tag, final String msg, final Throwable tr) {
        Log.i(tag, msg, tr);
    }

    public static void v(final String tag, final String msg, final Throwable tr) {
        Log.v(tag, msg, tr);
    }

    public static void w(final String tag, final String msg, final Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void w(final String tag, final Throwable tr) {
        Log.w(tag, tr);
    }

    // The tag keeps only the first 19 characters of the class name so that, with the prefix,
    // it fits in 23 characters.
    public static String getTag(final Class clazz) {
        // A null class yields the tag "F_C.null".
        String tag = clazz != null ? clazz.getSimpleName() : "null";
        if (tag.length() > MAX_CLASS_NAME_LEN) {
            // For example, "PackageManagerProvider" (22 characters) becomes "PackageManagerProvi",
            // giving the 23-character tag "F_C.PackageManagerProvi".
            tag = tag.substring(0, MAX_CLASS_NAME_LEN);
        }
        return TAG_PREFIX + tag;
    }

    public static boolean isLoggable(final String tag, final int level) {
        // VERBOSE is never forced on and always falls through to Log.isLoggable.
        if ( (RuntimeUtils.isDebuggable() || enableAllLogsForTesting) && level >= DEBUG) {
            return true;
        }

        return Log.isLoggable(tag, level);
    }

    // Makes all logs at DEBUG level and above loggable, for use in tests
    public static void setTestLogOverride() {
        FireLog.enableAllLogsForTesting = true;
    }
}
