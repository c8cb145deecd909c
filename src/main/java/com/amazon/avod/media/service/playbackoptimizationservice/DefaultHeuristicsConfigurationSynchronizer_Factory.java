/*
 * Dagger factory that builds a synchronizer from the provided event reporter factory each time get
 * is called.
 */
package com.amazon.avod.media.service.playbackoptimizationservice;

import com.amazon.avod.media.playback.reporting.EventReporterFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DefaultHeuristicsConfigurationSynchronizer_Factory implements Factory {
    public final Provider<EventReporterFactory> eventReporterFactoryProvider;

    public DefaultHeuristicsConfigurationSynchronizer_Factory(Provider<EventReporterFactory> eventReporterFactoryProvider) {
        this.eventReporterFactoryProvider = eventReporterFactoryProvider;
    }

    @Override
    public Object get() {
        // Each call builds a new synchronizer, and with it a new single-thread executor.
        return new DefaultHeuristicsConfigurationSynchronizer(eventReporterFactoryProvider.get());
    }
}
