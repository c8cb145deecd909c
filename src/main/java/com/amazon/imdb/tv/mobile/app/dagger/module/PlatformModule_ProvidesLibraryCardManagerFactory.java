/*
 * Creates a LibraryCardManager from a Context, a CardProducerClient, a NetworkManager and a
 * MetricsLogger. Each get() call resolves them from their providers in that order and then hands
 * them to the module's providesLibraryCardManager method. Only the module and the providers are
 * stored, so each call builds through the module again.
 */
package com.amazon.imdb.tv.mobile.app.dagger.module;

import android.content.Context;

import com.amazon.firecard.producer.CardProducerClient;
import com.amazon.imdb.tv.mobile.app.foscards.library.LibraryCardManager;
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger;
import com.amazon.imdb.tv.network.NetworkManager;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class PlatformModule_ProvidesLibraryCardManagerFactory implements Factory<LibraryCardManager> {
  public final PlatformModule module;
  public final Provider<Context> contextProvider;
  public final Provider<CardProducerClient> cardProducerClientProvider;
  /**
   * Resolved third in get(), after the context and card producer client, following left-to-right
   * argument evaluation.
   */
  public final Provider<NetworkManager> networkManagerProvider;
  public final Provider<MetricsLogger> metricsLoggerProvider;

  public PlatformModule_ProvidesLibraryCardManagerFactory(PlatformModule module, Provider<Context> contextProvider,
      Provider<CardProducerClient> cardProducerClientProvider, Provider<NetworkManager> networkManagerProvider,
      Provider<MetricsLogger> metricsLoggerProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.cardProducerClientProvider = cardProducerClientProvider;
    this.networkManagerProvider = networkManagerProvider;
    this.metricsLoggerProvider = metricsLoggerProvider;
  }

  @Override
  public LibraryCardManager get() {
    // All four providers are queried on every call. If the module returns null, this throws
    // NullPointerException instead of returning null.
    return Objects.requireNonNull(module.providesLibraryCardManager(contextProvider.get(), cardProducerClientProvider.get(),
        networkManagerProvider.get(), metricsLoggerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
