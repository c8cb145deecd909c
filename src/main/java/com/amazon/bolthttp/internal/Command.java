package com.amazon.bolthttp.internal;

import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A Command executes an operation on behalf of the caller.
 * <p>The SharedState passed to each Command gives access to the environment
 * the Command will be executed against:</p>
 * <ul>
 * <li>The {@link Dispatcher} to dispatch further Commands.</li>
 * <li>The {@link Logger}.</li>
 * <li>The {@link com.amazon.bolthttp.BoltConfig} to run against.</li>
 * </ul>
 *
 * @param <T> The Affinity of the Commander that will handle this Command.
 * @param <S> The SharedState that accompanies the Commander handling this Command.
 */
public abstract class Command<T extends Object, S extends Commander.SharedState<T>> {
    public final AtomicBoolean mIsExecuted;

    public final Class<T> mAffinityClass;
    /**
     * Null until execute(S) runs. It is set from the shared state just before execute().
     */
    public Dispatcher mDispatcher;
    public Logger mLogger;
    public S mSharedState;

    public Command(final Class<T> affinityClass) {
        mAffinityClass = Preconditions.checkNotNull(affinityClass, "affinityClass");
        mIsExecuted = new AtomicBoolean(false);
    }

    /**
     * Executes this Command against the given {@link S} internal environment.
     * A Command may only be executed once.
     *
     * @param sharedState The internal {@link S} this Command is going to execute against.
     */
    public final void execute(final S sharedState) {
        Preconditions.checkNotNull(sharedState, "sharedState");
        mSharedState = sharedState;

        // compareAndSet lets exactly one caller pass, even across threads. Any later call throws.
        if (!mIsExecuted.compareAndSet(false, true)) {
            throw new IllegalStateException("command already executed: " + getClass().getName());
        }

        // Set before execute() so that subclasses can use them without reaching into the shared
        // state.
        mDispatcher = sharedState.getDispatcher();
        mLogger = sharedState.getLogger();

        execute();
    }

    /**
     * Used by the executing thread to monitor command operations.
     */
    public abstract String getTraceName();

    /**
     * This is the actual execution of the command run in the executing environment.
     */
    public abstract void execute();

}
