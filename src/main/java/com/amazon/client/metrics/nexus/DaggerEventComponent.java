/*
 * Wires the event-recording and upload object graph from one EventModule. The Builder checks that
 * a module was supplied, and the constructor runs initialize once to chain provider objects. The
 * public methods then either pull a value from a provider or hand an object to a members injector.
 * Providers wrapped in DoubleCheck build their value on the first get() and return that same value
 * afterwards, per component instance; the rest call their factory on every get(). Two built
 * components therefore share no cached uploader, DAL factory or run context.
 */
package com.amazon.client.metrics.nexus;

import android.content.Context;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import java.util.Objects;
import java.util.concurrent.Executor;

import javax.inject.Provider;

public final class DaggerEventComponent implements EventComponent {
  private Provider<EventStorageConfiguration> provideEventStorageConfigurationProvider;

  private Provider<UploadConfiguration> provideUploadConfigurationProvider;

  private Provider<RecorderConfig.Builder.Factory> factoryProvider;

  private Provider<Context> provideContextProvider;

  private Provider<Executor> provideExecutorProvider;

  private Provider<FileRing.Factory> factoryProvider2;

  private Provider<RecordsCountProvider.Factory> provideRecordsCountProviderFactoryProvider;

  private Provider<NexusEventStorageImplementation.Factory> factoryProvider3;

  private Provider<NexusWeblabs> provideNexusWeblabsProvider;

  private Provider<FirstWriteEventsSender> firstWriteEventsSenderProvider;

  private Provider<NexusEventStorageDAL.EventWriterHandler.Factory> factoryProvider4;

  private Provider<RunContext> provideRunContextProvider;

  private Provider<NexusEventStorageDAL.Factory> provideDALFactoryProvider;

  private Provider<EndpointTypeProvider> provideEndpointTypeProvider;

  private Provider<EndpointConfiguration> provideEndpointConfigurationProvider;

  private Provider<EventsUploader> provideEventsUploaderProvider;

  private MembersInjector<NexusEventRecorder> nexusEventRecorderMembersInjector;

  private MembersInjector<EventUploadService> eventUploadServiceMembersInjector;

