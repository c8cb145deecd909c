/*
 * Single callback through which log output leaves the library, given a type, a tag and a message.
 */
package com.amazon.bolthttp;

import com.amazon.bolthttp.internal.Logger;

/**
 * Writes the library's log lines somewhere; set on {@link BoltConfig}.
 */
public interface LogEmitter {
    void log(Logger.Type type, String tag, String message);
}
