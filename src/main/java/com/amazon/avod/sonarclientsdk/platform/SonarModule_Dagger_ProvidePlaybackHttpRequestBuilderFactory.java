/*
 * Supplies the PlaybackHttpRequestBuilder that the bootstrap synchronizer factory takes alongside
 * the general HttpRequestBuilder, by calling the module's providePlaybackHttpRequestBuilder. The
 * two builders have separate types and factories, so changing one binding leaves the other
 * untouched.
 */
package com.amazon.avod.sonarclientsdk.platform;

import com.amazon.avod.http.PlaybackHttpRequestBuilder;

import dagger.internal.Factory;

import java.util.Objects;

public final class SonarModule_Dagger_ProvidePlaybackHttpRequestBuilderFactory implements Factory<PlaybackHttpRequestBuilder> {
  private final SonarModule_Dagger module;

  public SonarModule_Dagger_ProvidePlaybackHttpRequestBuilderFactory(SonarModule_Dagger module) {
    this.module = module;
  }

  @Override
  public PlaybackHttpRequestBuilder get() {
    PlaybackHttpRequestBuilder builder = module.providePlaybackHttpRequestBuilder();
    // Raises NullPointerException if the module returns null.
    Objects.requireNonNull(builder, "Cannot return null from a non-@Nullable @Provides method");
    return builder;
  }

  public static Factory<PlaybackHttpRequestBuilder> create(
      SonarModule_Dagger module) {
    return new SonarModule_Dagger_ProvidePlaybackHttpRequestBuilderFactory(module);
  }
}
