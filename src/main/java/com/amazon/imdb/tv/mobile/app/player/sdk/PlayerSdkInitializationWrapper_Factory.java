/*
 * Each get() constructs a fresh PlayerSdkInitializationWrapper with the current MetricsLogger from
 * its provider; keeping a single shared instance is left to whatever scopes this factory.
 */
package com.amazon.imdb.tv.mobile.app.player.sdk;

import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger;

import dagger.internal.Factory;

import javax.inject.Provider;

/** Builds a {@link PlayerSdkInitializationWrapper} on each get(). */
public final class PlayerSdkInitializationWrapper_Factory implements Factory<PlayerSdkInitializationWrapper> {
  /**
   * Public and final; set once by the constructor.
   */
  public final Provider<MetricsLogger> metricsLoggerProvider;

  public PlayerSdkInitializationWrapper_Factory(Provider<MetricsLogger> metricsLoggerProvider) {
    this.metricsLoggerProvider = metricsLoggerProvider;
  }

  @Override
  public PlayerSdkInitializationWrapper get() {
    return new PlayerSdkInitializationWrapper(metricsLoggerProvider.get());
  }
}
