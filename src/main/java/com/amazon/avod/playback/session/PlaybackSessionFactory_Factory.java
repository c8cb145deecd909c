/*
 * Dagger factory that builds a new PlaybackSessionFactory each time get() is called, from fourteen
 * providers stored at construction. Ten of the providers are resolved inside get() and their
 * instances are passed on. The reporter, URL fetcher, ad plan factory and media event reporters
 * factory providers are passed through unresolved, so PlaybackSessionFactory resolves them later,
 * once per session it builds. The providers are not null-checked here; a null one fails in get(),
 * either when it is called or in the null checks of PlaybackSessionFactory.
 */
package com.amazon.avod.playback.session;

import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.media.ads.internal.AdPlanFactory;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Implements the raw Factory type, so get() returns Object and callers must cast the result to
 * PlaybackSessionFactory.
 */
public final class PlaybackSessionFactory_Factory implements Factory {
    public final Provider<MediaSystemSharedContext> sharedContextProvider;

    public final Provider<ContentSessionFactory> contentSessionFactoryProvider;

    public final Provider<MediaProfiler> profilerProvider;

    public final Provider<BaseDrmSystem> drmSystemProvider;

    public final Provider<VideoCacheManager> cacheManagerProvider;

    public final Provider<DownloadService> downloadServiceProvider;

    /**
     * Handed to PlaybackSessionFactory as a provider, not an instance, as are urlFetcherProvider,
     * adPlanFactoryProvider and playbackMediaEventReportersFactoryProvider.
     */
    public final Provider<SmoothStreamingVideoPresentationEventReporter> reporterProvider;

    public final Provider<ContentUrlFetcher> urlFetcherProvider;

    public final Provider<PlaybackSupportEvaluator> playbackEvaluatorProvider;

    public final Provider<RendererSchemeController> rendererSchemeControllerProvider;

    public final Provider<AdPlanFactory> adPlanFactoryProvider;

    public final Provider<AdUriProxy> adUriProxyProvider;

    public final Provider<PlaybackMediaEventReporters.Factory> playbackMediaEventReportersFactoryProvider;

    public final Provider<QOSCommunicationService> qosCommunicationServiceProvider;

    /**
     * Only stores the providers; nothing is resolved until get() runs.
     */
    public PlaybackSessionFactory_Factory(Provider<MediaSystemSharedContext> sharedContextProvider,
            Provider<ContentSessionFactory> contentSessionFactoryProvider,
            Provider<MediaProfiler> profilerProvider,
            Provider<BaseDrmSystem> drmSystemProvider,
            Provider<VideoCacheManager> cacheManagerProvider,
            Provider<DownloadService> downloadServiceProvider,
            Provider<SmoothStreamingVideoPresentationEventReporter> reporterProvider,
            Provider<ContentUrlFetcher> urlFetcherProvider,
            Provider<PlaybackSupportEvaluator> playbackEvaluatorProvider,
            Provider<RendererSchemeController> rendererSchemeControllerProvider,
            Provider<AdPlanFactory> adPlanFactoryProvider,
            Provider<AdUriProxy> adUriProxyProvider,
            Provider<PlaybackMediaEventReporters.Factory> playbackMediaEventReportersFactoryProvider,
            Provider<QOSCommunicationService> qosCommunicationServiceProvider) {
        this.sharedContextProvider = sharedContextProvider;
        this.contentSessionFactoryProvider = contentSessionFactoryProvider;
        this.profilerProvider = profilerProvider;
        this.drmSystemProvider = drmSystemProvider;
        this.cacheManagerProvider = cacheManagerProvider;
        this.downloadServiceProvider = downloadServiceProvider;
        this.reporterProvider = reporterProvider;
        this.urlFetcherProvider = urlFetcherProvider;
        this.playbackEvaluatorProvider = playbackEvaluatorProvider;
        this.rendererSchemeControllerProvider = rendererSchemeControllerProvider;
        this.adPlanFactoryProvider = adPlanFactoryProvider;
        this.adUriProxyProvider = adUriProxyProvider;
        this.playbackMediaEventReportersFactoryProvider = playbackMediaEventReportersFactoryProvider;
        this.qosCommunicationServiceProvider = qosCommunicationServiceProvider;
    }

    @Override
    public Object get() {
        // Each call constructs a new PlaybackSessionFactory and calls get() on ten providers in
        // argument order, so those collaborators are fixed for the returned factory; whether
        // repeated calls share instances depends on the providers' bindings.
        return new PlaybackSessionFactory(sharedContextProvider.get(),
                contentSessionFactoryProvider.get(),
                profilerProvider.get(),
                drmSystemProvider.get(),
                cacheManagerProvider.get(),
                downloadServiceProvider.get(),
                reporterProvider,
                urlFetcherProvider,
                playbackEvaluatorProvider.get(),
                rendererSchemeControllerProvider.get(),
                adPlanFactoryProvider,
                adUriProxyProvider.get(),
                playbackMediaEventReportersFactoryProvider,
                qosCommunicationServiceProvider.get());
    }
}
