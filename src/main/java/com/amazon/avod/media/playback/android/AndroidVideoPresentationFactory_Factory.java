/*
 * Dagger factory that builds a new AndroidVideoPresentationFactory on each get(). The six
 * providers are stored as given. At get() time only the shared context and the V2 cache are
 * resolved and passed as instances. The player, reporter, diagnostics controller and QoS service
 * providers are passed on unresolved, so the presentation factory resolves them anew for each
 * presentation it creates.
 */
package com.amazon.avod.media.playback.android;

import com.amazon.avod.media.ads.internal.AndroidVideoPlayerV2Cache;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AndroidVideoPresentationFactory_Factory implements Factory<AndroidVideoPresentationFactory> {
    public final Provider<AndroidVideoPlayerV2Cache> androidVideoPlayerV2CacheProvider;
    public final Provider<MediaSystemSharedContext> contextProvider;
    public final Provider<AndroidVideoPlayerDiagnosticsController> diagControllerProvider;
    public final Provider<QOSCommunicationService> qosCommunicationServiceProvider;
    public final Provider<VideoPresentationEventReporter> presentationReporterProvider;
    public final Provider<AndroidVideoPlayer> viewProvider;

    public AndroidVideoPresentationFactory_Factory(Provider<AndroidVideoPlayer> viewProvider, Provider<VideoPresentationEventReporter> presentationReporterProvider, Provider<AndroidVideoPlayerDiagnosticsController> diagControllerProvider, Provider<MediaSystemSharedContext> contextProvider, Provider<QOSCommunicationService> qosCommunicationServiceProvider, Provider<AndroidVideoPlayerV2Cache> androidVideoPlayerV2CacheProvider) {
        this.viewProvider = viewProvider;
        this.presentationReporterProvider = presentationReporterProvider;
        this.diagControllerProvider = diagControllerProvider;
        this.contextProvider = contextProvider;
        this.qosCommunicationServiceProvider = qosCommunicationServiceProvider;
        this.androidVideoPlayerV2CacheProvider = androidVideoPlayerV2CacheProvider;
    }

    @Override
    public AndroidVideoPresentationFactory get() {
        // Argument order must match the AndroidVideoPresentationFactory constructor: player,
        // reporter, diagnostics controller, context, QoS service, cache.
        return new AndroidVideoPresentationFactory(this.viewProvider, this.presentationReporterProvider, this.diagControllerProvider, this.contextProvider.get(), this.qosCommunicationServiceProvider, this.androidVideoPlayerV2CacheProvider.get());
    }
}
