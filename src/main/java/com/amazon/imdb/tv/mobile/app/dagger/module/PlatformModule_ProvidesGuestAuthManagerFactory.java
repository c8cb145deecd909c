/*
 * Creates a GuestAuthManager from five dependencies: a Context, an IdentityManager, a
 * MetricsLogger, a WeblabManager and a StartUpStore. Each get() call resolves them from their
 * providers and passes them to the module's providesGuestAuthManager method. The constructor only
 * stores the providers and resolves nothing, so no dependency is created until get() runs. No
 * manager is cached in this class.
 */
package com.amazon.imdb.tv.mobile.app.dagger.module;

import android.content.Context;

import com.amazon.imdb.tv.identity.IdentityManager;
import com.amazon.imdb.tv.mobile.app.authentication.guest.GuestAuthManager;
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger;
import com.amazon.imdb.tv.mobile.app.rn.startup.StartUpStore;
import com.amazon.imdb.tv.weblab.WeblabManager;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class PlatformModule_ProvidesGuestAuthManagerFactory implements Factory<GuestAuthManager> {
  public final PlatformModule module;

  public final Provider<Context> contextProvider;

  public final Provider<IdentityManager> identityManagerProvider;

  public final Provider<MetricsLogger> metricsLoggerProvider;

  public final Provider<WeblabManager> weblabManagerProvider;

  /**
   * Resolved last of the five, because the arguments in get() are evaluated left to right:
   * context, identity, logger, weblab, then this store.
   */
  public final Provider<StartUpStore> startUpStoreProvider;

  public PlatformModule_ProvidesGuestAuthManagerFactory(PlatformModule module,
      Provider<Context> contextProvider, Provider<IdentityManager> identityManagerProvider,
      Provider<MetricsLogger> metricsLoggerProvider,
      Provider<WeblabManager> weblabManagerProvider, Provider<StartUpStore> startUpStoreProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.identityManagerProvider = identityManagerProvider;
    this.metricsLoggerProvider = metricsLoggerProvider;
    this.weblabManagerProvider = weblabManagerProvider;
    this.startUpStoreProvider = startUpStoreProvider;
  }

  @Override
  public GuestAuthManager get() {
    // The module method runs again on every call, with all five providers asked anew. A null
    // result throws NullPointerException with the message shown.
    return Objects.requireNonNull(module.providesGuestAuthManager(contextProvider.get(), identityManagerProvider.get(), metricsLoggerProvider.get(), weblabManagerProvider.get(), startUpStoreProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
