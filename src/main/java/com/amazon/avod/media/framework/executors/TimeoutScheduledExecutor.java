package com.amazon.avod.media.framework.executors;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * A {@link ScheduledThreadPoolExecutor} that supports enforcing timeout on a {@link TimeoutTask}.<br/>
 *
 * Task are checked for timeouts by a separate timeout enforcement thread at a configurable rate.
 * When a timed out task is detected, it is cancelled.<br/>
 *
 * All other {@link Runnable}s will be handled the same way as with {@link ScheduledThreadPoolExecutor}.
 */
public class TimeoutScheduledExecutor extends ScheduledThreadPoolExecutor {
    /**
     * Periodically checks for tasks in the {@link #mRunningTimeoutTasks} list and triggers timeouts if necessary
     */
    public final Runnable mTimeoutEnforcerRunnable = new Runnable() {
        @Override
        public void run() {
            // Holding the list lock for the whole sweep means shutdown and before/afterExecute
            // wait until the sweep ends.
            synchronized (mRunningTimeoutTasks) {
                // After shutdown, timeouts are no longer enforced.
                if (!isShutdown()) {
                    if (!mRunningTimeoutTasks.isEmpty()) {
                        for (TimeoutRunnableScheduledFuture<?> runnable : mRunningTimeoutTasks) {
                            runnable.checkTimeout();
                        }
                    }
                }
            }
        }
    };

    /**
     * Holds only tasks between beforeExecute and afterExecute. LinkedList is not thread-safe, so
     * every access locks on the list.
     */
    public final List<TimeoutRunnableScheduledFuture<?>> mRunningTimeoutTasks = new LinkedList<>();
    public final ScheduledExecutorService mTimeoutEnforcerExecutor;

    /**
     * Creates a new TimeoutScheduledExecutor with the specified parameters.
     *
     * @param keepAliveMillis         Maximum time (in milliseconds) that excess idle threads will wait for new tasks before terminating
     * @param timeoutMonitorFrequency The period (in milliseconds) between timeout enforcement checks
     */
    public TimeoutScheduledExecutor(final String name,
                                    final int corePoolSize,
                                    final long keepAliveMillis,
                                    final long timeoutMonitorFrequency) {
        super(corePoolSize, createThreadFactory(name));

        // allowCoreThreadTimeOut throws for a keep-alive of zero, so both calls are skipped unless
        // the value is positive. Otherwise core threads stay alive.
        if (keepAliveMillis > 0) {
            setKeepAliveTime(keepAliveMillis, TimeUnit.MILLISECONDS);
            allowCoreThreadTimeOut(true);
        }

        mTimeoutEnforcerExecutor = ScheduledExecutorBuilder.newBuilder(name + ".TimeoutEnforcerThread")
                .withFixedThreadPoolSize(1)
                .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                .build();
        ((ScheduledThreadPoolExecutor) mTimeoutEnforcerExecutor).scheduleAtFixedRate(
                mTimeoutEnforcerRunnable, 0, timeoutMonitorFrequency, TimeUnit.MILLISECONDS);
    }

    private static ThreadFactory createThreadFactory(final String name) {
        final ThreadFactoryBuilder builder = new ThreadFactoryBuilder();
        // Example: name "Player" gives threads "Player.T-0", "Player.T-1", and so on.
        return builder.setNameFormat(name + ".T-%d")
                .build();
    }

    @Override
    public void afterExecute(Runnable runnable, Throwable throwable) {
        super.afterExecute(runnable, throwable);

        if (runnable instanceof TimeoutRunnableScheduledFuture<?>) {
            final TimeoutRunnableScheduledFuture<?> completedTask = (TimeoutRunnableScheduledFuture<?>) runnable;
            synchronized (mRunningTimeoutTasks) {
                // Removed before postRun, so the enforcer cannot cancel the task once it has
                // finished.
                mRunningTimeoutTasks.remove(runnable);
            }
            completedTask.mTimeoutTask.postRun();
        }
    }

    @Override
    public void beforeExecute(Thread thread, Runnable runnable) {
        if (runnable instanceof TimeoutRunnableScheduledFuture<?>) {
            synchronized (mRunningTimeoutTasks) {
                // Registered before the task runs. Until run() starts the stopwatch, checks see 0
                // ms elapsed.
                mRunningTimeoutTasks.add((TimeoutRunnableScheduledFuture<?>) runnable);
            }
        }
        super.beforeExecute(thread, runnable);
    }

    @Override
    public <T> RunnableScheduledFuture<T> decorateTask(Runnable runnable, RunnableScheduledFuture<T> task) {
        // Only TimeoutRunnable and TimeoutCallable are wrapped; every other task passes through
        // unchanged.
        if (runnable instanceof TimeoutTask.TimeoutRunnable) {
            return new TimeoutRunnableScheduledFuture<T>((TimeoutTask.TimeoutRunnable) runnable, task);
        }
        return task;
    }

    @Override
    public <T> RunnableScheduledFuture<T> decorateTask(final Callable<T> callable, final RunnableScheduledFuture<T> task) {
        if (callable instanceof TimeoutTask.TimeoutCallable) {
            return new TimeoutRunnableScheduledFuture<T>((TimeoutTask.TimeoutCallable) callable, task);
        }
        return task;
    }


    @Override
    public void shutdown() {
        // Shutting down under the list lock guarantees no enforcer sweep is partway through. The
        // enforcer stops first.
        synchronized (mRunningTimeoutTasks) {
            mTimeoutEnforcerExecutor.shutdown();
            super.shutdown();
        }
    }

    @Override
    public List<Runnable> shutdownNow() {
        synchronized (mRunningTimeoutTasks) {
            mTimeoutEnforcerExecutor.shutdownNow();
            return super.shutdownNow();
        }
    }
}
