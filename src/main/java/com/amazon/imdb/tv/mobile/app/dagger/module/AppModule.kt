/*
 * Dagger module that constructs the app-wide managers: metrics, deep links, identity, images,
 * network, player, weblab and translation. No provider carries a scope annotation, so Dagger calls
 * the method and builds a new instance for each injection point. Providers that take
 * IdentityManager receive one built by providesIdentityManager, and the metrics manager receives
 * the ARTNativeMetrics from providesARTNativeMetric, so both construction paths run through this
 * module. Context is supplied by the graph rather than by this module.
 */
package com.amazon.imdb.tv.mobile.app.dagger.module

import com.amazon.imdb.tv.logging.piiAwareLogger
import android.content.Context
import com.amazon.artnative.metrics.ARTNativeMetrics
import com.amazon.identity.auth.device.api.DeviceDataStore
import com.amazon.identity.auth.device.api.MAPAccountManager
import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.map.IdentityManagerImpl
import com.amazon.imdb.tv.metrics.impl.ARTNativeMetricsManager
import com.amazon.imdb.tv.metrics.minerva.MinervaMetricsManager
import com.amazon.imdb.tv.mobile.app.deeplink.DeeplinkManager
import com.amazon.imdb.tv.mobile.app.deeplink.DeeplinkManagerImpl
import com.amazon.imdb.tv.mobile.app.images.ImageCacheManager
import com.amazon.imdb.tv.mobile.app.translation.TranslationManager
import com.amazon.imdb.tv.mobile.app.util.MarketplaceUtil
import com.amazon.imdb.tv.network.NetworkManager
import com.amazon.imdb.tv.network.impl.NetworkManagerImpl
import com.amazon.imdb.tv.player.PlayerManager
import com.amazon.imdb.tv.player.impl.PlayerManagerImpl
import com.amazon.imdb.tv.weblab.WeblabManager
import com.amazon.imdb.tv.weblab.impl.WeblabManagerImpl
import dagger.Module
import dagger.Provides
import org.slf4j.Logger

// Anything that is a dependency across project, e.g. managers
@Module
class AppModule {
    /**
     * Resolved through the delegate on first use; only some providers log a trace line on entry.
     */
    private val logger: Logger by piiAwareLogger()

    /**
     * Provide ARTNativeMetrics for metrics.
     */
    @Provides
    fun providesARTNativeMetric(): ARTNativeMetrics {
        logger.trace("providesARTNativeMetric")
        return ARTNativeMetrics()
    }

    /**
     * Provides ARTNativeMetricsManager for metrics.
     */
    @Provides
    fun providesARTNativeMetricsManager(artNativeMetrics: ARTNativeMetrics): ARTNativeMetricsManager {
        logger.trace("providesARTNativeMetricsManager")
        // Wraps the ARTNativeMetrics that Dagger obtains from providesARTNativeMetric, a fresh one
        // per call since that provider is unscoped.
        return ARTNativeMetricsManager(artNativeMetrics)
    }

    /**
     * Provides [DeeplinkManager]
     */
    @Provides
    fun providesDeeplinkManager(): DeeplinkManager {
        return DeeplinkManagerImpl()
    }

    /**
     * Provides [IdentityManager] backed by the MAP account manager.
     */
    @Provides
    fun providesIdentityManager(context: Context): IdentityManager {
        logger.trace("providesIdentityManager")
        // The identity manager combines the context with a newly created MAPAccountManager and the
        // DeviceDataStore instance returned by getInstance.
        return IdentityManagerImpl(context,
            MAPAccountManager(context),
            DeviceDataStore.getInstance(context))
    }

    /**
     * Provides [ImageCacheManager]
     */
    @Provides
    fun providesImageCacheManager(context: Context): ImageCacheManager {
        logger.trace("providesImageCacheManager")
        return ImageCacheManager(context)
    }

    /**
     * Provides [MinervaMetricsManager] for metrics.
     */
    @Provides
    fun providesMinervaMetricsManager(context: Context, identityManager: IdentityManager): MinervaMetricsManager {
        // Because this manager depends on identity, each injection of it also makes Dagger run
        // providesIdentityManager.
        return MinervaMetricsManager(context, identityManager)
    }

    /**
     * Provides [NetworkManager] to be used for all calls to network
     */
    @Provides
    fun providesNetworkManager(context: Context, identityManager: IdentityManager): NetworkManager {
        // The locale is read from MarketplaceUtil at the moment this provider runs, so a manager
        // that was already injected keeps the value it got; the cache directory is the context's
        // cacheDir.
        return NetworkManagerImpl(
            identityManager,
            garfieldEndpoint = "https://api.example/graphql",
            deviceLocale = MarketplaceUtil.getSupportedLocale(),
            cacheDir = context.cacheDir
        )
    }

    /**
     * Provides [PlayerManager]
     */
    @Provides
    fun providesPlayerManager(context: Context, identityManager: IdentityManager): PlayerManager {
        return PlayerManagerImpl(context, identityManager)
    }

    /**
     * Provides Weblab Manager for getting Weblab assignments.
     */
    @Provides
    fun providesWeblabManager(): WeblabManager {
        return WeblabManagerImpl()
    }

    /**
     * Provides our translation manager for getting translation strings
     */
    @Provides
    fun providesTranslationManager(): TranslationManager {
        return TranslationManager()
    }
}
