package com.amazon.avod.media.playback.reporting.aloysius.dagger;

import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.framework.volume.VolumeManager;

import dagger.internal.Factory;

import javax.annotation.Generated;
import javax.inject.Provider;

@Generated(
  value = "dagger.internal.codegen.ComponentProcessor",
  comments = "https://google.github.io/dagger"
)
@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class AloysiusReporterModule_Dagger_ProvideAloysiusAudioReporterEventProducerFactory
    implements Factory<MediaEventProducer> {
  private final AloysiusReporterModule_Dagger module;

  private final Provider<MediaEventQueue> mediaEventQueueProvider;

  private final Provider<VolumeManager> volumeManagerProvider;

  public AloysiusReporterModule_Dagger_ProvideAloysiusAudioReporterEventProducerFactory(
      AloysiusReporterModule_Dagger module,
      Provider<MediaEventQueue> mediaEventQueueProvider,
      Provider<VolumeManager> volumeManagerProvider) {
    assert module != null;
    this.module = module;
    assert mediaEventQueueProvider != null;
    this.mediaEventQueueProvider = mediaEventQueueProvider;
    assert volumeManagerProvider != null;
    this.volumeManagerProvider = volumeManagerProvider;
  }

  @Override
  public MediaEventProducer get() {    MediaEventProducer provided = module.provideAloysiusAudioReporterEventProducer(mediaEventQueueProvider.get(), volumeManagerProvider);
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<MediaEventProducer> create(AloysiusReporterModule_Dagger module,
      Provider<MediaEventQueue> mediaEventQueueProvider,
      Provider<VolumeManager> volumeManagerProvider) {
    return new AloysiusReporterModule_Dagger_ProvideAloysiusAudioReporterEventProducerFactory(module, mediaEventQueueProvider, volumeManagerProvider);
  }
}
