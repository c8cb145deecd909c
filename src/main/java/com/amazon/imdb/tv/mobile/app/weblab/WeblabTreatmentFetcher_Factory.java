/*
 * Dagger factory that builds a new WeblabTreatmentFetcher on each get() call from the two
 * providers it holds. Whether the WeblabManager and MetricsLogger it passes in are shared
 * instances depends on how those providers are bound.
 */
package com.amazon.imdb.tv.mobile.app.weblab;

import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger;
import com.amazon.imdb.tv.weblab.WeblabManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WeblabTreatmentFetcher_Factory implements Factory<WeblabTreatmentFetcher> {
  public final Provider<WeblabManager> weblabManagerProvider;

  public final Provider<MetricsLogger> metricsLoggerProvider;

  public WeblabTreatmentFetcher_Factory(Provider<WeblabManager> weblabManagerProvider,
      Provider<MetricsLogger> metricsLoggerProvider) {
    this.weblabManagerProvider = weblabManagerProvider;
    this.metricsLoggerProvider = metricsLoggerProvider;
  }

  @Override
  public WeblabTreatmentFetcher get() {
    // The providers are asked for values here, on every call, not when the factory is constructed.
    return new WeblabTreatmentFetcher(weblabManagerProvider.get(), metricsLoggerProvider.get());
  }
}
