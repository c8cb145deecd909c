/*
 * Creates a PlayerManager on each get() call. It takes a Context and then an IdentityManager from
 * their providers and passes both to the module's providesPlayerManager method.
 */
package com.amazon.imdb.tv.mobile.app.dagger.module;

import android.content.Context;

import com.amazon.imdb.tv.identity.IdentityManager;
import com.amazon.imdb.tv.player.PlayerManager;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class AppModule_ProvidesPlayerManagerFactory implements Factory<PlayerManager> {
  public final AppModule module;

  public final Provider<Context> contextProvider;

  /**
   * Resolved second, after contextProvider, since Java evaluates arguments left to right.
   */
  public final Provider<IdentityManager> identityManagerProvider;

  public AppModule_ProvidesPlayerManagerFactory(AppModule module,
      Provider<Context> contextProvider, Provider<IdentityManager> identityManagerProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.identityManagerProvider = identityManagerProvider;
  }

  @Override
  public PlayerManager get() {
    // Each call asks both providers again and reruns the module method. A null result becomes a
    // NullPointerException carrying the message shown.
    return Objects.requireNonNull(module.providesPlayerManager(contextProvider.get(), identityManagerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
