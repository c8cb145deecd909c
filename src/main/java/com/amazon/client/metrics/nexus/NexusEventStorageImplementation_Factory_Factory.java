/*
 * Builds a NexusEventStorageImplementation.Factory for dependency injection from providers of the
 * Android context, an executor, a FileRing.Factory and a RecordsCountProvider.Factory. The static
 * create method and the constructor only keep the providers. Each get() call resolves all four and
 * returns a new factory. That factory later uses them to create one storage implementation per
 * producer id.
 */
package com.amazon.client.metrics.nexus;

import android.content.Context;

import dagger.internal.Factory;

import java.util.concurrent.Executor;

import javax.inject.Provider;

/**
 * Factory, which provides an instance of {@link NexusEventStorageImplementation.Factory}
 */
public final class NexusEventStorageImplementation_Factory_Factory implements Factory<NexusEventStorageImplementation.Factory> {
  private final Provider<Context> contextProvider;

  /**
   * The executor runs the storage implementation's background task that saves per-file event
   * counts to SharedPreferences after each write.
   */
  private final Provider<Executor> executorProvider;

  private final Provider<FileRing.Factory> fileRingFactoryProvider;

  private final Provider<RecordsCountProvider.Factory> fileRingStateProviderFactoryProvider;

  public NexusEventStorageImplementation_Factory_Factory(Provider<Context> contextProvider,
      Provider<Executor> executorProvider, Provider<FileRing.Factory> fileRingFactoryProvider,
      Provider<RecordsCountProvider.Factory> fileRingStateProviderFactoryProvider) {
    this.contextProvider = contextProvider;
    this.executorProvider = executorProvider;
    this.fileRingFactoryProvider = fileRingFactoryProvider;
    this.fileRingStateProviderFactoryProvider = fileRingStateProviderFactoryProvider;
  }

  public static Factory<NexusEventStorageImplementation.Factory> create(
      Provider<Context> contextProvider, Provider<Executor> executorProvider,
      Provider<FileRing.Factory> fileRingFactoryProvider,
      Provider<RecordsCountProvider.Factory> fileRingStateProviderFactoryProvider) {
    return new NexusEventStorageImplementation_Factory_Factory(
        contextProvider, executorProvider, fileRingFactoryProvider, fileRingStateProviderFactoryProvider);
  }

  @Override
  public NexusEventStorageImplementation.Factory get() {
    // fileRingStateProviderFactoryProvider supplies the RecordsCountProvider.Factory. Each created
    // storage implementation calls that factory with its producer id, as it does with the
    // FileRing.Factory.
    return new NexusEventStorageImplementation.Factory(contextProvider.get(), executorProvider.get(), fileRingFactoryProvider.get(), fileRingStateProviderFactoryProvider.get());
  }
}
