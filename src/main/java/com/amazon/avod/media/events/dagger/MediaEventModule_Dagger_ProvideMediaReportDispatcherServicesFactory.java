/*
 * Wraps provideMediaReportDispatcherServices as a Dagger Factory that resolves the report client
 * on each get() and hands it to the module.
 */
package com.amazon.avod.media.events.dagger;

import com.amazon.avod.media.events.MediaReportDispatcherServices;
import com.amazon.avod.media.events.clientapi.MediaReportClient;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class MediaEventModule_Dagger_ProvideMediaReportDispatcherServicesFactory implements Factory<MediaReportDispatcherServices> {
  public final MediaEventModule_Dagger module;

  public final Provider<MediaReportClient> mediaReportClientProvider;

  public MediaEventModule_Dagger_ProvideMediaReportDispatcherServicesFactory(
      MediaEventModule_Dagger module, Provider<MediaReportClient> mediaReportClientProvider) {
    this.module = module;
    this.mediaReportClientProvider = mediaReportClientProvider;
  }

  @Override
  public MediaReportDispatcherServices get() {
    // The module's client method builds a new client on each call, so an unscoped client binding
    // gives each services object its own client; a null result throws NullPointerException.
    return Objects.requireNonNull(module.provideMediaReportDispatcherServices(mediaReportClientProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
