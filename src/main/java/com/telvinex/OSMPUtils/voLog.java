/*
 * Static logging helpers: enablePrintLog asks whether the OSMP tag logs at INFO, which Android
 * allows by default, while i logs without checking.
 */
package com.telvinex.OSMPUtils;

import android.util.Log;

/**
 * Logging of the OSMP helpers; info output is on when the "OSMP" tag is loggable at INFO.
 */
public final class voLog {
    private voLog() {}

    public static boolean enablePrintLog() {
        return Log.isLoggable("OSMP", Log.INFO);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
