/*
 * Dagger calls get() whenever a PushNotificationManager is needed; each call resolves all four
 * providers afresh and constructs a new instance, so any sharing or scoping has to come from
 * whoever wraps this factory.
 */
package com.amazon.imdb.tv.mobile.app.notification;

import android.content.Context;

import com.amazon.imdb.tv.identity.IdentityManager;
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger;
import com.amazon.imdb.tv.mobile.app.weblab.WeblabTreatmentFetcher;

import dagger.internal.Factory;

import javax.inject.Provider;

/** Builds a {@link PushNotificationManager} from its four providers on each get(). */
public final class PushNotificationManager_Factory implements Factory<PushNotificationManager> {
  /**
   * Public so generated component code can reach them; they are never reassigned.
   */
  public final Provider<Context> contextProvider;
  public final Provider<IdentityManager> identityManagerProvider;
  public final Provider<MetricsLogger> metricsLoggerProvider;
  public final Provider<WeblabTreatmentFetcher> weblabTreatmentFetcherProvider;

  public PushNotificationManager_Factory(Provider<Context> contextProvider, Provider<IdentityManager> identityManagerProvider,
      Provider<MetricsLogger> metricsLoggerProvider, Provider<WeblabTreatmentFetcher> weblabTreatmentFetcherProvider) {
    this.contextProvider = contextProvider;
    this.identityManagerProvider = identityManagerProvider;
    this.metricsLoggerProvider = metricsLoggerProvider;
    this.weblabTreatmentFetcherProvider = weblabTreatmentFetcherProvider;
  }

  @Override
  public PushNotificationManager get() {
    // Providers are resolved in constructor argument order: context, identity manager, metrics
    // logger, then weblab treatment fetcher; a provider that throws stops construction.
    return new PushNotificationManager(contextProvider.get(), identityManagerProvider.get(), metricsLoggerProvider.get(),
        weblabTreatmentFetcherProvider.get());
  }
}
