package com.amazon.avod.media.playback.reporting.aloysius.dagger;

import android.content.Context;

import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;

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
public final class AloysiusReporterModule_Dagger_ProvideAloysiusDisplayReporterFactory
    implements Factory<MediaEventProducer> {
  private final AloysiusReporterModule_Dagger module;

  private final Provider<MediaEventQueue> mediaEventQueueProvider;

  private final Provider<Context> contextProvider;

  public AloysiusReporterModule_Dagger_ProvideAloysiusDisplayReporterFactory(
      AloysiusReporterModule_Dagger module,
      Provider<MediaEventQueue> mediaEventQueueProvider,
      Provider<Context> contextProvider) {
    assert module != null;
    this.module = module;
    assert mediaEventQueueProvider != null;
    this.mediaEventQueueProvider = mediaEventQueueProvider;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public MediaEventProducer get() {    MediaEventProducer provided = module.provideAloysiusDisplayReporter(mediaEventQueueProvider.get(), contextProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<MediaEventProducer> create(AloysiusReporterModule_Dagger module,
      Provider<MediaEventQueue> mediaEventQueueProvider,
      Provider<Context> contextProvider) {
    return new AloysiusReporterModule_Dagger_ProvideAloysiusDisplayReporterFactory(module, mediaEventQueueProvider, contextProvider);
  }
}
