package com.amazon.bolthttp.internal;

import android.util.Log;

import com.amazon.bolthttp.ThreadingModel;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * A Commander that handles Commands by asynchronously executing them in the provided executor.
 *
 * @param <T> The Affinity class for the execution environment.
 */
public class ExecutorCommander<T extends Object, S extends Commander.SharedState<T>> extends Commander<T, S> {
    public final ExecutorService mExecutor;

    public ExecutorCommander(final S sharedState, final ThreadingModel.ExecutorType executorType) {
        super(sharedState);

        Preconditions.checkNotNull(executorType, "executorType");
        // Called from the constructor, so overrides such as Overlord's run before any subclass
        // constructor body. They must not depend on subclass fields.
        mExecutor = getExecutor(executorType);
    }

    /**
     * Gets an executor to handle events.
     * This executor expects a PriorityBlockingQueue
     * that compares the priority of {@link ExecuteCommandRunnable} entries.
     *
     * @param executorType The type of executor to get from the threading model.
     * @return The {@link ThreadPoolExecutor} that will be used for this type of
     * {@link ExecutorService}.
     */
    public ThreadPoolExecutor getExecutor(final ThreadingModel.ExecutorType executorType) {
        final ThreadPoolExecutor executor = mSharedState.getConfig().mThreadingModel.getExecutor(executorType);
        Preconditions.checkNotNull(executor, "executor");
        // Every task submitted here is an ExecuteCommandRunnable, which is Comparable, as a
        // priority queue needs in order to order its entries.
        if (!(executor.getQueue() instanceof PriorityBlockingQueue)) {
            throw new IllegalStateException(
                    "Executor " + executorType + " is not using a PriorityBlockingQueue");
        }
        return executor;
    }

    @Override
    public void handleCommand(final Command<T, S> command) {
        // Returns once the command is queued. Exceptions from the command surface on the pool
        // thread, not to the dispatcher.
        mExecutor.execute(new ExecuteCommandRunnable(command));
    }

    /**
     * A wrapper class around {@link Command}
     * so that it may be executed on a given {@link ThreadPoolExecutor}.
     */
    public final class ExecuteCommandRunnable implements Runnable, Comparable {
        public final Command<T, S> mCommand;

        public ExecuteCommandRunnable(final Command<T, S> command) {
            mCommand = command;
        }

        @Override
        public void run() {
            try {
                mCommand.execute(mSharedState);
            } catch (final RuntimeException e) {
                mSharedState.getLogger().log(Logger.Type.ERROR, "Uncaught exception on thread %s",
                        Thread.currentThread().getName());
                final Logger logger = mSharedState.getLogger();
                Preconditions.checkNotNull(e, "tr");
                // The stack trace is emitted as is, not used as a format string.
                final String stackTraceString = Log.getStackTraceString(e);
                if (logger.isLoggable(Logger.Type.ERROR)) {
                    logger.mLogEmitter.log(Logger.Type.ERROR, logger.mTag, stackTraceString);
                }
                // Rethrown after logging so that the executor still sees the failure.
                throw e;
            }
        }

        @Override
        public String toString() {
            return mCommand.getTraceName();
        }

        // Required for Comparable interface for priority queue.
        // All priorities are the same so an arbitrary ordering is sufficient.
        @Override
        public int compareTo(final Object o) {
            // A PriorityBlockingQueue gives no first-in-first-out order among equal entries, so
            // queued commands may run in any order.
            return 0;
        }
    }
}
