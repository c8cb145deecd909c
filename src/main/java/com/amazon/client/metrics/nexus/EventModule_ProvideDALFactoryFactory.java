/*
 * Dagger factory for the storage DAL factory: get() pulls the event writer handler factory and the
 * run context from their providers, then passes both to EventModule.provideDALFactory.
 */
package com.amazon.client.metrics.nexus;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class EventModule_ProvideDALFactoryFactory
    implements Factory<NexusEventStorageDAL.Factory> {
  private final EventModule module;

  private final Provider<NexusEventStorageDAL.EventWriterHandler.Factory> eventHandlerFactoryProvider;

  private final Provider<RunContext> runContextProvider;

  public EventModule_ProvideDALFactoryFactory(
      EventModule module,
      Provider<NexusEventStorageDAL.EventWriterHandler.Factory> eventHandlerFactoryProvider,
      Provider<RunContext> runContextProvider) {
    this.module = module;
    this.eventHandlerFactoryProvider = eventHandlerFactoryProvider;
    this.runContextProvider = runContextProvider;
  }

  @Override
  public NexusEventStorageDAL.Factory get() {
    // Both providers are queried on every get(); the component wraps this factory in DoubleCheck,
    // so there it runs once. A null result raises NullPointerException instead of being returned.
    return Objects.requireNonNull(
        module.provideDALFactory(eventHandlerFactoryProvider.get(), runContextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<NexusEventStorageDAL.Factory> create(
      EventModule module,
      Provider<NexusEventStorageDAL.EventWriterHandler.Factory> eventHandlerFactoryProvider,
      Provider<RunContext> runContextProvider) {
    return new EventModule_ProvideDALFactoryFactory(
        module, eventHandlerFactoryProvider, runContextProvider);
  }
}
