/*
 * Produces BootstrapController objects by resolving five collaborators (the service client, both
 * request builders, the bootstrap response parser and the bootstrap synchronizer) from Providers
 * and handing them to the module's provideBootstrapController. The Providers are captured once
 * through create or the constructor, and each get resolves all five again, so whether objects are
 * shared depends on each Provider's scoping. A static proxy method makes the same module call for
 * callers that already hold resolved objects.
 */
package com.amazon.avod.sonarclientsdk.platform;

import com.amazon.avod.http.HttpRequestBuilder;
import com.amazon.avod.http.PlaybackHttpRequestBuilder;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.sonarclientsdk.bootstrap.BootstrapController;
import com.amazon.avod.sonarclientsdk.bootstrap.BootstrapSynchronizer;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class SonarModule_Dagger_ProvideBootstrapControllerFactory implements Factory<BootstrapController> {
    private final Provider<BootstrapResponseParser> bootstrapResponseParserProvider;
    private final Provider<BootstrapSynchronizer> bootstrapSynchronizerProvider;
    private final Provider<HttpRequestBuilder> httpRequestBuilderProvider;
    private final SonarModule_Dagger module;
    private final Provider<PlaybackHttpRequestBuilder> playbackHttpRequestBuilderProvider;
    private final Provider<ServiceClient> serviceClientProvider;

    /**
     * Stores the module and the five Providers without calling them, so constructing the factory
     * cannot fail on a Provider's behalf; problems appear only at get.
     */
    public SonarModule_Dagger_ProvideBootstrapControllerFactory(SonarModule_Dagger module, Provider<ServiceClient> serviceClientProvider, Provider<PlaybackHttpRequestBuilder> playbackHttpRequestBuilderProvider, Provider<HttpRequestBuilder> httpRequestBuilderProvider, Provider<BootstrapResponseParser> bootstrapResponseParserProvider, Provider<BootstrapSynchronizer> bootstrapSynchronizerProvider) {
        this.module = module;
        this.serviceClientProvider = serviceClientProvider;
        this.playbackHttpRequestBuilderProvider = playbackHttpRequestBuilderProvider;
        this.httpRequestBuilderProvider = httpRequestBuilderProvider;
        this.bootstrapResponseParserProvider = bootstrapResponseParserProvider;
        this.bootstrapSynchronizerProvider = bootstrapSynchronizerProvider;
    }

    /**
     * Takes its arguments in the same order as the constructor; each Provider has a distinct type
     * argument, so a swap fails to compile.
     */
    public static Factory<BootstrapController> create(SonarModule_Dagger module, Provider<ServiceClient> serviceClientProvider, Provider<PlaybackHttpRequestBuilder> playbackHttpRequestBuilderProvider, Provider<HttpRequestBuilder> httpRequestBuilderProvider, Provider<BootstrapResponseParser> bootstrapResponseParserProvider, Provider<BootstrapSynchronizer> bootstrapSynchronizerProvider) {
        return new SonarModule_Dagger_ProvideBootstrapControllerFactory(module, serviceClientProvider, playbackHttpRequestBuilderProvider, httpRequestBuilderProvider, bootstrapResponseParserProvider, bootstrapSynchronizerProvider);
    }

    /**
     * Unlike get, uses the arguments given instead of the stored Providers, needs no factory
     * instance, and returns the module's result without a null check.
     */
    public static BootstrapController proxyProvideBootstrapController(SonarModule_Dagger instance, ServiceClient serviceClient, PlaybackHttpRequestBuilder playbackHttpRequestBuilder, HttpRequestBuilder httpRequestBuilder, BootstrapResponseParser bootstrapResponseParser, BootstrapSynchronizer bootstrapSynchronizer) {
        return instance.provideBootstrapController(serviceClient, playbackHttpRequestBuilder, httpRequestBuilder, bootstrapResponseParser, bootstrapSynchronizer);
    }

    @Override // javax.inject.Provider
    public BootstrapController get() {
        // Providers are read in parameter order, service client first and synchronizer last; a
        // null controller raises NullPointerException with the quoted message.
        return Objects.requireNonNull(this.module.provideBootstrapController(this.serviceClientProvider.get(), this.playbackHttpRequestBuilderProvider.get(), this.httpRequestBuilderProvider.get(), this.bootstrapResponseParserProvider.get(), this.bootstrapSynchronizerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
