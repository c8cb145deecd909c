package com.amazon.bolthttp.internal;

import android.util.Log;

import com.amazon.bolthttp.LogEmitter;
import com.google.common.base.Preconditions;

/**
 * An implementation of LogEmitter that can run on Android using the built-in Log.println method.
 */
public class AndroidLogEmitter implements LogEmitter {
    @Override
    public void log(final Logger.Type type, final String tag, final String message) {
        Preconditions.checkNotNull(type, "type");
        Preconditions.checkNotNull(tag, "tag");
        Preconditions.checkNotNull(message, "message");
        // The type's Android priority selects the log level. Nulls are rejected before anything
        // reaches Log.println.
        Log.println(type.getAndroidPriority(), tag, message);
    }
}
