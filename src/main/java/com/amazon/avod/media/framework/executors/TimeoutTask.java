package com.amazon.avod.media.framework.executors;

import java.util.concurrent.Callable;

/**
 * Interface for tasks that timeout.
 */
public interface TimeoutTask {
    /**
     * A timeout task will be canceled after (nanoTime + timeoutNanos). The nanoTime will be measured
     * right before the call.
     *
     * @return the timeout nanos from now.
     */
    long getTimeoutInNanos();

    /**
     * Called when the task is timed out.
     */
    void onCancel();

    /**
     * Called after the task has run.
     */
    void postRun();

    /**
     * Interface of a callable task that timeouts.
     *
     * @param <V> the result type
     */
    public interface TimeoutCallable<V> extends Callable<V>, TimeoutTask {}

    /**
     * Interface of a runnable that timeouts.
     */
    public interface TimeoutRunnable extends Runnable, TimeoutTask {}
}
