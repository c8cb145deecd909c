/*
 * Wraps EventModule.provideRunContext as a Dagger Factory for RunContext. Every get() fetches a
 * Context from the injected provider, hands it to the module and returns the result, with no
 * caching here.
 */
package com.amazon.client.metrics.nexus;

import android.content.Context;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class EventModule_ProvideRunContextFactory implements Factory<RunContext> {
    private final Provider<Context> contextProvider;
    private final EventModule module;

    public EventModule_ProvideRunContextFactory(EventModule eventModule, Provider<Context> provider) {
        this.module = eventModule;
        this.contextProvider = provider;
    }

    public static Factory<RunContext> create(EventModule eventModule, Provider<Context> provider) {
        return new EventModule_ProvideRunContextFactory(eventModule, provider);
    }

    @Override // javax.inject.Provider
    public RunContext get() {
        RunContext provideRunContext = this.module.provideRunContext(this.contextProvider.get());
        // Rejects a null RunContext with a NullPointerException, because the provides method is
        // not marked nullable.
        Objects.requireNonNull(provideRunContext, "Cannot return null from a non-@Nullable @Provides method");
        return provideRunContext;
    }
}
