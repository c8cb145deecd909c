/*
 * Supplies an ARTNativeMetrics object by calling the module's providesARTNativeMetric method on
 * every get() call, with no caching in this class.
 */
package com.amazon.imdb.tv.mobile.app.dagger.module;

import com.amazon.artnative.metrics.ARTNativeMetrics;

import dagger.internal.Factory;

import java.util.Objects;

public final class AppModule_ProvidesARTNativeMetricFactory implements Factory<ARTNativeMetrics> {
  public final AppModule module;

  public AppModule_ProvidesARTNativeMetricFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public ARTNativeMetrics get() {
    // If the module returns null, this throws NullPointerException with the message below instead
    // of handing null on.
    return Objects.requireNonNull(module.providesARTNativeMetric(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
