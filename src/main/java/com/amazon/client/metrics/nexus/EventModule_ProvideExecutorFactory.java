/*
 * Dagger factory whose get() returns EventModule.provideExecutor(), which is a new single-thread
 * executor each call because neither this class nor the component caches it.
 */
package com.amazon.client.metrics.nexus;

import dagger.internal.Factory;

import java.util.Objects;
import java.util.concurrent.Executor;

public final class EventModule_ProvideExecutorFactory implements Factory<Executor> {
    private final EventModule module;

    public EventModule_ProvideExecutorFactory(EventModule module) {
        this.module = module;
    }

    @Override
    public Executor get() {
        // A null result throws NullPointerException with the fixed message rather than reaching
        // callers.
        return Objects.requireNonNull(
                module.provideExecutor(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<Executor> create(EventModule module) {
        return new EventModule_ProvideExecutorFactory(module);
    }
}
