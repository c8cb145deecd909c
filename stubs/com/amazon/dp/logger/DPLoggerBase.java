// Stand-in for the device platform logging library (com.amazon.dp.logger), not served by any registry.
package com.amazon.dp.logger;

import android.util.Log;

/** Logs through android.util.Log under a tag, at the levels it is given. */
public class DPLoggerBase {
    /** Log levels, with their android.util.Log priorities. */
    public enum DPLevel {
        VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), INFO(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR);

        final int mPriority;

        DPLevel(int priority) {
            mPriority = priority;
        }
    }

    private final String mTag;

    public DPLoggerBase(String tag) {
        mTag = tag;
    }

    /** Logs "method: message" with the arguments appended, when the tag is loggable at the level. */
    public void logIfEnabled(DPLevel level, String method, String message, Object... args) {
        if (Log.isLoggable(mTag, level.mPriority)) {
            final StringBuilder line = new StringBuilder(method).append(": ").append(message);
            for (Object arg : args) {
                line.append(' ').append(arg);
            }
            Log.println(level.mPriority, mTag, line.toString());
        }
    }
}
