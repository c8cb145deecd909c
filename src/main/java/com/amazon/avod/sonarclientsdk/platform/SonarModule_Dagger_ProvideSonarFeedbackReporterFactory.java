/*
 * Supplies SonarFeedbackReporter objects to Dagger by taking a ServiceClient, two request builders
 * and a SonarFeedbackResponseParser from their providers and passing them to the module's
 * provideSonarFeedbackReporter method. The module and the four providers are fixed at
 * construction. Nothing is cached, so each get() call asks every provider again and calls the
 * module method again. create builds the same object as the constructor, while
 * proxyProvideSonarFeedbackReporter calls the module with values the caller already holds.
 */
package com.amazon.avod.sonarclientsdk.platform;

import com.amazon.avod.http.HttpRequestBuilder;
import com.amazon.avod.http.PlaybackHttpRequestBuilder;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.sonarclientsdk.feedback.SonarFeedbackReporter;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class SonarModule_Dagger_ProvideSonarFeedbackReporterFactory implements Factory<SonarFeedbackReporter> {
  private final SonarModule_Dagger module;

  private final Provider<ServiceClient> serviceClientProvider;

  private final Provider<PlaybackHttpRequestBuilder> playbackHttpRequestBuilderProvider;

  private final Provider<HttpRequestBuilder> httpRequestBuilderProvider;

  private final Provider<SonarFeedbackResponseParser> feedbackResponseParserProvider;

  public SonarModule_Dagger_ProvideSonarFeedbackReporterFactory(SonarModule_Dagger module,
      Provider<ServiceClient> serviceClientProvider,
      Provider<PlaybackHttpRequestBuilder> playbackHttpRequestBuilderProvider,
      Provider<HttpRequestBuilder> httpRequestBuilderProvider,
      Provider<SonarFeedbackResponseParser> feedbackResponseParserProvider) {
    this.module = module;
    this.serviceClientProvider = serviceClientProvider;
    this.playbackHttpRequestBuilderProvider = playbackHttpRequestBuilderProvider;
    this.httpRequestBuilderProvider = httpRequestBuilderProvider;
    this.feedbackResponseParserProvider = feedbackResponseParserProvider;
  }

  @Override
  public SonarFeedbackReporter get() {
    // Java evaluates arguments left to right, so the four providers are asked in this order before
    // the module runs; if one throws, the later providers and the module method are not called. A
    // null result from the module becomes a NullPointerException carrying the message below.
    return Objects.requireNonNull(module.provideSonarFeedbackReporter(serviceClientProvider.get(), playbackHttpRequestBuilderProvider.get(), httpRequestBuilderProvider.get(), feedbackResponseParserProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SonarFeedbackReporter> create(SonarModule_Dagger module,
      Provider<ServiceClient> serviceClientProvider,
      Provider<PlaybackHttpRequestBuilder> playbackHttpRequestBuilderProvider,
      Provider<HttpRequestBuilder> httpRequestBuilderProvider,
      Provider<SonarFeedbackResponseParser> feedbackResponseParserProvider) {
    return new SonarModule_Dagger_ProvideSonarFeedbackReporterFactory(module, serviceClientProvider, playbackHttpRequestBuilderProvider, httpRequestBuilderProvider, feedbackResponseParserProvider);
  }

  /**
   * Uses no providers and makes no null check, so whatever the module returns, including null,
   * goes straight back to the caller.
   */
  public static SonarFeedbackReporter proxyProvideSonarFeedbackReporter(SonarModule_Dagger instance,
      ServiceClient serviceClient, PlaybackHttpRequestBuilder playbackHttpRequestBuilder,
      HttpRequestBuilder httpRequestBuilder, SonarFeedbackResponseParser feedbackResponseParser) {
    return instance.provideSonarFeedbackReporter(serviceClient, playbackHttpRequestBuilder, httpRequestBuilder, feedbackResponseParser);
  }
}
