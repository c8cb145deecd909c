/*
 * Builds a NexusEventStorageDAL.Factory for dependency injection from three providers: the event
 * writer handler factory, the run context and the Android context. Construction only keeps the
 * providers. Every get() call resolves all three and returns a freshly constructed factory.
 */
package com.amazon.client.metrics.nexus;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory, which provides an instance of {@link NexusEventStorageDAL.Factory}
 */
public final class NexusEventStorageDAL_Factory_Factory implements Factory<NexusEventStorageDAL.Factory> {
  private final Provider<NexusEventStorageDAL.EventWriterHandler.Factory> eventWriterHandlerFactoryProvider;

  private final Provider<RunContext> runContextProvider;

  private final Provider<Context> contextProvider;

  /**
   * The constructor holds the providers as given; it neither validates them nor calls them.
   */
  public NexusEventStorageDAL_Factory_Factory(
      Provider<NexusEventStorageDAL.EventWriterHandler.Factory> eventWriterHandlerFactoryProvider,
      Provider<RunContext> runContextProvider, Provider<Context> contextProvider) {
    this.eventWriterHandlerFactoryProvider = eventWriterHandlerFactoryProvider;
    this.runContextProvider = runContextProvider;
    this.contextProvider = contextProvider;
  }

  public static Factory<NexusEventStorageDAL.Factory> create(
      Provider<NexusEventStorageDAL.EventWriterHandler.Factory> eventWriterHandlerFactoryProvider,
      Provider<RunContext> runContextProvider, Provider<Context> contextProvider) {
    return new NexusEventStorageDAL_Factory_Factory(
        eventWriterHandlerFactoryProvider, runContextProvider, contextProvider);
  }

  @Override
  public NexusEventStorageDAL.Factory get() {
    // The handler-factory provider can itself be a
    // NexusEventStorageDAL_EventWriterHandler_Factory_Factory, so a get() here can cascade into
    // building that whole chain of dependencies.
    return new NexusEventStorageDAL.Factory(eventWriterHandlerFactoryProvider.get(), runContextProvider.get(), contextProvider.get());
  }
}
