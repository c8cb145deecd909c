/*
 * Dagger factory that creates a new AVODContentUrlFetcher on every get() from four providers,
 * going through the fetcher's public constructor, so both service clients and the singletons are
 * set up there.
 */
package com.amazon.avod.media.service;

import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.mobileads.AdvertisingIdCollector;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Implements the raw Factory type, so get() returns Object and callers must cast.
 */
public final class AVODContentUrlFetcher_Factory
  implements Factory
{
  public final Provider<AdvertisingIdCollector> advertisingIdCollectorProvider;
  public final Provider<PlaybackSupportEvaluator> supportEvaluatorProvider;
  public final Provider<MediaProfiler> mediaProfilerProvider;
  public final Provider<QOSCommunicationService> qosCommunicationServiceProvider;

  /**
   * Only stores the providers; none of them is asked for a value until get() runs.
   */
  public AVODContentUrlFetcher_Factory(Provider<MediaProfiler> mediaProfilerProvider, Provider<PlaybackSupportEvaluator> supportEvaluatorProvider, Provider<AdvertisingIdCollector> advertisingIdCollectorProvider, Provider<QOSCommunicationService> qosCommunicationServiceProvider)
  {

    this.mediaProfilerProvider = mediaProfilerProvider;
    this.supportEvaluatorProvider = supportEvaluatorProvider;
    this.advertisingIdCollectorProvider = advertisingIdCollectorProvider;
    this.qosCommunicationServiceProvider = qosCommunicationServiceProvider;
  }

  @Override
    public Object get() {
    // The arguments follow the fetcher constructor's parameter order, which differs from the order
    // of the fields above.
    return new AVODContentUrlFetcher(mediaProfilerProvider.get(), supportEvaluatorProvider.get(), advertisingIdCollectorProvider.get(), qosCommunicationServiceProvider.get());
  }
}
