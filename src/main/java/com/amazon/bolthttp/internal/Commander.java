package com.amazon.bolthttp.internal;

import com.amazon.bolthttp.BoltConfig;
import com.google.common.base.Preconditions;

/**
 * A Commander handles execution of {@link Command}s for a specific environment and affinity.
 *
 * @param <T> The Affinity class of this Commander
 * @param <S> The type of the SharedState Object to access/manage environment data.
 */
public abstract class Commander<T extends Object, S extends Commander.SharedState<T>> {
    /**
     * Passed on to every Command this Commander handles. It is never null.
     */
    public final S mSharedState;

    /**
     * Assigned first because subclasses such as ExecutorCommander read the shared state during
     * their own construction.
     */
    public Commander(final S sharedState) {
        mSharedState = Preconditions.checkNotNull(sharedState, "sharedState");
    }

    /**
     * Each implementation should know how to handle particular environment it is executing in.
     *
     * @param command A step in the control flow of a request.
     */
    public abstract void handleCommand(final Command<T, S> command);

    /**
     * The environment a {@link Command} is executed against.
     *
     * @param <T> The Affinity class of this SharedState
     */
    public interface SharedState<T extends Object> {
        /**
         * @return All the configuration provided to Bolt by the application or library client.
         */
        BoltConfig getConfig();

        /**
         * @return The internal mechanism that is used to dispatch
         * Commands to the Commander of their affinity.
         */
        Dispatcher getDispatcher();

        /**
         * @return The internal Log mechanism.
         */
        Logger getLogger();
    }
}
