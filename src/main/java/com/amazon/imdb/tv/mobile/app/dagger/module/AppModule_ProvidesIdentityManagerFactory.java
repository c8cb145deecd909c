/*
 * Creates an IdentityManager on each get() call. It fetches a Context from the injected provider
 * and passes it to the module's providesIdentityManager method.
 */
package com.amazon.imdb.tv.mobile.app.dagger.module;

import android.content.Context;

import com.amazon.imdb.tv.identity.IdentityManager;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class AppModule_ProvidesIdentityManagerFactory implements Factory<IdentityManager> {
  public final AppModule module;

  public final Provider<Context> contextProvider;

  public AppModule_ProvidesIdentityManagerFactory(AppModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public IdentityManager get() {
    // The Context is fetched fresh on every call. A null result from the module throws
    // NullPointerException with the message shown.
    return Objects.requireNonNull(module.providesIdentityManager(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
