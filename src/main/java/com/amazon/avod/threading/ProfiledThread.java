package com.amazon.avod.threading;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;

/**
 * A thread which logs profiler info.
 */
public class ProfiledThread extends Thread {
    public final Profiler.TraceLevel mTraceLevel;
    /**
     * Captured once at construction, so later changes to Profiler.sIsFileLoggingEnabled do not
     * affect a thread that already exists.
     */
    public final boolean mShouldPerformTracing;

    /**
     * Constructs a new {@code Thread} with the given target to run and a name.
     *
     * @param runnable Logic to execute.
     * @param name Name of the thread, used by the Profiler.
     */
    public ProfiledThread(final Runnable runnable, final String name) {
        super(runnable, name);
        mTraceLevel = Profiler.TraceLevel.INFO;
        mShouldPerformTracing = Profiler.sIsFileLoggingEnabled;
    }

    /**
     * Constructs a new {@code Thread} with the given target to run and a name.
     *
     * @param runnable Logic to execute.
     * @param name Name of the thread, used by the Profiler.
     * @param traceLevel Trace level used when profiling the thread.
     */
    public ProfiledThread(final Runnable runnable, final String name, final Profiler.TraceLevel traceLevel) {
        super(runnable, name);
        mTraceLevel = traceLevel;
        mShouldPerformTracing = Profiler.sIsFileLoggingEnabled;
    }

    /**
     * Creates a thread for the runnable under the given name and starts it.
     */
    public static ProfiledThread startFor(final Runnable runnable, final String name) {
        final ProfiledThread thread = new ProfiledThread(runnable, name);
        thread.start();
        return thread;
    }

    @Override
    public final void run() {
        if (mShouldPerformTracing) {
            TraceKey key = Profiler.beginTrace(mTraceLevel, getName());
            try {
                super.run();
            } finally {
                Profiler.endTrace(key);
            }
        } else {
            super.run();
        }
    }
}
