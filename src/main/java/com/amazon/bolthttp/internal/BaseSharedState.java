package com.amazon.bolthttp.internal;

import com.amazon.bolthttp.BoltConfig;
import com.google.common.base.Preconditions;

/**
 * Access to the {@link BoltConfig}, {@link Dispatcher} and {@link Logger}
 * shared by the Commands of a Commander.
 *
 * @param <T> The Affinity for the Commander related to this SharedState.
 */

public abstract class BaseSharedState<T extends Object> implements Commander.SharedState<T> {
    public final BoltConfig mConfig;
    public final Dispatcher mDispatcher;
    public final Logger mLogger;

    /**
     * Each shared state builds its own Logger from the config, so every Commander uses the same
     * tag and level through a separate instance.
     */
    public BaseSharedState(final Dispatcher dispatcher, final BoltConfig config) {
        // The dispatcher may still be under construction here, so only the reference is stored.
        mDispatcher = Preconditions.checkNotNull(dispatcher, "dispatcher");
        mConfig = Preconditions.checkNotNull(config, "config");

        mLogger = new Logger(config);
    }

    @Override
    public BoltConfig getConfig() {
        return mConfig;
    }

    @Override
    public Dispatcher getDispatcher() {
        return mDispatcher;
    }

    @Override
    public Logger getLogger() {
        return mLogger;
    }
}
