package com.amazon.avod.threading.internal;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.google.common.base.Preconditions;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/**
 * This class wraps a scheduled thread pool executor with logging specific to our application.
 */
public class ProfiledScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {
    public final boolean mShouldPerformTracing;
    public final Profiler.TraceLevel mTraceLevel;
    public final String mTraceName;
    /**
     * Thread-local because beforeExecute and afterExecute for one task run on the same worker
     * thread, pairing each begun trace with its end even when several workers run at once.
     */
    public final ThreadLocal<TraceKey> mTraceKeys = new ThreadLocal<>();

    /**
     * Creates a new {@link ScheduledThreadPoolExecutor} with the given initial parameters.
     * @param corePoolSize Core number of threads to keep in the pool for the lifetime. See {@link ScheduledThreadPoolExecutor}.
     * @param threadFactory Factory used to construct new threads as needed. See {@link ScheduledThreadPoolExecutor}.
     * @param traceName Name to be used for tracing
     * @param traceLevel Level at which this trace should be reported
     * @param shouldPerformTracing whether or not to collect perf data
     */
    public ProfiledScheduledThreadPoolExecutor(final int corePoolSize,
                                               final ThreadFactory threadFactory,
                                               final String traceName,
                                               final Profiler.TraceLevel traceLevel,
                                               final boolean shouldPerformTracing) {
        super(corePoolSize, threadFactory);
        mTraceName = Preconditions.checkNotNull(traceName, "traceName");
        mTraceLevel = Preconditions.checkNotNull(traceLevel, "traceLevel");
        mShouldPerformTracing = shouldPerformTracing;
    }

    @Override
    public void beforeExecute(final Thread thread, final Runnable runnable) {
        if (mShouldPerformTracing) {
            mTraceKeys.set(Profiler.beginTrace(mTraceLevel, mTraceName));
        }
        super.beforeExecute(thread, runnable);
    }

    /**
     * The runnable here is the executor's own ScheduledFuture wrapper, which is done only after a
     * run throws or the task is cancelled, so a periodic task that keeps succeeding is never
     * queried. Rethrowing ends this worker thread.
     */
    @Override
    public void afterExecute(final Runnable runnable, final Throwable throwable) {
        super.afterExecute(runnable, throwable);

        if (mShouldPerformTracing) {
            Profiler.endTrace(mTraceKeys.get());
        }

        // Rethrows any unchecked exception raised by the task.
        BackgroundExceptionProcessor.handleBackgroundExceptionIfNecessary(runnable);
    }

}
