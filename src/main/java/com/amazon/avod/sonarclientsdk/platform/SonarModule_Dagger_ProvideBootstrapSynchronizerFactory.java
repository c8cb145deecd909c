/*
 * Supplies a BootstrapSynchronizer by pulling six dependencies from their providers and passing
 * them to the module's provideBootstrapSynchronizer method. The constructor and create only store
 * the module and the providers, so nothing is resolved until get() runs. Each get() asks every
 * provider again and calls the module again, and this class keeps no result of its own. A null
 * from the module becomes a NullPointerException. The static proxy method calls the module
 * directly with arguments the caller has already resolved.
 */
package com.amazon.avod.sonarclientsdk.platform;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.http.HttpRequestBuilder;
import com.amazon.avod.http.PlaybackHttpRequestBuilder;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.sonarclientsdk.bootstrap.BootstrapSynchronizer;

import dagger.internal.Factory;

import java.util.Objects;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.inject.Provider;

public final class SonarModule_Dagger_ProvideBootstrapSynchronizerFactory implements Factory<BootstrapSynchronizer> {
  private final SonarModule_Dagger module;

  private final Provider<ServiceClient> serviceClientProvider;

  private final Provider<PlaybackHttpRequestBuilder> playbackHttpRequestBuilderProvider;

  private final Provider<HttpRequestBuilder> httpRequestBuilderProvider;

  private final Provider<BootstrapResponseParser> bootstrapResponseParserProvider;

  private final Provider<NetworkConnectionManager> networkConnectionManagerProvider;

  /**
   * Typed as the concrete ScheduledThreadPoolExecutor rather than an executor interface, so the
   * module receives that class and the binding feeding this provider must produce it.
   */
  private final Provider<ScheduledThreadPoolExecutor> scheduledExecutorServiceProvider;

  public SonarModule_Dagger_ProvideBootstrapSynchronizerFactory(SonarModule_Dagger module,
      Provider<ServiceClient> serviceClientProvider,
      Provider<PlaybackHttpRequestBuilder> playbackHttpRequestBuilderProvider,
      Provider<HttpRequestBuilder> httpRequestBuilderProvider,
      Provider<BootstrapResponseParser> bootstrapResponseParserProvider,
      Provider<NetworkConnectionManager> networkConnectionManagerProvider,
      Provider<ScheduledThreadPoolExecutor> scheduledExecutorServiceProvider) {
    this.module = module;
    this.serviceClientProvider = serviceClientProvider;
    this.playbackHttpRequestBuilderProvider = playbackHttpRequestBuilderProvider;
    this.httpRequestBuilderProvider = httpRequestBuilderProvider;
    this.bootstrapResponseParserProvider = bootstrapResponseParserProvider;
    this.networkConnectionManagerProvider = networkConnectionManagerProvider;
    this.scheduledExecutorServiceProvider = scheduledExecutorServiceProvider;
  }

  @Override
  public BootstrapSynchronizer get() {
    // Java evaluates arguments left to right, so the six providers are queried in declaration
    // order before the module runs. If any of them throws, provideBootstrapSynchronizer is never
    // called.
    BootstrapSynchronizer synchronizer = module.provideBootstrapSynchronizer(serviceClientProvider.get(), playbackHttpRequestBuilderProvider.get(), httpRequestBuilderProvider.get(), bootstrapResponseParserProvider.get(), networkConnectionManagerProvider.get(), scheduledExecutorServiceProvider.get());
    // Enforces the non-null contract of the provides method: a null result throws
    // NullPointerException with this message instead of reaching whatever injects the
    // synchronizer.
    Objects.requireNonNull(synchronizer, "Cannot return null from a non-@Nullable @Provides method");
    return synchronizer;
  }

  /**
   * Static entry point that wires the factory from an already built module and its providers. It
   * does no work beyond calling the constructor.
   */
  public static Factory<BootstrapSynchronizer> create(
      SonarModule_Dagger module, Provider<ServiceClient> serviceClientProvider,
      Provider<PlaybackHttpRequestBuilder> playbackHttpRequestBuilderProvider,
      Provider<HttpRequestBuilder> httpRequestBuilderProvider,
      Provider<BootstrapResponseParser> bootstrapResponseParserProvider,
      Provider<NetworkConnectionManager> networkConnectionManagerProvider,
      Provider<ScheduledThreadPoolExecutor> scheduledExecutorServiceProvider) {
    return new SonarModule_Dagger_ProvideBootstrapSynchronizerFactory(module, serviceClientProvider, playbackHttpRequestBuilderProvider, httpRequestBuilderProvider, bootstrapResponseParserProvider, networkConnectionManagerProvider, scheduledExecutorServiceProvider);
  }

  /**
   * Calls the module with dependencies the caller has already resolved. Unlike get(), it neither
   * asks any provider nor checks the result for null, so a null from the module is returned as is.
   */
  public static BootstrapSynchronizer proxyProvideBootstrapSynchronizer(
      SonarModule_Dagger instance, ServiceClient serviceClient,
      PlaybackHttpRequestBuilder playbackHttpRequestBuilder,
      HttpRequestBuilder httpRequestBuilder, BootstrapResponseParser bootstrapResponseParser,
      NetworkConnectionManager mNetworkConnectionManager,
      ScheduledThreadPoolExecutor scheduledExecutorService) {
    return instance.provideBootstrapSynchronizer(serviceClient, playbackHttpRequestBuilder, httpRequestBuilder, bootstrapResponseParser, mNetworkConnectionManager, scheduledExecutorService);
  }
}
