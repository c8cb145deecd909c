/*
 * Creates a NetworkManager on each get() call. It pulls a Context and then an IdentityManager from
 * their providers and passes both to the module's providesNetworkManager method.
 */
package com.amazon.imdb.tv.mobile.app.dagger.module;

import android.content.Context;

import com.amazon.imdb.tv.identity.IdentityManager;
import com.amazon.imdb.tv.network.NetworkManager;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class AppModule_ProvidesNetworkManagerFactory implements Factory<NetworkManager> {
  public final AppModule module;

  public final Provider<Context> contextProvider;

  /**
   * Queried after contextProvider in get(), following Java's left-to-right order for arguments.
   */
  public final Provider<IdentityManager> identityManagerProvider;

  public AppModule_ProvidesNetworkManagerFactory(AppModule module,
      Provider<Context> contextProvider, Provider<IdentityManager> identityManagerProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.identityManagerProvider = identityManagerProvider;
  }

  @Override
  public NetworkManager get() {
    // No result is cached here, so repeated calls run the module method again. A null return
    // throws NullPointerException with the message below.
    return Objects.requireNonNull(module.providesNetworkManager(contextProvider.get(), identityManagerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
