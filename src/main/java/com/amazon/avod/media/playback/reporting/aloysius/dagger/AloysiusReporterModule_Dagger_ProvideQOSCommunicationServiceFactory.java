/*
 * Dagger factory that returns the module's QOS communication service, calling the module on each
 * get and refusing a null result. It has no other inputs.
 */
package com.amazon.avod.media.playback.reporting.aloysius.dagger;

import com.amazon.avod.media.playback.QOSCommunicationService;

import dagger.internal.Factory;

public final class AloysiusReporterModule_Dagger_ProvideQOSCommunicationServiceFactory implements Factory<QOSCommunicationService> {
  private final AloysiusReporterModule_Dagger module;

  public AloysiusReporterModule_Dagger_ProvideQOSCommunicationServiceFactory(AloysiusReporterModule_Dagger module) {
    this.module = module;
  }

  @Override
  public QOSCommunicationService get() {
    QOSCommunicationService provided = module.provideQOSCommunicationService();
    // The provider method is not declared nullable, so null is turned into an immediate exception.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<QOSCommunicationService> create(AloysiusReporterModule_Dagger module) {
    return new AloysiusReporterModule_Dagger_ProvideQOSCommunicationServiceFactory(module);
  }
}
