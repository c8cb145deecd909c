package com.amazon.bolthttp;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * ThreadingModel is an interface for apps and libraries to plug in their desired threading model
 * to be used by Bolt.
 * It returns the thread pool executors that Bolt uses to run its internal commands.
 */
public interface ThreadingModel {

    /**
     * The set of ExecutorTypes Bolt is expecting from implementations.
     */
    enum ExecutorType {
        /**
         * OVERLORD.
         * <p>
         * Used to manage the in-memory state of Bolt.
         *
         * It must be configured with one core and one max thread.
         */
        OVERLORD,

        /**
         * NETWORK.
         * Used to perform network or IO bound tasks.
         */
        NETWORK,

        /**
         * CPU.
         * Used to perform CPU bound tasks.
         */
        CPU,

        /**
         * DISK.
         * Used to perform disk bound tasks.
         */
        DISK
    }

    /**
     * Retrieves the executor based on the {@link ExecutorType}.
     *
     * @param executorType The {@link ExecutorType} of the requested executor.
     * @return The {@link ThreadPoolExecutor} for the given type; it must use a
     * {@link java.util.concurrent.PriorityBlockingQueue}.
     */
    ThreadPoolExecutor getExecutor(ExecutorType executorType);
}
