package com.amazon.avod.threading.internal;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Utility class for processing exception thrown during background execution.
 */
public class BackgroundExceptionProcessor {
    /**
     * Inspects the given {@link Runnable} and rethrows an unchecked exception from its execution if present.
     * <p/>
     * Completed {@link Future}s are queried so that a {@link RuntimeException} or {@link Error} raised by the task
     * is not swallowed silently.
     */
    public static void handleBackgroundExceptionIfNecessary(final Runnable runnable) {
        if (runnable instanceof Future<?>) {
            try {
                final Future<?> future = (Future<?>) runnable;
                // Only a finished task is queried, so get() returns at once instead of blocking
                // the worker thread that called afterExecute.
                if (future.isDone()) {
                    future.get();
                }
            } catch (final CancellationException e) {
                /*
                 * Ignore any cancellation of the computation.
                 */
            } catch (final ExecutionException e) {
                // Use the cause, when there is one, as the root cause
                Throwable throwable = e;
                // Without a cause the wrapper itself is examined; it is neither a RuntimeException
                // nor an Error, so nothing is rethrown.
                if (e.getCause() != null) {
                    throwable = e.getCause();
                }

                // A cancellation reported as the cause is treated like a direct cancellation.
                if (throwable instanceof CancellationException) {
                    // Do nothing, as we don't want the thread to terminate on cancellation.
                } else if (throwable instanceof RuntimeException) {
                    throw (RuntimeException) throwable;
                } else if (throwable instanceof Error) {
                    throw (Error) throwable;
                }
                // Anything else is ignored.
            } catch (final InterruptedException e) {
                /*
                 * Reset the interrupt flag.
                 */
                Thread.currentThread().interrupt();
            }
        }
    }
}
