/*
 * A Dagger factory for the file-backed content store. Each get asks the three providers for a
 * context, a file system and an executor, then passes them to the module method, which builds a
 * new store.
 */
package com.amazon.avod.content.guice;

import android.content.Context;

import com.amazon.avod.media.framework.platform.FileSystem;

import dagger.internal.Factory;

import java.util.Objects;
import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class ContentModule_Dagger_ProvideFileBackedComponentContentStoreFactory implements Factory {
  public final ContentModule_Dagger module;

  public final Provider<Context> contextProvider;

  public final Provider<FileSystem> fileSystemProvider;

  public final Provider<ExecutorService> executorProvider;

  public ContentModule_Dagger_ProvideFileBackedComponentContentStoreFactory(
      ContentModule_Dagger module, Provider<Context> contextProvider,
      Provider<FileSystem> fileSystemProvider, Provider<ExecutorService> executorProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.fileSystemProvider = fileSystemProvider;
    this.executorProvider = executorProvider;
  }

  @Override
  public Object get() {
    // The arguments are fetched left to right in the order the module method expects them. A null
    // return raises NullPointerException with the given message.
    return Objects.requireNonNull(module.provideFileBackedComponentContentStore(contextProvider.get(), fileSystemProvider.get(), executorProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
