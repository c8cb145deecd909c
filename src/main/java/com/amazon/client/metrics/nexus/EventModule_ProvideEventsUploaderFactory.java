/*
 * Dagger factory for the EventsUploader. It holds the module and six providers, and get() resolves
 * each provider and passes the results to EventModule.provideEventsUploader. The component wraps
 * it in DoubleCheck, so the uploader and its dependencies are built once per component.
 */
package com.amazon.client.metrics.nexus;

import android.content.Context;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class EventModule_ProvideEventsUploaderFactory implements Factory<EventsUploader> {
  private final EventModule module;

  private final Provider<Context> applicationContextProvider;

  private final Provider<NexusEventStorageDAL.Factory> eventStorageFactoryProvider;

  private final Provider<RunContext> runContextProvider;

  private final Provider<UploadConfiguration> uploadConfigurationProvider;

  private final Provider<EndpointConfiguration> endpointConfigurationProvider;

  /**
   * Supplies the records count factory; the component passes its shared cached instance.
   */
  private final Provider<RecordsCountProvider.Factory> recordsCountProvider;

  public EventModule_ProvideEventsUploaderFactory(
      EventModule module,
      Provider<Context> applicationContextProvider,
      Provider<NexusEventStorageDAL.Factory> eventStorageFactoryProvider,
      Provider<RunContext> runContextProvider,
      Provider<UploadConfiguration> uploadConfigurationProvider,
      Provider<EndpointConfiguration> endpointConfigurationProvider,
      Provider<RecordsCountProvider.Factory> recordsCountProvider) {
    this.module = module;
    this.applicationContextProvider = applicationContextProvider;
    this.eventStorageFactoryProvider = eventStorageFactoryProvider;
    this.runContextProvider = runContextProvider;
    this.uploadConfigurationProvider = uploadConfigurationProvider;
    this.endpointConfigurationProvider = endpointConfigurationProvider;
    this.recordsCountProvider = recordsCountProvider;
  }

  @Override
  public EventsUploader get() {
    // Providers are resolved left to right in argument order before the module method runs. A
    // failure in the endpoint configuration provider, for example, happens after the context, DAL
    // factory, run context and upload configuration are already obtained. A null uploader throws
    // NullPointerException.
    return Objects.requireNonNull(
        module.provideEventsUploader(
            applicationContextProvider.get(),
            eventStorageFactoryProvider.get(),
            runContextProvider.get(),
            uploadConfigurationProvider.get(),
            endpointConfigurationProvider.get(),
            recordsCountProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Providers are stored as given; nothing is resolved until get().
   */
  public static Factory<EventsUploader> create(
      EventModule module,
      Provider<Context> applicationContextProvider,
      Provider<NexusEventStorageDAL.Factory> eventStorageFactoryProvider,
      Provider<RunContext> runContextProvider,
      Provider<UploadConfiguration> uploadConfigurationProvider,
      Provider<EndpointConfiguration> endpointConfigurationProvider,
      Provider<RecordsCountProvider.Factory> recordsCountProvider) {
    return new EventModule_ProvideEventsUploaderFactory(
        module,
        applicationContextProvider,
        eventStorageFactoryProvider,
        runContextProvider,
        uploadConfigurationProvider,
        endpointConfigurationProvider,
        recordsCountProvider);
  }
}
