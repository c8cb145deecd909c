/*
 * A Dagger factory: each get takes a QosEventReporterFactory from its provider and hands it to the
 * module's provideEventReporterFactory, which returns the EventReporterFactory.
 */
package com.amazon.avod.qos;

import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class QoSModule_Dagger_ProvideEventReporterFactoryFactory implements Factory {
  public final QoSModule_Dagger module;

  public final Provider<QosEventReporterFactory> reporterFactoryProvider;

  public QoSModule_Dagger_ProvideEventReporterFactoryFactory(QoSModule_Dagger module,
      Provider<QosEventReporterFactory> reporterFactoryProvider) {
    this.module = module;
    this.reporterFactoryProvider = reporterFactoryProvider;
  }

  @Override
  public Object get() {
    EventReporterFactory result = module.provideEventReporterFactory(reporterFactoryProvider.get());
    // If the module returns null, this throws a NullPointerException with this message at once
    // instead of injecting null.
    return Objects.requireNonNull(result, "Cannot return null from a non-@Nullable @Provides method");
  }
}
