/*
 * A Dagger factory that builds a new SimpleVideoPresentationEventReporter on every get, taking a
 * QosEventReporterFactory from its provider each time, so nothing is cached here.
 */
package com.amazon.avod.qos;

import com.amazon.avod.qos.reporter.QosEventReporterFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SimpleVideoPresentationEventReporter_Factory implements Factory {
  public final Provider<QosEventReporterFactory> reporterFactoryProvider;

  public SimpleVideoPresentationEventReporter_Factory(
      Provider<QosEventReporterFactory> reporterFactoryProvider) {
    this.reporterFactoryProvider = reporterFactoryProvider;
  }

  @Override
  public Object get() {
    return new SimpleVideoPresentationEventReporter(reporterFactoryProvider.get());
  }
}
