/*
 * Builds an ARTNativeMetricsManager on each get() call. It first pulls an ARTNativeMetrics from
 * the injected provider, then passes that object to the module's providesARTNativeMetricsManager
 * and returns the result.
 */
package com.amazon.imdb.tv.mobile.app.dagger.module;

import com.amazon.artnative.metrics.ARTNativeMetrics;
import com.amazon.imdb.tv.metrics.impl.ARTNativeMetricsManager;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class AppModule_ProvidesARTNativeMetricsManagerFactory implements Factory<ARTNativeMetricsManager> {
  public final AppModule module;

  /**
   * Read again on every get(), so whether managers share one metrics object depends on how this
   * provider is scoped.
   */
  public final Provider<ARTNativeMetrics> artNativeMetricsProvider;

  public AppModule_ProvidesARTNativeMetricsManagerFactory(AppModule module,
      Provider<ARTNativeMetrics> artNativeMetricsProvider) {
    this.module = module;
    this.artNativeMetricsProvider = artNativeMetricsProvider;
  }

  @Override
  public ARTNativeMetricsManager get() {
    // A null manager from the module throws NullPointerException rather than returning null.
    return Objects.requireNonNull(module.providesARTNativeMetricsManager(artNativeMetricsProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
