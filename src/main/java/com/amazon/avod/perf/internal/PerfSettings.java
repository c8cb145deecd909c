package com.amazon.avod.perf.internal;

/**
 * A simple interface for finding out runtime settings for the PerfLogger.
 */
public interface PerfSettings {
    /**
     * Whether PerfLogger is enabled or not.
     */
    boolean isPerfLoggingEnabled();

    /**
     * Whether lazy formatting is enabled or not.
     */
    boolean isLazyFormattingEnabled();

    /**
     * Maximum amount of memory PerfLogger can allocate for storing internal data.
     */
    int getMemoryBufferMaxSize();

    /**
     * The trace level for the data we are measuring.
     */
    int getTraceLevel();
}
