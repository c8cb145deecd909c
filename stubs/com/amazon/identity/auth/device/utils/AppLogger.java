// Stand-in for a part of the sign-in library (MAP) that the tree lacks.
package com.amazon.identity.auth.device.utils;

import android.util.Log;

/** Logging of the sign-in library, through android.util.Log. */
public final class AppLogger {
    private static final String TAG = "MAP";
    private static volatile String sPackageName;

    private AppLogger() {
    }

    /** The package of the app the library runs in, once known. */
    public static String getPackageName() {
        return sPackageName;
    }

    public static void setPackageName(String packageName) {
        sPackageName = packageName;
    }

    public static void log(String tag) {
        Log.d(tag, "called");
    }

    public static void debug(String tag) {
        Log.d(tag, "debug");
    }

    public static void dv(String tag) {
        Log.v(tag, "called");
    }

    public static void e(String tag, String message, Object... extra) {
        Log.e(tag, message, throwable(extra));
    }

    public static void w(String tag, String message, Object... extra) {
        Log.w(tag, message, throwable(extra));
    }

    public static void i(String tag, String message, Object... extra) {
        Log.i(tag, message, throwable(extra));
    }

    /** Hides a value that may identify the customer. */
    public static String redact(Object value) {
        return value == null ? "null" : "<redacted>";
    }

    public static void logMethodNotSupported(String tag) {
        Log.w(tag == null ? TAG : tag, "method not supported");
    }

    public static void logSkipped(String tag) {
        Log.i(tag == null ? TAG : tag, "skipped");
    }

    public static void logUnavailable(String tag) {
        Log.w(tag == null ? TAG : tag, "unavailable");
    }

    private static Throwable throwable(Object[] extra) {
        for (Object o : extra) {
            if (o instanceof Throwable) {
                return (Throwable) o;
            }
        }
        return null;
    }
}
