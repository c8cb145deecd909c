/*
 * Dagger factory that binds VideoPresentationEventReporter. Each get asks the provider for a
 * SimpleVideoPresentationEventReporter, passes it through the module unchanged, and throws
 * NullPointerException on a null result.
 */
package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.qos.SimpleVideoPresentationEventReporter;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AdaptiveStreamingModule_Dagger_ProvideVideoPresentationEventReporterFactory implements Factory {
  public final AdaptiveStreamingModule_Dagger module;

  public final Provider<SimpleVideoPresentationEventReporter> reporterProvider;

  public AdaptiveStreamingModule_Dagger_ProvideVideoPresentationEventReporterFactory(AdaptiveStreamingModule_Dagger module,
      Provider<SimpleVideoPresentationEventReporter> reporterProvider) {
    this.module = module;
    this.reporterProvider = reporterProvider;
  }

  @Override
  public Object get() {
    // The provider is queried on every get, so sharing of the reporter follows that provider's
    // scope.
    VideoPresentationEventReporter provided = module.provideVideoPresentationEventReporter(reporterProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }
}
