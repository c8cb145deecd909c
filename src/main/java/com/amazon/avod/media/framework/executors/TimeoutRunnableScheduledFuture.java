/*
 * Wraps a scheduled future so that its run time can be checked against a per-task limit and the
 * task cancelled once that limit passes. run() starts and stops a stopwatch around the wrapped
 * task. A poller calls checkTimeout(), which reads the stopwatch under its lock, records the
 * elapsed time once the limit is reached, and cancels both the wrapped future and the timeout
 * task. The get() methods then turn the resulting cancellation or interruption into an
 * ExecutionException caused by a TimeoutException, and every other Future and Delayed call goes
 * straight to the wrapped future.
 */
package com.amazon.avod.media.framework.executors;

import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Stopwatch;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * {@link RunnableScheduledFuture} wrapper for {@link Runnable}s that implement {@link TimeoutTask}.
 * When a task times out, the {@link #get()} method will throw a {@link ExecutionException} with a cause of {@link TimeoutException}.
 */
public class TimeoutRunnableScheduledFuture<T> implements RunnableScheduledFuture<T> {
    /**
     * Source of the time limit; it is told through onCancel() whenever this wrapper is cancelled.
     */
    public final TimeoutTask mTimeoutTask;
    public final RunnableScheduledFuture<T> mDecoratedTask;
    /**
     * Minus one means no timeout has been recorded; otherwise it holds the elapsed milliseconds at
     * which the timeout was seen.
     */
    public final AtomicLong mTimeoutMillis = new AtomicLong(-1);
    /**
     * Also the lock for every stopwatch read, start and stop, so run() and checkTimeout() can be
     * called from different threads. Until run() starts it, elapsed time is zero, so a queued task
     * cannot time out.
     */
    public final Stopwatch mStopwatch = Stopwatch.createUnstarted(Tickers.ANDROID_TICKER);

    public TimeoutRunnableScheduledFuture(TimeoutTask timeoutTask, RunnableScheduledFuture<T> decoratedTask) {
        mTimeoutTask = timeoutTask;
        mDecoratedTask = decoratedTask;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        final boolean result = mDecoratedTask.cancel(mayInterruptIfRunning);
        // onCancel() runs even when the wrapped cancel returns false, for example because the task
        // had already finished.
        mTimeoutTask.onCancel();
        return result;
    }

    /**
     * @return The number of milliseconds remaining until a timeout
     */
    public long checkTimeout() {
        final long timeoutMillis;
        final long elapsedMillis;
        synchronized (mStopwatch) {
            elapsedMillis = mStopwatch.elapsed(TimeUnit.MILLISECONDS);
            // Example: a limit of 5,000,000,000 ns is 5000 ms, so 5200 ms elapsed gives -200 and
            // 3000 ms elapsed gives 2000.
            timeoutMillis = (TimeUnit.NANOSECONDS.toMillis(mTimeoutTask.getTimeoutInNanos()) - elapsedMillis);

            if (timeoutMillis <= 0) {
                // Use compareAndSet to make sure cancel is only called once
                if (mTimeoutMillis.compareAndSet(-1, elapsedMillis)) {
                    // Cancelling with interruption allows a running task to be interrupted, and
                    // the stored elapsed time is what throwIfTimedOut() reports.
                    cancel(true);
                }
            }

            // Negative remainders are clamped, so a timed-out task reports 0 instead of -200.
            return Math.max(timeoutMillis, 0);
        }
    }

    @Override
    public int compareTo(final Delayed other) {
        return mDecoratedTask.compareTo(other);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if ((other == null) || !(other instanceof Delayed)) {
            return false;
        }

        return mDecoratedTask.equals(other);
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        try {
            return mDecoratedTask.get();
        } catch (CancellationException | InterruptedException e) {
            // When no timeout was recorded, the original exception is rethrown, so a plain
            // cancellation or interruption reaches the caller unchanged.
            throwIfTimedOut();
            throw e;
        }
    }

    @Override
    public T get(final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        try {
            return mDecoratedTask.get(timeout, unit);
        } catch (CancellationException | InterruptedException e) {
            // The task might have been cancelled because of a timeout
            throwIfTimedOut();
            throw e;
        }
    }

    @Override
    public long getDelay(final TimeUnit unit) {
        return mDecoratedTask.getDelay(unit);
    }

    @Override
    public int hashCode() {
        // Equals 31 plus the wrapped task's hash code, which is what Arrays.hashCode gives for a
        // one-element array.
        return Arrays.hashCode(new Object[] { mDecoratedTask });
    }

    @Override
    public boolean isCancelled() {
        return mDecoratedTask.isCancelled();
    }

    @Override
    public boolean isDone() {
        return mDecoratedTask.isDone();
    }

    @Override
    public boolean isPeriodic() {
        return mDecoratedTask.isPeriodic();
    }

    @Override
    public void run() {
        synchronized (mStopwatch) {
            // The stopwatch runs only while the wrapped task runs, so checkTimeout() measures
            // execution time and not time spent queued.
            mStopwatch.start();
        }
        mDecoratedTask.run();
        synchronized (mStopwatch) {
            mStopwatch.stop();
        }
    }

    public final void throwIfTimedOut() throws ExecutionException {
        // Only checkTimeout() sets this value, and it stays set, so every later get() reports the
        // timeout.
        if (mTimeoutMillis.get() != -1) {
            // The task has timed out
            DLog.warnf("Request timed out after %s ms", mTimeoutMillis.get());
            throw new ExecutionException(new TimeoutException(
                    String.format(Locale.US, "Timed out after %s ms", mTimeoutMillis.get())));
        }
    }

}
