/*
 * Dagger factory that builds an AdEnabledVideoPresentationFactory from eight injected providers.
 * The constructor only stores the providers, and nothing is resolved until get is called. Each get
 * call builds a new presentation factory.
 */
package com.amazon.avod.playback.session;

import com.amazon.avod.media.ads.internal.AdEnabledVideoPlayer;
import com.amazon.avod.media.ads.internal.AdPlanFactory;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.framework.volume.VolumeManager;
import com.amazon.avod.mobileads.AdvertisingIdCollector;

import dagger.internal.Factory;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

/**
 * A factory that creates an {@link AdEnabledVideoPresentationFactory}.
 */
public final class AdEnabledVideoPresentationFactory_Factory implements Factory<AdEnabledVideoPresentationFactory> {
  public final Provider<PlaybackSessionFactory> playbackSessionFactoryProvider;

  public final Provider<AmazonVideoPlayerFactory> amazonVideoPlayerFactoryProvider;

  public final Provider<AdEnabledVideoPlayer> adEnabledVideoPlayerProvider;

  public final Provider<AdPlanFactory> adPlanFactoryProvider;

  public final Provider<VolumeManager> volumeManagerProvider;

  public final Provider<AdvertisingIdCollector> advertisingIdCollectorProvider;

  public final Provider<ExecutorService> executorProvider;

  public final Provider<AdUriProxy> adUriProxyProvider;

  /**
   * Stores each provider as given without null checks, so a missing provider fails only when get
   * dereferences it.
   */
  public AdEnabledVideoPresentationFactory_Factory(Provider<PlaybackSessionFactory> playbackSessionFactoryProvider, Provider<AmazonVideoPlayerFactory> amazonVideoPlayerFactoryProvider, Provider<AdEnabledVideoPlayer> adEnabledVideoPlayerProvider, Provider<AdPlanFactory> adPlanFactoryProvider, Provider<VolumeManager> volumeManagerProvider, Provider<AdvertisingIdCollector> advertisingIdCollectorProvider, Provider<ExecutorService> executorProvider, Provider<AdUriProxy> adUriProxyProvider) {
    this.playbackSessionFactoryProvider = playbackSessionFactoryProvider;
    this.amazonVideoPlayerFactoryProvider = amazonVideoPlayerFactoryProvider;
    this.adEnabledVideoPlayerProvider = adEnabledVideoPlayerProvider;
    this.adPlanFactoryProvider = adPlanFactoryProvider;
    this.volumeManagerProvider = volumeManagerProvider;
    this.advertisingIdCollectorProvider = advertisingIdCollectorProvider;
    this.executorProvider = executorProvider;
    this.adUriProxyProvider = adUriProxyProvider;
  }

  @Override
  public AdEnabledVideoPresentationFactory get() {
    // Five providers are resolved here, once per get call, and their values are passed in. The
    // AdEnabledVideoPlayer, AdPlanFactory and VolumeManager providers are passed through
    // unresolved, which leaves the created factory to decide when, and how often, to obtain those
    // instances.
    return new AdEnabledVideoPresentationFactory(playbackSessionFactoryProvider.get(), amazonVideoPlayerFactoryProvider.get(), adEnabledVideoPlayerProvider, adPlanFactoryProvider, volumeManagerProvider, advertisingIdCollectorProvider.get(), executorProvider.get(), adUriProxyProvider.get());
  }
}
