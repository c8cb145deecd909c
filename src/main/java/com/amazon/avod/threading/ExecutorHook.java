package com.amazon.avod.threading;

/**
 * Notification hook to inject debugging or other contextual info before/after task execution
 */
public interface ExecutorHook {
    /**
     * Paired with onAfterExecute for the same Runnable r.
     */
    void onBeforeExecute(Runnable r);
    void onAfterExecute(Runnable r, Throwable t);
}
