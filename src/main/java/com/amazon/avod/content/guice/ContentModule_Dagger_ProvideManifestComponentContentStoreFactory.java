/*
 * A Dagger factory with no dependencies: each get calls provideManifestComponentContentStore,
 * which builds a new DynamicManifestContentStore, and throws NullPointerException if null comes
 * back.
 */
package com.amazon.avod.content.guice;

import dagger.internal.Factory;

import java.util.Objects;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class ContentModule_Dagger_ProvideManifestComponentContentStoreFactory implements Factory {
  public final ContentModule_Dagger module;

  public ContentModule_Dagger_ProvideManifestComponentContentStoreFactory(
      ContentModule_Dagger module) {
    this.module = module;
  }

  @Override
  public Object get() {
    return Objects.requireNonNull(module.provideManifestComponentContentStore(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
