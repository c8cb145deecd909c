package com.amazon.bolthttp.internal;

import android.util.Log;

import com.amazon.bolthttp.BoltConfig;
import com.amazon.bolthttp.LogEmitter;
import com.google.common.base.Preconditions;

/**
 * Logs formatted messages through the configured {@link LogEmitter},
 * filtered by the configured logging level.
 */
public final class Logger {
    /**
     * A message is emitted only when its type's level is at most this value.
     */
    public final int mLevel;
    public final String mTag;
    public final LogEmitter mLogEmitter;

    public Logger(BoltConfig config) {
        Preconditions.checkNotNull(config, "config");

        mLevel = config.mLoggingLevel.level;
        mTag = config.mLogTag;
        mLogEmitter = config.mLogEmitter;
    }

    /**
     * A wrapper for log manager specific priorities.
     */
    public enum Type {
        /**
         * Level values: ERROR and WARN are 1, INFO and DEBUG are 2, VERBOSE is 3.
         */
        ERROR(1, Log.ERROR),
        WARN(1, Log.WARN),
        INFO(2, Log.INFO),
        DEBUG(2, Log.DEBUG),
        VERBOSE(3, Log.VERBOSE);

        public final int level;
        public final int androidPriority;

        /**
         * @param level           The lowest configured logging level at which this type is output.
         * @param androidPriority The Android specific log level for {@link android.util.Log}.
         */
        Type(final int level, final int androidPriority) {
            this.level = level;
            this.androidPriority = androidPriority;
        }

        /**
         * @return The Android specific {@link android.util.Log} priority level.
         */
        public int getAndroidPriority() {
            return androidPriority;
        }
    }

    public boolean isLoggable(final Type type) {
        // With a configured level of 2, ERROR, WARN, INFO and DEBUG pass and VERBOSE is dropped. A
        // level of 0 drops everything.
        return type.level <= this.mLevel;
    }

    /**
     * Logs a message formatted with one argument.
     */
    public void log(final Type type, final String format, final Object arg1) {
        if (isLoggable(type)) {
            // Formatting happens only after the level check, so disabled messages cost no
            // String.format. A format needing more arguments than given throws
            // MissingFormatArgumentException.
            mLogEmitter.log(type, mTag, String.format(format, arg1));
        }
    }

    /**
     * Logs a message formatted with two arguments.
     */
    public void log(final Type type, final String format, final Object arg1, final Object arg2) {
        if (isLoggable(type)) {
            mLogEmitter.log(type, mTag, String.format(format, arg1, arg2));
        }
    }

    /**
     * Logs a message formatted with three arguments.
     */
    public void log(final Type type, final String format, final Object arg1, final Object arg2, final Object arg3) {
        if (isLoggable(type)) {
            mLogEmitter.log(type, mTag, String.format(format, arg1, arg2, arg3));
        }
    }

    public void log(final Type type, final String format,
                    final Object arg1, final Object arg2, final Object arg3, final Object arg4) {
        if (isLoggable(type)) {
            mLogEmitter.log(type, mTag, String.format(format, arg1, arg2, arg3, arg4));
        }
    }
}
