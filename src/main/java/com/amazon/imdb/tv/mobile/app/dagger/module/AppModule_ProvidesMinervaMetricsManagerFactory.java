/*
 * Creates a MinervaMetricsManager from two dependencies, a Context and an IdentityManager, both
 * pulled from providers at the moment get() runs. It then hands them to the module's
 * providesMinervaMetricsManager method.
 */
package com.amazon.imdb.tv.mobile.app.dagger.module;

import android.content.Context;

import com.amazon.imdb.tv.identity.IdentityManager;
import com.amazon.imdb.tv.metrics.minerva.MinervaMetricsManager;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class AppModule_ProvidesMinervaMetricsManagerFactory implements Factory<MinervaMetricsManager> {
  public final AppModule module;

  public final Provider<Context> contextProvider;

  /**
   * Resolved only after contextProvider, because Java evaluates call arguments left to right.
   */
  public final Provider<IdentityManager> identityManagerProvider;

  public AppModule_ProvidesMinervaMetricsManagerFactory(AppModule module,
      Provider<Context> contextProvider, Provider<IdentityManager> identityManagerProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.identityManagerProvider = identityManagerProvider;
  }

  @Override
  public MinervaMetricsManager get() {
    // Both providers are queried anew on every call, and this class keeps no instance. A null
    // result throws NullPointerException.
    return Objects.requireNonNull(module.providesMinervaMetricsManager(contextProvider.get(), identityManagerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
