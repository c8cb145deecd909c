/*
 * A Dagger factory for the single-file content store. Each get fetches a file-backed store and
 * passes it to the module, which wraps it in a new SingleFileContentStore.
 */
package com.amazon.avod.content.guice;

import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class ContentModule_Dagger_ProvideSingleFileComponentContentStoreFactory implements Factory {
  public final ContentModule_Dagger module;

  public final Provider<FileBackedContentStore> fileBackedContentStoreProvider;

  public ContentModule_Dagger_ProvideSingleFileComponentContentStoreFactory(
      ContentModule_Dagger module,
      Provider<FileBackedContentStore> fileBackedContentStoreProvider) {
    this.module = module;
    this.fileBackedContentStoreProvider = fileBackedContentStoreProvider;
  }

  @Override
  public Object get() {
    // If the module returns null, NullPointerException is thrown with the given message.
    return Objects.requireNonNull(module.provideSingleFileComponentContentStore(fileBackedContentStoreProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
