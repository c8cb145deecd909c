/*
 * A Dagger factory that binds MediaComponent: each get fetches a FileBackedContentStore and
 * returns it through the module's pass-through method.
 */
package com.amazon.avod.content.guice;

import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class ContentModule_Dagger_ProvidesMediaComponentFactory implements Factory {
  public final ContentModule_Dagger module;

  public final Provider<FileBackedContentStore> storeProvider;

  public ContentModule_Dagger_ProvidesMediaComponentFactory(ContentModule_Dagger module,
      Provider<FileBackedContentStore> storeProvider) {
    this.module = module;
    this.storeProvider = storeProvider;
  }

  @Override
  public Object get() {
    // A null result raises NullPointerException instead of being returned.
    return Objects.requireNonNull(module.providesMediaComponent(storeProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
