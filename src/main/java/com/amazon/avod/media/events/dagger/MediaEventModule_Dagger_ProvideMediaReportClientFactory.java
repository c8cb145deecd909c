/*
 * Wraps provideMediaReportClient as a Dagger Factory with no providers, since the module builds
 * the client from static instances alone.
 */
package com.amazon.avod.media.events.dagger;

import com.amazon.avod.media.events.clientapi.MediaReportClient;

import dagger.internal.Factory;

import java.util.Objects;

public final class MediaEventModule_Dagger_ProvideMediaReportClientFactory implements Factory<MediaReportClient> {
  public final MediaEventModule_Dagger module;

  public MediaEventModule_Dagger_ProvideMediaReportClientFactory(MediaEventModule_Dagger module) {
    this.module = module;
  }

  @Override
  public MediaReportClient get() {
    // Each get() yields a new client, and a null one throws NullPointerException.
    return Objects.requireNonNull(module.provideMediaReportClient(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
