/*
 * Gives fixed answers to every PerfSettings query: logging and lazy formatting are off, and the
 * trace level is 0.
 */
package com.amazon.avod.perf.internal;

/**
 * The profiler settings used when no QA override file supplies them: the same values the
 * override parser falls back to for missing keys.
 */
public class DefaultPerfSettings implements PerfSettings {
    @Override
    public boolean isPerfLoggingEnabled() {
        return false;
    }

    @Override
    public boolean isLazyFormattingEnabled() {
        return false;
    }

    @Override
    public int getMemoryBufferMaxSize() {
        // The only non-zero default.
        return 50000;
    }

    @Override
    public int getTraceLevel() {
        return 0;
    }
}
