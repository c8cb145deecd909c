/*
 * Wires the app's object graph. The constructor hands two module instances and a Context to
 * initialize, which builds one Provider per dependency and stores it in a field. Most providers
 * are wrapped in DoubleCheck, so each object is created lazily on the first get() and the same
 * instance is returned for the life of this component. Nothing is constructed up front; creation
 * cascades through dependency providers only when inject, getWeblabManagerWrapper or a field's
 * get() runs. Instances come from the nested Builder, which demands a non-null Context before
 * build.
 */
package com.amazon.imdb.tv.mobile.app.dagger;

import android.content.Context;

import com.amazon.artnative.metrics.ARTNativeMetrics;
import com.amazon.firecard.producer.CardProducerClient;
import com.amazon.imdb.tv.identity.IdentityManager;
import com.amazon.imdb.tv.metrics.impl.ARTNativeMetricsManager;
import com.amazon.imdb.tv.metrics.minerva.MinervaMetricsManager;
import com.amazon.imdb.tv.mobile.app.authentication.guest.GuestAuthManager;
import com.amazon.imdb.tv.mobile.app.cookieconsent.EPrivacyConsentManager;
import com.amazon.imdb.tv.mobile.app.cookieconsent.EPrivacyConsentManager_Factory;
import com.amazon.imdb.tv.mobile.app.dagger.module.AppModule;
import com.amazon.imdb.tv.mobile.app.dagger.module.AppModule_ProvidesARTNativeMetricFactory;
import com.amazon.imdb.tv.mobile.app.dagger.module.AppModule_ProvidesARTNativeMetricsManagerFactory;
import com.amazon.imdb.tv.mobile.app.dagger.module.AppModule_ProvidesDeeplinkManagerFactory;
import com.amazon.imdb.tv.mobile.app.dagger.module.AppModule_ProvidesIdentityManagerFactory;
import com.amazon.imdb.tv.mobile.app.dagger.module.AppModule_ProvidesImageCacheManagerFactory;
import com.amazon.imdb.tv.mobile.app.dagger.module.AppModule_ProvidesMinervaMetricsManagerFactory;
import com.amazon.imdb.tv.mobile.app.dagger.module.AppModule_ProvidesNetworkManagerFactory;
import com.amazon.imdb.tv.mobile.app.dagger.module.AppModule_ProvidesPlayerManagerFactory;
import com.amazon.imdb.tv.mobile.app.dagger.module.AppModule_ProvidesTranslationManagerFactory;
import com.amazon.imdb.tv.mobile.app.dagger.module.AppModule_ProvidesWeblabManagerFactory;
import com.amazon.imdb.tv.mobile.app.dagger.module.PlatformModule;
import com.amazon.imdb.tv.mobile.app.dagger.module.PlatformModule_ProvidesCardProducerClientFactory;
import com.amazon.imdb.tv.mobile.app.dagger.module.PlatformModule_ProvidesContinueWatchingCardManagerFactory;
import com.amazon.imdb.tv.mobile.app.dagger.module.PlatformModule_ProvidesGuestAuthManagerFactory;
import com.amazon.imdb.tv.mobile.app.dagger.module.PlatformModule_ProvidesLibraryCardManagerFactory;
import com.amazon.imdb.tv.mobile.app.deeplink.DeeplinkManager;
import com.amazon.imdb.tv.mobile.app.foscards.continuewatching.ContinueWatchingCardManager;
import com.amazon.imdb.tv.mobile.app.foscards.library.LibraryCardManager;
import com.amazon.imdb.tv.mobile.app.images.ImageCacheManager;
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger;
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger_Factory;
import com.amazon.imdb.tv.mobile.app.notification.ADMMessageHandler;
import com.amazon.imdb.tv.mobile.app.notification.ADMMessageHandlerLegacy;
import com.amazon.imdb.tv.mobile.app.notification.PushNotificationManager;
import com.amazon.imdb.tv.mobile.app.notification.PushNotificationManager_Factory;
import com.amazon.imdb.tv.mobile.app.player.sdk.PlayerSdkInitializationWrapper;
import com.amazon.imdb.tv.mobile.app.player.sdk.PlayerSdkInitializationWrapper_Factory;
import com.amazon.imdb.tv.mobile.app.rn.startup.StartUpStore;
import com.amazon.imdb.tv.mobile.app.rn.startup.StartUpStore_Factory;
import com.amazon.imdb.tv.mobile.app.translation.TranslationManager;
import com.amazon.imdb.tv.mobile.app.weblab.WeblabTreatmentFetcher;
import com.amazon.imdb.tv.mobile.app.weblab.WeblabTreatmentFetcher_Factory;
import com.amazon.imdb.tv.network.NetworkManager;
import com.amazon.imdb.tv.player.PlayerManager;
import com.amazon.imdb.tv.weblab.WeblabManager;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {
  /**
   * Provider fields are set once by initialize and read by inject and getWeblabManagerWrapper;
   * being public, any holder of the component can call get() on them and receive the same cached
   * instances.
   */
  public Provider<Context> contextProvider;

  public Provider<IdentityManager> providesIdentityManagerProvider;

  public Provider<NetworkManager> providesNetworkManagerProvider;

  public Provider<ARTNativeMetrics> providesARTNativeMetricProvider;

  public Provider<ARTNativeMetricsManager> providesARTNativeMetricsManagerProvider;

  public Provider<MetricsLogger> metricsLoggerProvider;

  public Provider<StartUpStore> startUpStoreProvider;

  public Provider<WeblabManager> providesWeblabManagerProvider;

  public Provider<TranslationManager> providesTranslationManagerProvider;

  public Provider<WeblabTreatmentFetcher> weblabTreatmentFetcherProvider;

  public Provider<PushNotificationManager> pushNotificationManagerProvider;

  public Provider<GuestAuthManager> providesGuestAuthManagerProvider;

  public Provider<DeeplinkManager> providesDeeplinkManagerProvider;

  public Provider<ImageCacheManager> providesImageCacheManagerProvider;

  public Provider<PlayerManager> providesPlayerManagerProvider;

  public Provider<PlayerSdkInitializationWrapper> playerSdkInitializationWrapperProvider;

  public Provider<CardProducerClient> providesCardProducerClientProvider;

  public Provider<LibraryCardManager> providesLibraryCardManagerProvider;

  public Provider<ContinueWatchingCardManager> providesContinueWatchingCardManagerProvider;

  public Provider<EPrivacyConsentManager> ePrivacyConsentManagerProvider;

  public Provider<MinervaMetricsManager> providesMinervaMetricsManagerProvider;

  /**
   * Builder.build passes fresh module instances here, so each component built this way has its own
   * set of cached singletons.
   */
  public DaggerAppComponent(AppModule appModuleParam, PlatformModule platformModuleParam, Context contextParam) {

    initialize(appModuleParam, platformModuleParam, contextParam);
  }

  @SuppressWarnings("unchecked")
  private void initialize(final AppModule appModuleParam, final PlatformModule platformModuleParam, final Context contextParam) {
    // InstanceFactory returns the very Context passed in; it is the root for the identity,
    // network, push, guest-auth, image, player, card, consent and Minerva factories.
    this.contextProvider = InstanceFactory.create(contextParam);
    // The one cached IdentityManager provider goes to the network, metrics logger, push,
    // guest-auth, player and Minerva factories, so they all see the same identity instance.
    this.providesIdentityManagerProvider = DoubleCheck.provider(new AppModule_ProvidesIdentityManagerFactory(appModuleParam, contextProvider));
    this.providesNetworkManagerProvider = DoubleCheck.provider(new AppModule_ProvidesNetworkManagerFactory(appModuleParam,
        contextProvider, providesIdentityManagerProvider));
    this.providesARTNativeMetricProvider = DoubleCheck.provider(new AppModule_ProvidesARTNativeMetricFactory(appModuleParam));
    this.providesARTNativeMetricsManagerProvider = DoubleCheck.provider(new AppModule_ProvidesARTNativeMetricsManagerFactory(appModuleParam,
        providesARTNativeMetricProvider));
    // MetricsLogger needs the ARTNative metrics manager, which needs the ARTNative metric, so
    // those lines must stay above this one; the logger then feeds most later factories.
    this.metricsLoggerProvider = DoubleCheck.provider(new MetricsLogger_Factory(providesARTNativeMetricsManagerProvider, providesIdentityManagerProvider));
    this.startUpStoreProvider = DoubleCheck.provider(new StartUpStore_Factory(metricsLoggerProvider));
    this.providesWeblabManagerProvider = DoubleCheck.provider(new AppModule_ProvidesWeblabManagerFactory(appModuleParam));
    this.providesTranslationManagerProvider = DoubleCheck.provider(new AppModule_ProvidesTranslationManagerFactory(appModuleParam));
    // Not wrapped in DoubleCheck, so every get() on this provider builds a new
    // WeblabTreatmentFetcher, each over the same cached WeblabManager and MetricsLogger.
    this.weblabTreatmentFetcherProvider = new WeblabTreatmentFetcher_Factory(providesWeblabManagerProvider, metricsLoggerProvider);
    this.pushNotificationManagerProvider = DoubleCheck.provider(new PushNotificationManager_Factory(contextProvider, providesIdentityManagerProvider,
        metricsLoggerProvider, weblabTreatmentFetcherProvider));
    // Also depends on the start-up store and weblab manager providers, so it must follow the lines
    // that assign them.
    this.providesGuestAuthManagerProvider = DoubleCheck.provider(new PlatformModule_ProvidesGuestAuthManagerFactory(platformModuleParam, contextProvider,
        providesIdentityManagerProvider, metricsLoggerProvider, providesWeblabManagerProvider, startUpStoreProvider));
    this.providesDeeplinkManagerProvider = DoubleCheck.provider(new AppModule_ProvidesDeeplinkManagerFactory(appModuleParam));
    this.providesImageCacheManagerProvider = DoubleCheck.provider(new AppModule_ProvidesImageCacheManagerFactory(appModuleParam, contextProvider));
    this.providesPlayerManagerProvider = DoubleCheck.provider(new AppModule_ProvidesPlayerManagerFactory(appModuleParam, contextProvider,
        providesIdentityManagerProvider));
    this.playerSdkInitializationWrapperProvider = DoubleCheck.provider(new PlayerSdkInitializationWrapper_Factory(metricsLoggerProvider));
    // One cached CardProducerClient is shared by the library and continue-watching card managers
    // built on the next lines.
    this.providesCardProducerClientProvider = DoubleCheck.provider(new PlatformModule_ProvidesCardProducerClientFactory(platformModuleParam, contextProvider));
    this.providesLibraryCardManagerProvider = DoubleCheck.provider(new PlatformModule_ProvidesLibraryCardManagerFactory(platformModuleParam, contextProvider,
        providesCardProducerClientProvider, providesNetworkManagerProvider, metricsLoggerProvider));
    this.providesContinueWatchingCardManagerProvider = DoubleCheck.provider(new PlatformModule_ProvidesContinueWatchingCardManagerFactory(platformModuleParam,
        contextProvider, providesCardProducerClientProvider, metricsLoggerProvider));
    // DoubleCheck turns the factory's create-on-every-call get() into one shared consent manager.
    this.ePrivacyConsentManagerProvider = DoubleCheck.provider(new EPrivacyConsentManager_Factory(contextProvider));
    this.providesMinervaMetricsManagerProvider = DoubleCheck.provider(new AppModule_ProvidesMinervaMetricsManagerFactory(appModuleParam, contextProvider,
        providesIdentityManagerProvider));
  }

  /**
   * The returned builder must receive a Context before build(), or build throws.
   */
  public static AppComponent.Builder builder() {
    return new Builder();
  }

  @Override
  public void inject(ADMMessageHandler handler) {
    handler.setMetricsLogger(metricsLoggerProvider.get());
    handler.setPushNotificationManager(pushNotificationManagerProvider.get());
  }

  @Override
  public void inject(ADMMessageHandlerLegacy handler) {
    handler.setMetricsLogger(metricsLoggerProvider.get());
    handler.setPushNotificationManager(pushNotificationManagerProvider.get());
  }

  /**
   * Skips weblabTreatmentFetcherProvider and constructs directly, giving a new fetcher per call
   * over the cached weblab manager and logger.
   */
  public WeblabTreatmentFetcher getWeblabManagerWrapper() {
    return new WeblabTreatmentFetcher(providesWeblabManagerProvider.get(),metricsLoggerProvider.get());
  }

  public static final class Builder implements AppComponent.Builder {
    /**
     * Stays null until context() is called; build() checks it.
     */
    public Context context;

    private Builder() {}

    @Override
    public Builder context(Context context) {
      // checkNotNull throws NullPointerException for a null Context, so the error surfaces here
      // rather than at build().
      this.context = Preconditions.checkNotNull(context);
      return this;
    }

    @Override
    public AppComponent build() {
      // Throws IllegalStateException when context() was never called, so no component exists
      // without a Context.
      Preconditions.checkBuilderRequirement(context, Context.class);
      // New modules each time: calling build twice yields two components with separate caches,
      // hence two distinct identity managers.
      return new DaggerAppComponent(new AppModule(), new PlatformModule(), context);
    }
  }
}
