/*
 * Adapts the module's bootstrap-loader method to a Dagger Factory. Each get() first resolves the
 * client, dispatcher, services and executor from their providers, in that order, and then passes
 * them to provideAppBootstrapLoader.
 */
package com.amazon.avod.media.events.dagger;

import com.amazon.avod.media.events.AloysiusBootstrapLoader;
import com.amazon.avod.media.events.MediaEventDispatcher;
import com.amazon.avod.media.events.MediaReportDispatcherServices;
import com.amazon.avod.media.events.clientapi.MediaReportClient;

import dagger.internal.Factory;

import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

public final class MediaEventModule_Dagger_ProvideAppBootstrapLoaderFactory implements Factory<AloysiusBootstrapLoader> {
  /**
   * Module instance whose provide method does the actual construction.
   */
  public final MediaEventModule_Dagger module;

  public final Provider<MediaReportClient> mediaReportClientProvider;

  public final Provider<MediaEventDispatcher> mediaEventDispatcherProvider;

  public final Provider<MediaReportDispatcherServices> mediaReportDispatcherServicesProvider;

  public final Provider<ScheduledExecutorService> executorServiceProvider;

  /**
   * Stores the module and the providers without calling them, so no dependency is resolved until
   * get().
   */
  public MediaEventModule_Dagger_ProvideAppBootstrapLoaderFactory(MediaEventModule_Dagger module,
      Provider<MediaReportClient> mediaReportClientProvider,
      Provider<MediaEventDispatcher> mediaEventDispatcherProvider,
      Provider<MediaReportDispatcherServices> mediaReportDispatcherServicesProvider,
      Provider<ScheduledExecutorService> executorServiceProvider) {
    this.module = module;
    this.mediaReportClientProvider = mediaReportClientProvider;
    this.mediaEventDispatcherProvider = mediaEventDispatcherProvider;
    this.mediaReportDispatcherServicesProvider = mediaReportDispatcherServicesProvider;
    this.executorServiceProvider = executorServiceProvider;
  }

  @Override
  public AloysiusBootstrapLoader get() {
    // The providers are read again on every call, so each get() can build a new loader.
    // Objects.requireNonNull turns a null from the module into a NullPointerException carrying the
    // message shown.
    return Objects.requireNonNull(module.provideAppBootstrapLoader(mediaReportClientProvider.get(), mediaEventDispatcherProvider.get(), mediaReportDispatcherServicesProvider.get(), executorServiceProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
