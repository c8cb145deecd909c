/*
 * Adapts EventModule's provideRecordsCountProviderFactory to a Dagger Factory. Each get() call
 * takes a Context from the injected provider, passes it to the module and returns the result.
 * Nothing is cached, so repeated calls run the module method again.
 */
package com.amazon.client.metrics.nexus;

import android.content.Context;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class EventModule_ProvideRecordsCountProviderFactoryFactory implements Factory<RecordsCountProvider.Factory> {
    private final Provider<Context> contextProvider;
    private final EventModule module;

    public EventModule_ProvideRecordsCountProviderFactoryFactory(EventModule eventModule, Provider<Context> provider) {
        this.module = eventModule;
        this.contextProvider = provider;
    }

    public static Factory<RecordsCountProvider.Factory> create(EventModule eventModule, Provider<Context> provider) {
        return new EventModule_ProvideRecordsCountProviderFactoryFactory(eventModule, provider);
    }

    @Override // javax.inject.Provider
    public RecordsCountProvider.Factory get() {
        // The Context is resolved from its provider at call time, not when the factory is
        // constructed.
        RecordsCountProvider.Factory provideRecordsCountProviderFactory = this.module.provideRecordsCountProviderFactory(this.contextProvider.get());
        // A null from the module fails here with a NullPointerException instead of reaching the
        // caller.
        Objects.requireNonNull(provideRecordsCountProviderFactory, "Cannot return null from a non-@Nullable @Provides method");
        return provideRecordsCountProviderFactory;
    }
}
