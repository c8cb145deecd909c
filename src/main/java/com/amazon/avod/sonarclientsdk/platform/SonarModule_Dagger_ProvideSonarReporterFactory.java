/*
 * Supplies SonarReporter to Dagger by taking five dependencies (a ServiceClient, a
 * PlaybackHttpRequestBuilder, an HttpRequestBuilder, an AnalyzeResponseParser and a
 * SqlLiteSonarReportsDAO) from providers stored at construction and passing them to the module's
 * provideSonarReporter. Nothing is held between calls, so each get() asks all five providers again
 * and calls the module once more. create mirrors the constructor, and proxyProvideSonarReporter
 * lets a caller invoke the module method directly with arguments it already has.
 */
package com.amazon.avod.sonarclientsdk.platform;

import com.amazon.avod.http.HttpRequestBuilder;
import com.amazon.avod.http.PlaybackHttpRequestBuilder;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.sonarclientsdk.database.SqlLiteSonarReportsDAO;
import com.amazon.avod.sonarclientsdk.report.SonarReporter;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class SonarModule_Dagger_ProvideSonarReporterFactory implements Factory<SonarReporter> {
  private final SonarModule_Dagger module;

  private final Provider<ServiceClient> serviceClientProvider;

  private final Provider<PlaybackHttpRequestBuilder> playbackHttpRequestBuilderProvider;

  private final Provider<HttpRequestBuilder> httpRequestBuilderProvider;

  private final Provider<AnalyzeResponseParser> analyzeResponseParserProvider;

  /**
   * The SDK factory is also given a provider of this DAO type; whether both end up with one shared
   * instance depends on how the providers are bound, not on this class.
   */
  private final Provider<SqlLiteSonarReportsDAO> sqlLiteSonarReportsDAOProvider;

  public SonarModule_Dagger_ProvideSonarReporterFactory(SonarModule_Dagger module,
      Provider<ServiceClient> serviceClientProvider,
      Provider<PlaybackHttpRequestBuilder> playbackHttpRequestBuilderProvider,
      Provider<HttpRequestBuilder> httpRequestBuilderProvider,
      Provider<AnalyzeResponseParser> analyzeResponseParserProvider,
      Provider<SqlLiteSonarReportsDAO> sqlLiteSonarReportsDAOProvider) {
    this.module = module;
    this.serviceClientProvider = serviceClientProvider;
    this.playbackHttpRequestBuilderProvider = playbackHttpRequestBuilderProvider;
    this.httpRequestBuilderProvider = httpRequestBuilderProvider;
    this.analyzeResponseParserProvider = analyzeResponseParserProvider;
    this.sqlLiteSonarReportsDAOProvider = sqlLiteSonarReportsDAOProvider;
  }

  @Override
  public SonarReporter get() {
    // Providers are called left to right in parameter order, and the module method runs only once
    // all five have returned. A null result throws a NullPointerException with the message below.
    return Objects.requireNonNull(module.provideSonarReporter(serviceClientProvider.get(), playbackHttpRequestBuilderProvider.get(), httpRequestBuilderProvider.get(), analyzeResponseParserProvider.get(), sqlLiteSonarReportsDAOProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SonarReporter> create(SonarModule_Dagger module,
      Provider<ServiceClient> serviceClientProvider,
      Provider<PlaybackHttpRequestBuilder> playbackHttpRequestBuilderProvider,
      Provider<HttpRequestBuilder> httpRequestBuilderProvider,
      Provider<AnalyzeResponseParser> analyzeResponseParserProvider,
      Provider<SqlLiteSonarReportsDAO> sqlLiteSonarReportsDAOProvider) {
    return new SonarModule_Dagger_ProvideSonarReporterFactory(module, serviceClientProvider, playbackHttpRequestBuilderProvider, httpRequestBuilderProvider, analyzeResponseParserProvider, sqlLiteSonarReportsDAOProvider);
  }

  /**
   * Skips both the providers and the null check, so whatever the module returns, including null,
   * is passed back.
   */
  public static SonarReporter proxyProvideSonarReporter(SonarModule_Dagger instance,
      ServiceClient serviceClient, PlaybackHttpRequestBuilder playbackHttpRequestBuilder,
      HttpRequestBuilder httpRequestBuilder, AnalyzeResponseParser analyzeResponseParser,
      SqlLiteSonarReportsDAO sqlLiteSonarReportsDAO) {
    return instance.provideSonarReporter(serviceClient, playbackHttpRequestBuilder, httpRequestBuilder, analyzeResponseParser, sqlLiteSonarReportsDAO);
  }
}
