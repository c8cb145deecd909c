/*
 * Supplies AdManagerBasedAdPlanFactory instances through dagger's Factory interface. It keeps one
 * Provider for each constructor dependency. The constructor only stores the nine providers, and
 * nothing is resolved until get() is called. Each get() call resolves every provider and builds a
 * new plan factory, so whether a dependency is shared or fresh depends on the Provider passed in.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.playback.FirstMatchVideoPresentationFactory;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.mobileads.AdvertisingIdCollector;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AdManagerBasedAdPlanFactory_Factory implements Factory {
  public final Provider<AdvertisingIdCollector> advertisingIdCollectorProvider;

  public final Provider<AndroidVideoPlayerV2Cache> androidVideoPlayerV2CacheProvider;

  public final Provider<AdUriProxy> adUriProxyProvider;

  public final Provider<DownloadService> downloadServiceProvider;

  public final Provider<MediaEventQueue> mediaEventQueueProvider;

  public final Provider<PlaybackSupportEvaluator> playbackSupportEvaluatorProvider;

  public final Provider<QOSCommunicationService> qosCommunicationServiceProvider;

  public final Provider<MediaSystemSharedContext> sharedContextProvider;

  public final Provider<FirstMatchVideoPresentationFactory> videoPresentationFactoryProvider;

  /**
   * Parameters come in the same order as the AdManagerBasedAdPlanFactory constructor arguments,
   * not in the order the fields are declared. Keep the two in step when a dependency is added,
   * removed or reordered.
   */
  public AdManagerBasedAdPlanFactory_Factory(
      Provider<MediaSystemSharedContext> sharedContextProvider,
      Provider<FirstMatchVideoPresentationFactory> videoPresentationFactoryProvider,
      Provider<AdUriProxy> adUriProxyProvider,
      Provider<DownloadService> downloadServiceProvider,
      Provider<PlaybackSupportEvaluator> playbackSupportEvaluatorProvider,
      Provider<QOSCommunicationService> qosCommunicationServiceProvider,
      Provider<AdvertisingIdCollector> advertisingIdCollectorProvider,
      Provider<AndroidVideoPlayerV2Cache> androidVideoPlayerV2CacheProvider,
      Provider<MediaEventQueue> mediaEventQueueProvider) {
    this.sharedContextProvider = sharedContextProvider;
    this.videoPresentationFactoryProvider = videoPresentationFactoryProvider;
    this.adUriProxyProvider = adUriProxyProvider;
    this.downloadServiceProvider = downloadServiceProvider;
    this.playbackSupportEvaluatorProvider = playbackSupportEvaluatorProvider;
    this.qosCommunicationServiceProvider = qosCommunicationServiceProvider;
    this.advertisingIdCollectorProvider = advertisingIdCollectorProvider;
    this.androidVideoPlayerV2CacheProvider = androidVideoPlayerV2CacheProvider;
    this.mediaEventQueueProvider = mediaEventQueueProvider;
  }

  @Override
  public Object get() {
    // The providers are resolved in argument order on every call, so a provider that creates new
    // objects gives each plan factory its own instance.
    return new AdManagerBasedAdPlanFactory(
        sharedContextProvider.get(),
        videoPresentationFactoryProvider.get(),
        adUriProxyProvider.get(),
        downloadServiceProvider.get(),
        playbackSupportEvaluatorProvider.get(),
        qosCommunicationServiceProvider.get(),
        advertisingIdCollectorProvider.get(),
        androidVideoPlayerV2CacheProvider.get(),
        mediaEventQueueProvider.get());
  }
}
