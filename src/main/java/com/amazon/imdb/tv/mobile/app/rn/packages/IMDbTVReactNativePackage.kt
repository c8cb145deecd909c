/*
 * Exposes a fixed set of app services to React Native JavaScript as native modules and adds no
 * custom views. The constructor receives every service the modules need. createNativeModules wraps
 * those services in new module objects, all bound to the same ReactApplicationContext. Some
 * modules are given the same service object, such as the metrics logger, startup store, push
 * notification manager and coroutine scope, so any state in those objects is shared across
 * modules. The React Native host calls the two factory methods; the class keeps nothing of its own
 * beyond the injected references.
 */
package com.amazon.imdb.tv.mobile.app.rn.packages

import android.view.View
import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.mobile.app.cookieconsent.EPrivacyConsentManager
import com.amazon.imdb.tv.mobile.app.deeplink.DeeplinkManager
import com.amazon.imdb.tv.mobile.app.foscards.continuewatching.ContinueWatchingCardManager
import com.amazon.imdb.tv.mobile.app.foscards.library.LibraryCardManager
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.mobile.app.notification.PushNotificationManager
import com.amazon.imdb.tv.mobile.app.rn.nativemodules.ConsentCachingModule
import com.amazon.imdb.tv.mobile.app.rn.nativemodules.DeeplinkNativeModule
import com.amazon.imdb.tv.mobile.app.rn.nativemodules.DeviceInfoModule
import com.amazon.imdb.tv.mobile.app.rn.nativemodules.EventEmitter
import com.amazon.imdb.tv.mobile.app.rn.nativemodules.FeatureFlagModule
import com.amazon.imdb.tv.mobile.app.rn.nativemodules.LibraryCardModule
import com.amazon.imdb.tv.mobile.app.rn.nativemodules.MAPNativeModule
import com.amazon.imdb.tv.mobile.app.rn.nativemodules.NativeComponentsInitNativeModule
import com.amazon.imdb.tv.mobile.app.rn.nativemodules.PlayerCachingModule
import com.amazon.imdb.tv.mobile.app.rn.nativemodules.PushNotificationNativeModule
import com.amazon.imdb.tv.mobile.app.rn.nativemodules.SocialShareModule
import com.amazon.imdb.tv.mobile.app.rn.nativemodules.StreamOnWifiOnlyNativeModule
import com.amazon.imdb.tv.mobile.app.rn.nativemodules.WeblabModule
import com.amazon.imdb.tv.mobile.app.rn.startup.StartUpStore
import com.amazon.imdb.tv.mobile.app.translation.TranslationManager
import com.amazon.imdb.tv.mobile.app.weblab.WeblabTreatmentFetcher
import com.amazon.imdb.tv.player.PlayerManager
import com.amazon.imdb.tv.weblab.WeblabManager
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import kotlinx.coroutines.CoroutineScope

/**
 * The constructor parameters are only stored and forwarded to module constructors. This class
 * creates none of these services and never starts or stops them, so whoever builds the package
 * controls their lifetime.
 */
class IMDbTVReactNativePackage(
    private val identityManager: IdentityManager,
    private val startUpStore: StartUpStore,
    private val deeplinkManager: DeeplinkManager,
    private val weblabManager: WeblabManager,
    private val playerManager: PlayerManager,
    private val weblabTreatmentFetcher: WeblabTreatmentFetcher,
    private val metricsLogger: MetricsLogger,
    private val translationManager: TranslationManager,
    private val ePrivacyConsentManager: EPrivacyConsentManager,
    private val libraryCardManager: LibraryCardManager,
    private val continueWatchingCardManager: ContinueWatchingCardManager,
    private val pushNotificationManager: PushNotificationManager,
    private val applicationScope: CoroutineScope
) : ReactPackage {
    /**
     * Each call builds a new list of thirteen new module instances. Calling it twice therefore
     * gives two independent sets of modules that share the same underlying services.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        // MAPNativeModule and PushNotificationNativeModule both receive applicationScope, so work
        // they launch on it follows that scope rather than reactContext. To add a module,
        // construct it here with reactContext and whatever services it needs.
        return listOf(
            MAPNativeModule(
                reactContext,
                identityManager,
                startUpStore,
                metricsLogger,
                weblabManager,
                pushNotificationManager,
                applicationScope
            ), DeeplinkNativeModule(reactContext, deeplinkManager),
            EventEmitter(reactContext, metricsLogger),
            FeatureFlagModule(reactContext),
            WeblabModule(reactContext, weblabTreatmentFetcher),
            StreamOnWifiOnlyNativeModule(reactContext),
            SocialShareModule(reactContext, metricsLogger, translationManager),
            DeviceInfoModule(reactContext),
            PlayerCachingModule(reactContext, playerManager, metricsLogger),
            ConsentCachingModule(reactContext, ePrivacyConsentManager),
            LibraryCardModule(reactContext, libraryCardManager, metricsLogger),
            NativeComponentsInitNativeModule(reactContext, startUpStore, metricsLogger),
            PushNotificationNativeModule(
                reactContext,
                applicationScope,
                pushNotificationManager,
                metricsLogger
            )
        )
    }

    /**
     * Returns an empty list, so this package registers no native UI components with React Native.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<View, ReactShadowNode<*>>> {
        return listOf<ViewManager<View, ReactShadowNode<*>>>()
    }
}
