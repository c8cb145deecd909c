/*
 * Wires the home-screen card features and guest sign-in into the Dagger graph. Each card manager
 * is built as a chain of manager, publisher and the data sources the publisher holds. Both
 * publishers post through a CardProducerClient obtained from providesCardProducerClient. Network,
 * identity and weblab dependencies come from the AppModule providers, while MetricsLogger and
 * StartUpStore are taken from the graph.
 */
package com.amazon.imdb.tv.mobile.app.dagger.module

import android.content.Context
import com.amazon.firecard.producer.CardProducerClient
import com.amazon.identity.auth.device.api.MultipleAccountManager
import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.mobile.app.authentication.guest.GuestAuthManager
import com.amazon.imdb.tv.mobile.app.authentication.guest.GuestAuthManagerImpl
import com.amazon.imdb.tv.mobile.app.foscards.continuewatching.ContinueWatchingCardManager
import com.amazon.imdb.tv.mobile.app.foscards.ContinueWatchingCardPublisher
import com.amazon.imdb.tv.mobile.app.foscards.FOSCardNetworkManager
import com.amazon.imdb.tv.mobile.app.foscards.LibraryCardPublisher
import com.amazon.imdb.tv.mobile.app.foscards.continuewatching.ContinueWatchingCardManagerImpl
import com.amazon.imdb.tv.mobile.app.foscards.continuewatching.WatchHistoryLocalPreferencesDataStore
import com.amazon.imdb.tv.mobile.app.foscards.library.LibraryCardDataStoreManager
import com.amazon.imdb.tv.mobile.app.foscards.library.LibraryCardManager
import com.amazon.imdb.tv.mobile.app.foscards.library.LibraryCardManagerImpl
import com.amazon.imdb.tv.mobile.app.foscards.librarycards.LibraryCardsDataFetcher
import com.amazon.imdb.tv.mobile.app.foscards.watchHistoryDataStore
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.mobile.app.rn.startup.StartUpStore
import com.amazon.imdb.tv.network.NetworkManager
import com.amazon.imdb.tv.weblab.WeblabManager
import dagger.Module
import dagger.Provides

/**
 * No provider is scoped, so each injection repeats the whole construction chain, including a new
 * call to CardProducerClient.create.
 */
@Module
class PlatformModule {
    /**
     * Provides [ContinueWatchingCardManager]
     */
    @Provides
    fun providesContinueWatchingCardManager(
        context: Context,
        cardProducerClient: CardProducerClient,
        metricsLogger: MetricsLogger
    ): ContinueWatchingCardManager {
        // The publisher gets the card client plus a watch-history store backed by the data store
        // from the context's watchHistoryDataStore extension, which also receives MetricsLogger.
        return ContinueWatchingCardManagerImpl(ContinueWatchingCardPublisher(cardProducerClient,
            WatchHistoryLocalPreferencesDataStore(context.watchHistoryDataStore(), metricsLogger)))
    }

    /**
     * Provides the client that publishes this app's home-screen cards.
     */
    @Provides
    fun providesCardProducerClient(context: Context): CardProducerClient {
        return CardProducerClient.create(context)
    }

    /**
     * Provides [GuestAuthManager]
     */
    @Provides
    fun providesGuestAuthManager(
        context: Context,
        identityManager: IdentityManager,
        metricsLogger: MetricsLogger,
        weblabManager: WeblabManager,
        startUpStore: StartUpStore
    ): GuestAuthManager {
        // A new MultipleAccountManager is created from the context for each guest auth manager;
        // the other four arguments are passed straight through from the graph.
        return GuestAuthManagerImpl(identityManager, metricsLogger, MultipleAccountManager(context), weblabManager, startUpStore)
    }

    /**
     * Provides [LibraryCardManager]
     */
    @Provides
    fun providesLibraryCardManager(
        context: Context,
        cardProducerClient: CardProducerClient,
        networkManager: NetworkManager,
        metricsLogger: MetricsLogger
    ): LibraryCardManager {
        // Library card data comes through LibraryCardsDataFetcher, which uses a
        // FOSCardNetworkManager wrapping the injected NetworkManager and MetricsLogger; the
        // publisher also holds a LibraryCardDataStoreManager built from the context.
        return LibraryCardManagerImpl(LibraryCardPublisher(cardProducerClient,
            LibraryCardsDataFetcher(FOSCardNetworkManager(networkManager, metricsLogger)), LibraryCardDataStoreManager(context)))
    }
}
