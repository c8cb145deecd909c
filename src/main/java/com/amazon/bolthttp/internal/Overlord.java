package com.amazon.bolthttp.internal;

import com.amazon.bolthttp.ThreadingModel;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * The Commander for Commands with the Overlord affinity.
 *
 * Its executor must have exactly one core and one max thread,
 * so that the Commands it runs are executed one at a time.
 */
public final class Overlord extends ExecutorCommander<Affinity.OverlordAffinity, OverlordSharedState> {
    public Overlord(final OverlordSharedState sharedState) {
        super(sharedState, ThreadingModel.ExecutorType.OVERLORD);
    }

    @Override
    public ThreadPoolExecutor getExecutor(final ThreadingModel.ExecutorType executorType) {
        final ThreadPoolExecutor executor = super.getExecutor(executorType);
        // Runs after the superclass has checked for a PriorityBlockingQueue. Both pool sizes must
        // be exactly 1, because more threads would run Overlord commands concurrently against its
        // shared state.
        if (executor.getCorePoolSize() != 1 || executor.getMaximumPoolSize() != 1) {
            throw new IllegalStateException("Overlord executor has a thread pool greater than 1.");
        }
        return executor;
    }
}
