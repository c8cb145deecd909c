/*
 * Supplies UploadConfiguration through a Dagger Factory that calls
 * EventModule.provideUploadConfiguration on every get(). It needs no other dependency and keeps no
 * result between calls.
 */
package com.amazon.client.metrics.nexus;

import dagger.internal.Factory;

import java.util.Objects;

public final class EventModule_ProvideUploadConfigurationFactory implements Factory<UploadConfiguration> {
    private final EventModule module;

    public EventModule_ProvideUploadConfigurationFactory(EventModule eventModule) {
        this.module = eventModule;
    }

    public static Factory<UploadConfiguration> create(EventModule eventModule) {
        return new EventModule_ProvideUploadConfigurationFactory(eventModule);
    }

    @Override // javax.inject.Provider
    public UploadConfiguration get() {
        UploadConfiguration provideUploadConfiguration = this.module.provideUploadConfiguration();
        // A null configuration throws NullPointerException here instead of being returned.
        Objects.requireNonNull(provideUploadConfiguration, "Cannot return null from a non-@Nullable @Provides method");
        return provideUploadConfiguration;
    }
}
