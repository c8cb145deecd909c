/*
 * Dagger factory that obtains NexusWeblabs through EventModule.provideNexusWeblabs, which calls
 * NexusWeblabs.getInstance with the context from its provider.
 */
package com.amazon.client.metrics.nexus;

import android.content.Context;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class EventModule_ProvideNexusWeblabsFactory implements Factory<NexusWeblabs> {

    private final EventModule module;
    private final Provider<Context> contextProvider;

    public EventModule_ProvideNexusWeblabsFactory(EventModule module, Provider<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    @Override
    public NexusWeblabs get() {
        // Not cached by the component: each get() fetches the context and calls getInstance again,
        // and a null result throws NullPointerException.
        return Objects.requireNonNull(
                module.provideNexusWeblabs(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<NexusWeblabs> create(EventModule module, Provider<Context> contextProvider) {
        return new EventModule_ProvideNexusWeblabsFactory(module, contextProvider);
    }
}
