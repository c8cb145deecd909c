/*
 * A Dagger factory that, on each get, takes a CompositeSmoothStreamingContentStore from its
 * provider and passes it through the module's provideContentStore. A null result raises
 * NullPointerException.
 */
package com.amazon.avod.content.guice;

import com.amazon.avod.content.smoothstream.storage.CompositeSmoothStreamingContentStore;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class ContentModule_Dagger_ProvideContentStoreFactory implements Factory {
  public final ContentModule_Dagger module;

  // This provider is asked again on every get; whether the same store comes back depends on the
  // provider.
  public final Provider<CompositeSmoothStreamingContentStore> storeProvider;

  public ContentModule_Dagger_ProvideContentStoreFactory(ContentModule_Dagger module,
      Provider<CompositeSmoothStreamingContentStore> storeProvider) {
    this.module = module;
    this.storeProvider = storeProvider;
  }

  @Override
  public Object get() {
    return Objects.requireNonNull(module.provideContentStore(storeProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
