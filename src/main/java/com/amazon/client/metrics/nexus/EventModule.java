/*
 * Supplies the objects that DaggerEventComponent wires together, all tied to the one Context given
 * at construction. Most methods build a fresh object per call. The run context and endpoint type
 * provider are resolved through CustomClassThroughReflectionProvider with a built-in default. The
 * uploader and DAL factory are assembled from values the component passes in.
 */
package com.amazon.client.metrics.nexus;

import android.content.Context;

import com.amazon.client.metrics.nexus.utils.TestUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class EventModule {
  private final Context mContext;

  /**
   * Also calls Constants.initTag with the context, so constructing the module has that side effect
   * before any provider runs.
   */
  public EventModule(Context context) {
    mContext = context;
    Constants.initTag(context);
  }

  public EventStorageConfiguration provideEventStorageConfiguration() {
    return new EventStorageConfiguration();
  }

  public UploadConfiguration provideUploadConfiguration() {
    return new UploadConfiguration();
  }

  public Context provideContext() {
    return mContext;
  }

  /**
   * Makes a new single-thread executor on each call; tasks sent to one executor run one at a time
   * in submission order.
   */
  public Executor provideExecutor() {
    return Executors.newSingleThreadExecutor();
  }

  public NexusEventStorageDAL.Factory provideDALFactory(
      NexusEventStorageDAL.EventWriterHandler.Factory eventHandlerFactory, RunContext runContext) {
    // Uses the module's stored context, not an injected one; in the component both are the same
    // object.
    return new NexusEventStorageDAL.Factory(eventHandlerFactory, runContext, mContext);
  }

  public RunContext provideRunContext(Context context) {
    CustomClassThroughReflectionProvider.Builder<RunContext> builder =
        new CustomClassThroughReflectionProvider.Builder<>();
    builder.withBaseInterface(RunContext.class);
    // DefaultRunContext is the fallback handed to the reflection provider; which instance
    // getInstance() returns is decided there.
    builder.withDefaultImpl(
        new CustomClassThroughReflectionProvider.ProvidedDefaultImplementation<RunContext>() {
          @Override
          public RunContext getDefaultImplementation() {
            return new DefaultRunContext();
          }
        });
    return builder.build(context).getInstance();
  }

  public EndpointTypeProvider provideEndpointTypeProvider(final Context context) {
    CustomClassThroughReflectionProvider.Builder<EndpointTypeProvider> builder =
        new CustomClassThroughReflectionProvider.Builder<>();
    builder.withBaseInterface(EndpointTypeProvider.class);
    // The fallback reports PROD, which selects the prod events path in EndpointConfiguration.
    builder.withDefaultImpl(
        new CustomClassThroughReflectionProvider.ProvidedDefaultImplementation<EndpointTypeProvider>() {
          @Override
          public EndpointTypeProvider getDefaultImplementation() {
            return new EndpointTypeProvider() {
              @Override
              public EndpointType getEndpointType() {
                return EndpointType.PROD;
              }
            };
          }
        });
    return builder.build(context).getInstance();
  }

  public EndpointConfiguration provideEndpointConfiguration(
      EndpointTypeProvider endpointTypeProvider, final Context context) {
    // The endpoint type is read once here, so the returned configuration keeps that type even if
    // the provider would later answer differently.
    return new EndpointConfiguration(endpointTypeProvider.getEndpointType(), new TestUtils(context));
  }

  public EventsUploader provideEventsUploader(
      Context appContext,
      NexusEventStorageDAL.Factory fileStorageFactory,
      RunContext runContext,
      UploadConfiguration uploadConfiguration,
      EndpointConfiguration endpointConfiguration,
      RecordsCountProvider.Factory countProviderFactory) {
    return new EventsUploader(
        appContext,
        fileStorageFactory,
        runContext,
        uploadConfiguration,
        endpointConfiguration,
        countProviderFactory);
  }

  public RecordsCountProvider.Factory provideRecordsCountProviderFactory(Context ctx) {
    return new RecordsCountProvider.Factory(ctx);
  }

  public NexusWeblabs provideNexusWeblabs(final Context context) {
    return NexusWeblabs.getInstance(context);
  }
}
