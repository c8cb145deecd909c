/*
 * A Dagger factory that binds NetworkHistoryManager: each get fetches a MultiNetworkHistoryManager
 * and returns it through the module's pass-through method, checking that the result is not null.
 */
package com.amazon.avod.content.guice;

import com.amazon.avod.media.framework.network.MultiNetworkHistoryManager;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class ContentModule_Dagger_ProvideNetworkHistoryManagerFactory implements Factory {
  public final ContentModule_Dagger module;

  // Queried on every get; the module adds no caching of its own.
  public final Provider<MultiNetworkHistoryManager> managerProvider;

  public ContentModule_Dagger_ProvideNetworkHistoryManagerFactory(ContentModule_Dagger module,
      Provider<MultiNetworkHistoryManager> managerProvider) {
    this.module = module;
    this.managerProvider = managerProvider;
  }

  @Override
  public Object get() {
    return Objects.requireNonNull(module.provideNetworkHistoryManager(managerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
