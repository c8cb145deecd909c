/*
 * Dagger factory that asks the module for the network reporter event producer, passing it a queue
 * resolved from the provider on each get. It rejects a null result. Because every get calls the
 * module again, whether callers share one producer depends on the module method and on binding
 * scope.
 */
package com.amazon.avod.media.playback.reporting.aloysius.dagger;

import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AloysiusReporterModule_Dagger_ProvideAloysiusNetworkReporterEventProducerFactory implements Factory<MediaEventProducer> {
  private final AloysiusReporterModule_Dagger module;

  private final Provider<MediaEventQueue> mediaEventQueueProvider;

  public AloysiusReporterModule_Dagger_ProvideAloysiusNetworkReporterEventProducerFactory(AloysiusReporterModule_Dagger module,
      Provider<MediaEventQueue> mediaEventQueueProvider) {
    this.module = module;
    this.mediaEventQueueProvider = mediaEventQueueProvider;
  }

  @Override
  public MediaEventProducer get() {
    MediaEventProducer provided = module.provideAloysiusNetworkReporterEventProducer(mediaEventQueueProvider.get());
    // The module method is not marked nullable, so a null return is treated as a wiring error
    // instead of being injected.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * Typed as a Factory of MediaEventProducer, so callers see only the producer interface, not the
   * concrete class.
   */
  public static Factory<MediaEventProducer> create(AloysiusReporterModule_Dagger module,
      Provider<MediaEventQueue> mediaEventQueueProvider) {
    return new AloysiusReporterModule_Dagger_ProvideAloysiusNetworkReporterEventProducerFactory(module, mediaEventQueueProvider);
  }
}
