/*
 * Supplies the general HttpRequestBuilder, one of the builders the bootstrap synchronizer factory
 * consumes. It calls the module's provideHttpRequestBuilder on every get().
 */
package com.amazon.avod.sonarclientsdk.platform;

import com.amazon.avod.http.HttpRequestBuilder;

import dagger.internal.Factory;

import java.util.Objects;

public final class SonarModule_Dagger_ProvideHttpRequestBuilderFactory implements Factory<HttpRequestBuilder> {
  private final SonarModule_Dagger module;

  public SonarModule_Dagger_ProvideHttpRequestBuilderFactory(SonarModule_Dagger module) {
    this.module = module;
  }

  @Override
  public HttpRequestBuilder get() {
    HttpRequestBuilder builder = module.provideHttpRequestBuilder();
    // Fails with NullPointerException when the module yields null, instead of handing null to
    // consumers.
    Objects.requireNonNull(builder, "Cannot return null from a non-@Nullable @Provides method");
    return builder;
  }

  public static Factory<HttpRequestBuilder> create(
      SonarModule_Dagger module) {
    return new SonarModule_Dagger_ProvideHttpRequestBuilderFactory(module);
  }
}
