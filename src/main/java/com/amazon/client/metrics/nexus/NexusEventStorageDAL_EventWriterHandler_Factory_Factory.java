/*
 * Builds a NexusEventStorageDAL.EventWriterHandler.Factory for dependency injection from four
 * injected providers: a storage implementation factory, an Android context, a records-count
 * provider factory and a first-write events sender. The static create method and the constructor
 * only store the providers. Nothing is resolved until get() runs. Each get() call then constructs
 * a new handler factory and asks every provider again.
 */
package com.amazon.client.metrics.nexus;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory, which provides an instance of {@link NexusEventStorageDAL.EventWriterHandler.Factory}.
 */
public final class NexusEventStorageDAL_EventWriterHandler_Factory_Factory implements Factory<NexusEventStorageDAL.EventWriterHandler.Factory> {
  private final Provider<NexusEventStorageImplementation.Factory> factoryProvider;

  private final Provider<Context> contextProvider;

  private final Provider<RecordsCountProvider.Factory> recordsCountProviderFactoryProvider;

  private final Provider<FirstWriteEventsSender> firstWriteEventsSenderProvider;

  /**
   * Stores the providers without calling them and without null checks, so a null provider only
   * fails later, with a NullPointerException when get() is invoked.
   */
  public NexusEventStorageDAL_EventWriterHandler_Factory_Factory(
      Provider<NexusEventStorageImplementation.Factory> factoryProvider,
      Provider<Context> contextProvider,
      Provider<RecordsCountProvider.Factory> recordsCountProviderFactoryProvider,
      Provider<FirstWriteEventsSender> firstWriteEventsSenderProvider) {
    this.factoryProvider = factoryProvider;
    this.contextProvider = contextProvider;
    this.recordsCountProviderFactoryProvider = recordsCountProviderFactoryProvider;
    this.firstWriteEventsSenderProvider = firstWriteEventsSenderProvider;
  }

  public static Factory<NexusEventStorageDAL.EventWriterHandler.Factory> create(
      Provider<NexusEventStorageImplementation.Factory> factoryProvider,
      Provider<Context> contextProvider,
      Provider<RecordsCountProvider.Factory> recordsCountProviderFactoryProvider,
      Provider<FirstWriteEventsSender> firstWriteEventsSenderProvider) {
    return new NexusEventStorageDAL_EventWriterHandler_Factory_Factory(
        factoryProvider, contextProvider, recordsCountProviderFactoryProvider, firstWriteEventsSenderProvider);
  }

  @Override
  public NexusEventStorageDAL.EventWriterHandler.Factory get() {
    // Each provider is queried here, in argument order, so anything they build is created lazily
    // at get() time rather than when this factory is wired up.
    return new NexusEventStorageDAL.EventWriterHandler.Factory(factoryProvider.get(), contextProvider.get(), recordsCountProviderFactoryProvider.get(), firstWriteEventsSenderProvider.get());
  }
}
