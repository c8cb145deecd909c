/*
 * A Dagger factory that binds SmoothStreamingContentStore: each get fetches the composite store
 * and returns it through the module's pass-through method, throwing NullPointerException on null.
 */
package com.amazon.avod.content.guice;

import com.amazon.avod.content.smoothstream.storage.CompositeSmoothStreamingContentStore;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class ContentModule_Dagger_ProvideSmoothStreamingContentStoreFactory implements Factory {
  public final ContentModule_Dagger module;

  // The same composite type feeds the ContentStore factory, so both bindings share an object when
  // this provider reuses one.
  public final Provider<CompositeSmoothStreamingContentStore> storeProvider;

  public ContentModule_Dagger_ProvideSmoothStreamingContentStoreFactory(
      ContentModule_Dagger module,
      Provider<CompositeSmoothStreamingContentStore> storeProvider) {
    this.module = module;
    this.storeProvider = storeProvider;
  }

  @Override
  public Object get() {
    return Objects.requireNonNull(module.provideSmoothStreamingContentStore(storeProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
