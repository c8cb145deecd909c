package com.amazon.imdb.tv.mobile.app.dagger.module

import android.content.Context
import com.amazon.identity.auth.device.api.MultipleAccountManager
import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.mobile.app.authentication.guest.GuestAuthManager
import com.amazon.imdb.tv.mobile.app.authentication.guest.GuestAuthManagerImpl
import com.amazon.imdb.tv.mobile.app.foscards.continuewatching.ContinueWatchingCardManager
import com.amazon.imdb.tv.mobile.app.foscards.continuewatching.ContinueWatchingCardManagerImpl
import com.amazon.imdb.tv.mobile.app.foscards.library.LibraryCardManager
import com.amazon.imdb.tv.mobile.app.foscards.library.LibraryCardManagerImpl
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.mobile.app.rn.startup.StartUpStore
import com.amazon.imdb.tv.weblab.WeblabManager
import dagger.Module
import dagger.Provides

/**
 * Providers here are unscoped, so each injection creates a new manager.
 */
@Module
class PlatformModule {
    /**
     * Provides [ContinueWatchingCardManager]
     */
    @Provides
    fun providesContinueWatchingCardManager(): ContinueWatchingCardManager {
        return ContinueWatchingCardManagerImpl()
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
        // MultipleAccountManager is built here from context, not injected, so the graph cannot
        // replace it; the other dependencies come from the graph.
        return GuestAuthManagerImpl(identityManager, metricsLogger, MultipleAccountManager(context), weblabManager, startUpStore)
    }

    /**
     * Provides [LibraryCardManager]
     */
    @Provides
    fun providesLibraryCardManager(): LibraryCardManager {
        // Takes no dependencies, like the continue watching card manager.
        return LibraryCardManagerImpl()
    }
}
