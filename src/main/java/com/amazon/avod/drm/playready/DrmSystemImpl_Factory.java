/*
 * Builds DrmSystemImpl instances for dependency injection by holding one javax.inject Provider for
 * each constructor argument. Every call to get() asks each provider for a value and passes the
 * values positionally to the DrmSystemImpl constructor. Whether those values are shared or newly
 * made depends on how each provider is bound. The factory keeps no other state and never caches
 * the object it builds.
 */
package com.amazon.avod.drm.playready;

import com.amazon.avod.drm.widevine.WidevineLicensingService;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.media.playback.support.RendererSchemeController;

import dagger.internal.Factory;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

public final class DrmSystemImpl_Factory implements Factory<DrmSystemImpl> {
    public final Provider<RendererSchemeController> rendererSchemeControllerProvider;
    public final Provider<EventReporterFactory> eventReporterFactoryProvider;
    public final Provider<ExecutorService> executorServiceProvider;
    public final Provider<PlayReadyLicensingService> playReadyLicensingServiceProvider;
    public final Provider<WidevineLicensingService> widevineLicensingServiceProvider;
    public final Provider<MediaProfiler> mediaProfilerProvider;

    /**
     * Providers are stored without null checks, so a null one fails only when get() dereferences
     * it.
     */
    public DrmSystemImpl_Factory(Provider<RendererSchemeController> rendererSchemeControllerProvider, Provider<EventReporterFactory> eventReporterFactoryProvider, Provider<ExecutorService> executorServiceProvider, Provider<PlayReadyLicensingService> playReadyLicensingServiceProvider, Provider<WidevineLicensingService> widevineLicensingServiceProvider, Provider<MediaProfiler> mediaProfilerProvider) {
        this.rendererSchemeControllerProvider = rendererSchemeControllerProvider;
        this.eventReporterFactoryProvider = eventReporterFactoryProvider;
        this.executorServiceProvider = executorServiceProvider;
        this.playReadyLicensingServiceProvider = playReadyLicensingServiceProvider;
        this.widevineLicensingServiceProvider = widevineLicensingServiceProvider;
        this.mediaProfilerProvider = mediaProfilerProvider;
    }

    @Override
    public DrmSystemImpl get() {
        // The six providers are read in constructor-parameter order, and a new DrmSystemImpl is
        // created on every call.
        return new DrmSystemImpl(this.rendererSchemeControllerProvider.get(), this.eventReporterFactoryProvider.get(), this.executorServiceProvider.get(), this.playReadyLicensingServiceProvider.get(), this.widevineLicensingServiceProvider.get(), this.mediaProfilerProvider.get());
    }
}
