package com.amazon.avod.media.playback.reporting.aloysius.dagger;

import android.content.Context;

import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.playback.support.RendererSchemeController;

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
public final class AloysiusReporterModule_Dagger_ProvideAloysiusDeviceReporterEventProducerFactory
    implements Factory<MediaEventProducer> {
  private final AloysiusReporterModule_Dagger module;

  private final Provider<MediaEventQueue> mediaEventQueueProvider;

  private final Provider<Context> contextProvider;

  private final Provider<RendererSchemeController> rendererSchemeControllerProvider;

  public AloysiusReporterModule_Dagger_ProvideAloysiusDeviceReporterEventProducerFactory(
      AloysiusReporterModule_Dagger module,
      Provider<MediaEventQueue> mediaEventQueueProvider,
      Provider<Context> contextProvider,
      Provider<RendererSchemeController> rendererSchemeControllerProvider) {
    assert module != null;
    this.module = module;
    assert mediaEventQueueProvider != null;
    this.mediaEventQueueProvider = mediaEventQueueProvider;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert rendererSchemeControllerProvider != null;
    this.rendererSchemeControllerProvider = rendererSchemeControllerProvider;
  }

  @Override
  public MediaEventProducer get() {    MediaEventProducer provided = module.provideAloysiusDeviceReporterEventProducer(mediaEventQueueProvider.get(), contextProvider.get(), rendererSchemeControllerProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<MediaEventProducer> create(AloysiusReporterModule_Dagger module,
      Provider<MediaEventQueue> mediaEventQueueProvider,
      Provider<Context> contextProvider,
      Provider<RendererSchemeController> rendererSchemeControllerProvider) {
    return new AloysiusReporterModule_Dagger_ProvideAloysiusDeviceReporterEventProducerFactory(module, mediaEventQueueProvider, contextProvider, rendererSchemeControllerProvider);
  }
}