  private MembersInjector<UploadJobService> uploadJobServiceMembersInjector;

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters here: each create call captures the provider fields as they stand at that
   * moment. A provider must be assigned before any later line passes it along; moving a line above
   * its dependency would hand a null provider in.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    this.provideEventStorageConfigurationProvider =
        EventModule_ProvideEventStorageConfigurationFactory.create(builder.eventModule);
    this.provideUploadConfigurationProvider =
        EventModule_ProvideUploadConfigurationFactory.create(builder.eventModule);
    // Unscoped, so recorderConfigBuilderFactory() goes back through this factory on every call,
    // along with the unscoped storage and upload configuration providers it was given.
    this.factoryProvider =
        RecorderConfig_Builder_Factory_Factory.create(
            provideEventStorageConfigurationProvider, provideUploadConfigurationProvider);
    this.provideContextProvider = EventModule_ProvideContextFactory.create(builder.eventModule);
    // Unscoped, so every get() calls EventModule.provideExecutor and yields a new single-thread
    // executor.
    this.provideExecutorProvider = EventModule_ProvideExecutorFactory.create(builder.eventModule);
    this.factoryProvider2 = FileRing_Factory_Factory.create(provideContextProvider);
    // DoubleCheck keeps one RecordsCountProvider.Factory per component, shared by the storage
    // implementation factory, the event writer handler factory, the uploader and injected
    // recorders.
    this.provideRecordsCountProviderFactoryProvider =
        DoubleCheck.provider(
            EventModule_ProvideRecordsCountProviderFactoryFactory.create(
                builder.eventModule, provideContextProvider));
    this.factoryProvider3 =
        NexusEventStorageImplementation_Factory_Factory.create(
            provideContextProvider,
            provideExecutorProvider,
            factoryProvider2,
            provideRecordsCountProviderFactoryProvider);
    this.provideNexusWeblabsProvider =
        EventModule_ProvideNexusWeblabsFactory.create(builder.eventModule, provideContextProvider);
    // One FirstWriteEventsSender per component, handed to the event writer handler factory.
    this.firstWriteEventsSenderProvider =
        DoubleCheck.provider(
            FirstWriteEventsSender_Factory.create(provideContextProvider, provideNexusWeblabsProvider));
    this.factoryProvider4 =
        NexusEventStorageDAL_EventWriterHandler_Factory_Factory.create(
            factoryProvider3,
            provideContextProvider,
            provideRecordsCountProviderFactoryProvider,
            firstWriteEventsSenderProvider);
    // The run context is resolved once, so the DAL factory and the uploader receive the same
    // instance.
    this.provideRunContextProvider =
        DoubleCheck.provider(
            EventModule_ProvideRunContextFactory.create(builder.eventModule, provideContextProvider));
    this.provideDALFactoryProvider =
        DoubleCheck.provider(
            EventModule_ProvideDALFactoryFactory.create(
                builder.eventModule, factoryProvider4, provideRunContextProvider));
    // Cached so the endpoint type lookup in EventModule runs once, although the endpoint
    // configuration built from it below is unscoped.
    this.provideEndpointTypeProvider =
        DoubleCheck.provider(
            EventModule_ProvideEndpointTypeProviderFactory.create(
                builder.eventModule, provideContextProvider));
    this.provideEndpointConfigurationProvider =
        EventModule_ProvideEndpointConfigurationFactory.create(
            builder.eventModule, provideEndpointTypeProvider, provideContextProvider);
    // Built lazily on the first eventsUploader() call or service injection, then reused for all of
    // them.
    this.provideEventsUploaderProvider =
        DoubleCheck.provider(
            EventModule_ProvideEventsUploaderFactory.create(
                builder.eventModule,
                provideContextProvider,
                provideDALFactoryProvider,
                provideRunContextProvider,
                provideUploadConfigurationProvider,
                provideEndpointConfigurationProvider,
                provideRecordsCountProviderFactoryProvider));
    // Recorders receive the cached DAL factory and records count factory, along with AvroUtil and
    // NexusEventUtil instances from their own factories.
    this.nexusEventRecorderMembersInjector =
        NexusEventRecorder_MembersInjector.create(
            provideDALFactoryProvider,
            AvroUtil_Factory.create(),
            NexusEventUtil_Factory.create(),
            provideRecordsCountProviderFactoryProvider);
    // Both service types below receive the same cached uploader.
    this.eventUploadServiceMembersInjector =
        EventUploadService_MembersInjector.create(provideEventsUploaderProvider);
    this.uploadJobServiceMembersInjector =
        UploadJobService_MembersInjector.create(provideEventsUploaderProvider);
  }

  /**
   * The first call constructs the uploader and everything it depends on; later calls return the
   * cached instance.
   */
  @Override
  public EventsUploader eventsUploader() {
    return provideEventsUploaderProvider.get();
  }

  @Override
  public void inject(NexusEventRecorder nexusEventRecorder) {
    nexusEventRecorderMembersInjector.injectMembers(nexusEventRecorder);
  }

  @Override
  public void inject(EventUploadService service) {
    eventUploadServiceMembersInjector.injectMembers(service);
  }

  @Override
  public void inject(UploadJobService service) {
    uploadJobServiceMembersInjector.injectMembers(service);
  }

  @Override
  public RecorderConfig.Builder.Factory recorderConfigBuilderFactory() {
    return factoryProvider.get();
  }

  /**
   * Private, so components only come from Builder.build, which has already checked the module.
   */
  private DaggerEventComponent(Builder builder) {
    initialize(builder);
  }

  public static final class Builder {
    private EventModule eventModule;

    private Builder() {}

    /**
     * Fails with IllegalStateException when eventModule(...) was never called; each call builds a
     * separate component with its own caches.
     */
    public EventComponent build() {
      if (eventModule == null) {
        throw new IllegalStateException(EventModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerEventComponent(this);
    }

    public Builder eventModule(EventModule eventModule) {
      // Rejects null at once with NullPointerException, so the check in build() only catches a
      // module that was never set.
      this.eventModule = Objects.requireNonNull(eventModule);
      return this;
    }
  }
}
