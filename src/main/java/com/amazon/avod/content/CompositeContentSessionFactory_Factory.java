/*
 * Supplies CompositeContentSessionFactory instances from five javax.inject Providers, one per
 * constructor argument. No instances are resolved when this object is constructed. Each get() call
 * asks every provider for an instance at that moment and builds a new composite. Whether the
 * delegates are shared between composites depends on how each provider is scoped. The argument
 * order in get() must match the constructor's parameter order: DASH, Miyagi, smooth streaming,
 * download, then the heuristics synchronizer.
 */
package com.amazon.avod.content;

import com.amazon.avod.media.service.playbackoptimizationservice.DefaultHeuristicsConfigurationSynchronizer;
import com.amazon.avod.smoothstream.DashContentSessionFactory;
import com.amazon.avod.smoothstream.DashDownloadContentSessionFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for creating {@link CompositeContentSessionFactory} instance.
 */
public final class CompositeContentSessionFactory_Factory implements Factory<CompositeContentSessionFactory> {
    /**
     * Holds providers rather than factories, so the construction of each delegate is deferred
     * until get() runs.
     */
    public final Provider<DashContentSessionFactory> dashContentSessionFactoryProvider;

    public final Provider<DashMiyagiContentSessionFactory> dashMiyagiContentSessionFactoryProvider;

    public final Provider<SmoothStreamingDashHeuristicsContentSesionFactory> smoothStreamingDashHeuristicsContentSessionFactoryProvider;

    public final Provider<DashDownloadContentSessionFactory> dashDownloadContentSessionFactoryProvider;

    public final Provider<DefaultHeuristicsConfigurationSynchronizer> defaultHeuristicsConfigurationSynchronizerProvider;

    public CompositeContentSessionFactory_Factory(
            Provider<DashContentSessionFactory> dashContentSessionFactoryProvider,
            Provider<DashMiyagiContentSessionFactory> dashMiyagiContentSessionFactoryProvider,
            Provider<SmoothStreamingDashHeuristicsContentSesionFactory> smoothStreamingDashHeuristicsContentSessionFactoryProvider,
            Provider<DashDownloadContentSessionFactory> dashDownloadContentSessionFactoryProvider,
            Provider<DefaultHeuristicsConfigurationSynchronizer> defaultHeuristicsConfigurationSynchronizerProvider) {
        this.dashContentSessionFactoryProvider = dashContentSessionFactoryProvider;
        this.dashMiyagiContentSessionFactoryProvider = dashMiyagiContentSessionFactoryProvider;
        this.smoothStreamingDashHeuristicsContentSessionFactoryProvider = smoothStreamingDashHeuristicsContentSessionFactoryProvider;
        this.dashDownloadContentSessionFactoryProvider = dashDownloadContentSessionFactoryProvider;
        this.defaultHeuristicsConfigurationSynchronizerProvider = defaultHeuristicsConfigurationSynchronizerProvider;
    }

    /**
     * Not cached: every call yields a distinct composite, and a provider that throws makes this
     * call throw before the composite exists.
     */
    @Override
    public CompositeContentSessionFactory get() {
        return new CompositeContentSessionFactory(
                dashContentSessionFactoryProvider.get(),
                dashMiyagiContentSessionFactoryProvider.get(),
                smoothStreamingDashHeuristicsContentSessionFactoryProvider.get(),
                dashDownloadContentSessionFactoryProvider.get(),
                defaultHeuristicsConfigurationSynchronizerProvider.get());
    }
}
