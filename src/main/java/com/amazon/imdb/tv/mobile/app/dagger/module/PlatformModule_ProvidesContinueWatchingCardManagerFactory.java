/*
 * Creates a ContinueWatchingCardManager from three dependencies: a Context, a CardProducerClient
 * and a MetricsLogger. Each get() call resolves them from their providers in that order and then
 * passes them to the module's providesContinueWatchingCardManager method. The factory holds only
 * the module and the providers, never a built manager, so any sharing of instances comes from how
 * those providers are scoped.
 */
package com.amazon.imdb.tv.mobile.app.dagger.module;

import android.content.Context;

import com.amazon.firecard.producer.CardProducerClient;
import com.amazon.imdb.tv.mobile.app.foscards.continuewatching.ContinueWatchingCardManager;
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class PlatformModule_ProvidesContinueWatchingCardManagerFactory implements Factory<ContinueWatchingCardManager> {
  public final PlatformModule module;
  /**
   * The three providers are resolved in the order they are declared, because Java evaluates the
   * arguments in get() left to right.
   */
  public final Provider<Context> contextProvider;
  public final Provider<CardProducerClient> cardProducerClientProvider;
  public final Provider<MetricsLogger> metricsLoggerProvider;

  public PlatformModule_ProvidesContinueWatchingCardManagerFactory(PlatformModule module, Provider<Context> contextProvider,
      Provider<CardProducerClient> cardProducerClientProvider, Provider<MetricsLogger> metricsLoggerProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.cardProducerClientProvider = cardProducerClientProvider;
    this.metricsLoggerProvider = metricsLoggerProvider;
  }

  @Override
  public ContinueWatchingCardManager get() {
    // Every call reruns the module method with freshly resolved arguments. A null result throws
    // NullPointerException instead of reaching the caller.
    return Objects.requireNonNull(module.providesContinueWatchingCardManager(contextProvider.get(), cardProducerClientProvider.get(), metricsLoggerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
