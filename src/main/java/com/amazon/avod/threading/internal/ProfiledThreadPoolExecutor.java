package com.amazon.avod.threading.internal;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.threading.ExecutorHook;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class wraps a basic thread pool executor with logging specific to our application.
 */
public class ProfiledThreadPoolExecutor extends ThreadPoolExecutor {
    public final boolean mIncludeVerboseLogging;
    public final boolean mShouldPerformTracing;
    public final boolean mIncludeRunnableToStringInTraces;
    public final Profiler.TraceLevel mTraceLevel;
    public final String mTraceName;
    /**
     * One slot per worker thread, since a task's beforeExecute and afterExecute run on the same
     * thread.
     */
    public final ThreadLocal<TraceKey> mTraceKeys = new ThreadLocal<>();
    public final ExecutorHook mExecutorHook;

    /**
     * Creates a new {@link ThreadPoolExecutor} with the given initial parameters.
     * @param corePoolSize Core number of threads to keep in the pool for the lifetime. See {@link ThreadPoolExecutor}.
     * @param maximumPoolSize Maximum allowable thread count. See {@link ThreadPoolExecutor}.
     * @param keepAliveTime Number of units of time a non-core thread may stay alive after its last use. See {@link ThreadPoolExecutor}.
     * @param unit Unit of time used by keepAliveTime. See {@link ThreadPoolExecutor}.
     * @param workQueue Queue used to store pending tasks. See {@link ThreadPoolExecutor}.
     * @param threadFactory Factory used to construct new threads as needed. See {@link ThreadPoolExecutor}.
     * @param handler The handler to invoke when tasks cannot be scheduled. See {@link ThreadPoolExecutor}.
     * @param traceName Name to use for the perf trace
     * @param traceLevel Level to apply to the perf trace
     * @param includeVerboseLogging If true, extra warn logging is performed.
     * @param shouldPerformTracing whether or not to collect perf data
     * @param includeRunnableToStringInTraces Flag to determine if the runnable.toString is appended to the trace name
     * @param executorHook Optional hook called before and after each task; may be null
     */
    public ProfiledThreadPoolExecutor(final int corePoolSize,
                                      final int maximumPoolSize,
                                      final long keepAliveTime,
                                      final TimeUnit unit,
                                      final BlockingQueue<Runnable> workQueue,
                                      final ThreadFactory threadFactory,
                                      final RejectedExecutionHandler handler,
                                      final String traceName,
                                      final Profiler.TraceLevel traceLevel,
                                      final boolean includeVerboseLogging,
                                      final boolean shouldPerformTracing,
                                      final boolean includeRunnableToStringInTraces,
                                      final ExecutorHook executorHook) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);

        // traceName is checked before the concatenation below, which would otherwise turn a null
        // into the text "null:%s".
        Preconditions.checkNotNull(traceName, "traceName");
        Preconditions.checkNotNull(traceLevel, "traceLevel");
        mTraceLevel = traceLevel;
        mIncludeVerboseLogging = includeVerboseLogging;
        mShouldPerformTracing = shouldPerformTracing;
        mIncludeRunnableToStringInTraces = includeRunnableToStringInTraces;
        mExecutorHook = executorHook;

        // For example, "Pool" becomes "Pool:%s"; this form is passed to beginTrace together with
        // the runnable.
        mTraceName = mIncludeRunnableToStringInTraces ? traceName + ":%s" : traceName;
    }

    @Override
    public void execute(final Runnable command) {
        logCountIfVerboseLoggingEnabled(command);
        super.execute(command);
    }

    @Override
    public void beforeExecute(final Thread thread, final Runnable runnable) {
        // The trace begins before super.beforeExecute and ends after super.afterExecute, so both
        // hooks fall inside it.
        if (mShouldPerformTracing) {
            if (mIncludeRunnableToStringInTraces) {
                mTraceKeys.set(Profiler.beginTrace(mTraceLevel, mTraceName, runnable));
            } else {
                mTraceKeys.set(Profiler.beginTrace(mTraceLevel, mTraceName));
            }

        }
        if (mExecutorHook != null) {
            mExecutorHook.onBeforeExecute(runnable);
        }
        super.beforeExecute(thread, runnable);
    }


    /**
     * Tasks from submit() arrive as Future wrappers that catch the task's exception, so throwable
     * is null for them and the processor reads the outcome from the Future instead. Rethrowing
     * here ends the worker thread.
     */
    @Override
    public void afterExecute(final Runnable runnable, final Throwable throwable) {
        super.afterExecute(runnable, throwable);

        if (mExecutorHook != null) {
            mExecutorHook.onAfterExecute(runnable, throwable);
        }

        if (mShouldPerformTracing) {
            Profiler.endTrace(mTraceKeys.get());
        }

        // Rethrows any unchecked exception raised by the task.
        BackgroundExceptionProcessor.handleBackgroundExceptionIfNecessary(runnable);
    }

    /**
     * Logs the caller's own task, before it is wrapped in a Future.
     */
    @Override
    public <T> Future<T> submit(final Callable<T> task) {
        logCountIfVerboseLoggingEnabled(task);
        return super.submit(task);
    }

    @Override
    public Future<?> submit(final Runnable task) {
        logCountIfVerboseLoggingEnabled(task);
        return super.submit(task);
    }

    @Override
    public <T> Future<T> submit(final Runnable task, final T result) {
        logCountIfVerboseLoggingEnabled(task);
        return super.submit(task, result);
    }

    /**
     * Warns only when running plus queued tasks exceed the core pool size: with a core size of 4,
     * 3 running and 2 queued gives 5 and logs. The counts come from ThreadPoolExecutor's
     * approximate getters and are taken before the new task is added, so it is not included.
     */
    public final void logCountIfVerboseLoggingEnabled(final Object action) {
        if (mIncludeVerboseLogging) {
            final int active = getActiveCount();
            final int queued = getQueue().size();
            final long completed = getCompletedTaskCount();
            final long submitted = getTaskCount();
            final String actionName = action.toString();
            // The pool is identified by its thread factory's toString().
            final String threadPoolName = getThreadFactory().toString();

            if (active + queued > getCorePoolSize()) {
                DLog.warnf("Scheduling task [%s] for execution on pool %s: %s running, %s queued (%s of %s completed over lifetime)",
                       actionName, threadPoolName, active, queued, completed, submitted);
            }
        }
    }
}
