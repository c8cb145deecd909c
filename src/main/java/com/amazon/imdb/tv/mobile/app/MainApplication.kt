/*
 * Sets up the app process at launch. onCreate first copies the shared services out of the Dagger
 * component into lateinit fields. It then starts cold-start timers, wires crash reporting and the
 * metrics collectors, and launches weblab setup and Player SDK initialization as coroutines on
 * applicationScope. The React Native host and the WorkManager configuration both build their
 * objects from those same fields, so they depend on onCreate having assigned them first. The
 * companion instance exposes the application object from construction on, for code that holds no
 * Context.
 */
package com.amazon.imdb.tv.mobile.app

import com.amazon.imdb.tv.logging.piiAwareLogger
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import com.BV.LinearGradient.LinearGradientPackage
import com.amazon.artnative.dcmmetricscollector.DCMCollector
import com.amazon.artnative.metrics.ARTNativeMetrics
import com.amazon.artnative.metrics.ARTNativeMetricsPackage
import com.amazon.artnative.metrics.EventType
import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.identity.exceptions.SessionIdUnavailableException
import com.amazon.imdb.tv.identity.identity.SessionId
import com.amazon.imdb.tv.identity.identity.impl.ImmutableSessionIdImpl
import com.amazon.imdb.tv.metrics.impl.ARTNativeMetricsManager
import com.amazon.imdb.tv.metrics.minerva.MinervaClientUnavailableException
import com.amazon.imdb.tv.metrics.minerva.MinervaMetricsManager
import com.amazon.imdb.tv.mobile.app.ads.AdConfigManager
import com.amazon.imdb.tv.mobile.app.cookieconsent.EPrivacyConsentManager
import com.amazon.imdb.tv.mobile.app.dagger.AppComponent
import com.amazon.imdb.tv.mobile.app.dagger.DaggerAppComponent
import com.amazon.imdb.tv.mobile.app.deeplink.DeeplinkManager
import com.amazon.imdb.tv.mobile.app.foscards.continuewatching.ContinueWatchingCardManager
import com.amazon.imdb.tv.mobile.app.foscards.library.LibraryCardManager
import com.amazon.imdb.tv.mobile.app.foscards.library.LibraryCardWorkerFactory
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.mobile.app.metrics.minerva.MinervaApplicationLifecycleObserver
import com.amazon.imdb.tv.mobile.app.metrics.minerva.MinervaCollector
import com.amazon.imdb.tv.mobile.app.metrics.nexus.NexusCollector
import com.amazon.imdb.tv.mobile.app.navigation.NavigationComponentCreator
import com.amazon.imdb.tv.mobile.app.notification.PushNotificationManager
import com.amazon.imdb.tv.mobile.app.player.sdk.PlayerSdkInitializationStatus
import com.amazon.imdb.tv.mobile.app.player.sdk.PlayerSdkInitializationWrapper
import com.amazon.imdb.tv.mobile.app.rn.packages.IMDbTVReactNativePackage
import com.amazon.imdb.tv.mobile.app.rn.startup.StartUpMetrics
import com.amazon.imdb.tv.mobile.app.rn.startup.StartUpStore
import com.amazon.imdb.tv.mobile.app.translation.TranslationManager
import com.amazon.imdb.tv.mobile.app.util.MarketplaceUtil
import com.amazon.imdb.tv.mobile.app.weblab.MobileWeblabs
import com.amazon.imdb.tv.mobile.app.weblab.WeblabTreatmentFetcher
import com.amazon.imdb.tv.player.PlayerManager
import com.amazon.imdb.tv.weblab.WeblabManager
import com.amazon.imdb.tv.weblab.exceptions.WeblabClientUnavailableException
import com.amazon.video.sdk.AdConfig
import com.amazon.video.sdk.AdConfigData
import com.amazon.video.sdk.AdConfigProvider
import com.amazon.weblab.mobile.settings.MobileWeblabOS
import com.brentvatne.react.ReactVideoPackage
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.BugsnagPackage
import com.bugsnag.android.Client
import com.dylanvann.fastimage.FastImageViewPackage
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.shell.MainReactPackage
import com.getkeepsafe.relinker.ReLinker
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.horcrux.svg.SvgPackage
import com.ibits.react_native_in_app_review.AppReviewPackage
import com.ismaeld.RNBuildConfig.RNBuildConfigPackage
import com.kevinresol.react_native_default_preference.RNDefaultPreferencePackage
import com.oblador.vectoricons.VectorIconsPackage
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage
import com.reactnativecommunity.netinfo.NetInfoPackage
import com.reactnativecommunity.webview.RNCWebViewPackage
import com.reactnativenavigation.NavigationApplication
import com.reactnativenavigation.react.NavigationPackage
import com.reactnativenavigation.react.NavigationReactNativeHost
import com.shopify.reactnativeperformance.ReactNativePerformancePackage
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage
import com.swmansion.rnscreens.RNScreensPackage
import com.th3rdwave.safeareacontext.SafeAreaContextPackage
import io.branch.referral.Branch
import java.lang.Thread.UncaughtExceptionHandler
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.concurrent.RejectedExecutionException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.reactnative.maskedview.RNCMaskedViewPackage
import org.slf4j.Logger

open class MainApplication() : NavigationApplication(), Configuration.Provider {

    val logger: Logger by piiAwareLogger()

    /**
     * Process-wide scope, also handed to IMDbTVReactNativePackage and the Minerva lifecycle
     * observer; the SupervisorJob keeps one failing child coroutine from cancelling its siblings.
     */
    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Each lateinit service field below is assigned once in onCreate from the Dagger component;
     * reading one earlier throws UninitializedPropertyAccessException.
     */
    lateinit var playerManager: PlayerManager

    lateinit var deeplinkManager: DeeplinkManager

    lateinit var artNativeMetrics: ARTNativeMetrics

    lateinit var artNativeMetricsManager: ARTNativeMetricsManager

    lateinit var appComponent: AppComponent

    lateinit var weblabTreatmentFetcher: WeblabTreatmentFetcher

    lateinit var metricLogger: MetricsLogger

    lateinit var weblabManager: WeblabManager

    lateinit var identityManager: IdentityManager

    lateinit var startUpStore: StartUpStore

    lateinit var playerSdkInitializationWrapper: PlayerSdkInitializationWrapper

    lateinit var translationManager: TranslationManager

    lateinit var ePrivacyConsentManager: EPrivacyConsentManager

    lateinit var libraryCardManager: LibraryCardManager

    lateinit var continueWatchingCardManager: ContinueWatchingCardManager

    lateinit var minervaMetricsManager: MinervaMetricsManager

    lateinit var pushNotificationManager: PushNotificationManager

    /**
     * The constructor runs before onCreate, so anything reading instance this early sees an object
     * whose lateinit fields are still unassigned.
     */
    init {
        instance = this
    }

    /**
     * Built during construction, but the host only asks for packages when its React instance
     * manager is created, which onCreate triggers near its end, after the service fields are set.
     */
    private val mReactNativeHost: NavigationReactNativeHost =
        object : NavigationReactNativeHost(this) {
            // Returns false whatever the build type, so the React instance always runs without
            // developer support.
            override fun getUseDeveloperSupport(): Boolean {
                return false
            }

            override fun getPackages(): List<ReactPackage> {
                // Arrays.asList gives a fixed-size list, which is why it is copied into an
                // ArrayList before the two app-specific packages are appended.
                val packages = Arrays.asList<ReactPackage>(
                    MainReactPackage(null),
                    BugsnagPackage(),
                    AsyncStoragePackage(),
                    RNCMaskedViewPackage(),
                    NetInfoPackage(),
                    ReactNativePerformancePackage(),
                    RNBuildConfigPackage(BuildConfig::class.java),
                    RNDefaultPreferencePackage(),
                    FastImageViewPackage(),
                    RNGestureHandlerPackage(),
                    AppReviewPackage(),
                    LinearGradientPackage(),
                    NavigationPackage(this),
                    SafeAreaContextPackage(),
                    RNScreensPackage(),
                    SvgPackage(),
                    VectorIconsPackage(),
                    ReactVideoPackage(),
                    RNCWebViewPackage()
                )
                val updatedPackages = ArrayList(packages)
                // Both appended packages read lateinit fields, so this list cannot be built before
                // onCreate's Dagger block has run.
                updatedPackages.add(ARTNativeMetricsPackage(artNativeMetrics))
                updatedPackages.add(
                    IMDbTVReactNativePackage(
                        identityManager,
                        startUpStore,
                        deeplinkManager,
                        weblabManager,
                        playerManager,
                        weblabTreatmentFetcher,
                        metricLogger,
                        translationManager,
                        ePrivacyConsentManager,
                        libraryCardManager,
                        continueWatchingCardManager,
                        pushNotificationManager,
                        applicationScope
                    )
                )
                return updatedPackages
            }
        }

    /**
     * Always returns the single host built at construction, so every caller works with the same
     * React instance manager.
     */
    override fun getReactNativeHost(): ReactNativeHost {
        return mReactNativeHost
    }

    /**
     * WorkManager builds the library-card workers through this factory, which hands them the card
     * manager and the metrics logger.
     */
    override fun getWorkManagerConfiguration(): Configuration =
        Configuration.Builder().setWorkerFactory(LibraryCardWorkerFactory(libraryCardManager, metricLogger)).build()

    /**
     * Order matters here: services come out of Dagger before anything uses them, the timers start
     * before super.onCreate so its work counts toward start-up latency, and the React instance
     * manager is created last, once every field its packages read is set.
     */
    override fun onCreate() {

        // Initialize Dagger components
        appComponent = DaggerAppComponent.builder().context(this).build()
        (appComponent as DaggerAppComponent).apply {
            playerManager = providesPlayerManagerProvider.get()
            deeplinkManager = providesDeeplinkManagerProvider.get()
            artNativeMetrics = providesARTNativeMetricProvider.get()
            artNativeMetricsManager = providesARTNativeMetricsManagerProvider.get()
            metricLogger = metricsLoggerProvider.get()
            identityManager = providesIdentityManagerProvider.get()
            weblabManager = providesWeblabManagerProvider.get()
            weblabTreatmentFetcher = this.getWeblabManagerWrapper()
            startUpStore = startUpStoreProvider.get()
            playerSdkInitializationWrapper = playerSdkInitializationWrapperProvider.get()
            translationManager = providesTranslationManagerProvider.get()
            ePrivacyConsentManager = ePrivacyConsentManagerProvider.get()
            libraryCardManager = providesLibraryCardManagerProvider.get()
            continueWatchingCardManager = providesContinueWatchingCardManagerProvider.get()
            minervaMetricsManager = providesMinervaMetricsManagerProvider.get()
            pushNotificationManager = pushNotificationManagerProvider.get()
        }

        // init start-up metrics here
        metricLogger.apply {
            // The logged-in and the not-logged-in timer both start here, before any login state is
            // read, and are kept on StartUpMetrics for later start-up code.
            StartUpMetrics.appStartTimeUserNotLoggedInColdStart =
                getAndStartOETimerMetric("AppStartTime_UserNotLoggedIn")
            StartUpMetrics.appStartTimeUserLoggedInColdStart =
                getAndStartOETimerMetric("AppStartTime_UserLoggedIn")
            StartUpMetrics.reactNativeInitialization =
                getAndStartOETimerMetric("ReactNativeInitializationLatency")
        }

        // Set at the same point as the timers, before super.onCreate, so it is already true while
        // the superclass initializes.
        StartUpMetrics.isColdStart.set(true)

        super.onCreate()

        // Bugsnag starts before the native libraries load and before the default uncaught handler
        // is wrapped below, so the wrapper forwards to a handler installed by Bugsnag.
        val client: Client = Bugsnag.start(this)

        // Load the native libraries of the Bugsnag NDK and ANR plugins
        ReLinker.loadLibrary(this, "bugsnag-ndk", null, null)
        // With a null listener ReLinker loads on the calling thread, so both libraries are in
        // place before onCreate continues.
        ReLinker.loadLibrary(this, "bugsnag-plugin-android-anr", null, null)

        // The DSN id identifies the device to the collector; when there is no DSN a random UUID is
        // used instead, which differs on every launch.
        val dcmCollector = DCMCollector(
            applicationContext, false, "YOUR_DCM_PROGRAM_ID",
            identityManager.dsn?.id ?: UUID.randomUUID().toString()
        )
        // Marketplace comes from MarketplaceUtil.getSupportedLocale, whereas the weblab client
        // below picks its marketplace from Locale.getDefault.
        dcmCollector.setPreferredMarketplace(
            MarketplaceUtil.getMarketplaceByCountry(MarketplaceUtil.getSupportedLocale()).obfuscatedMarketplaceId
        )
        // The DCM collector is subscribed to OPERATIONAL events only; the Nexus collector below
        // gets ENGAGEMENT events only.
        artNativeMetricsManager.registerCollector(
            dcmCollector,
            true,
            Collections.singleton(EventType.OPERATIONAL)
        )

        val nexusCollector = NexusCollector(
            applicationContext,
            identityManager,
            metricLogger,
            deeplinkManager
        )
        artNativeMetricsManager.registerCollector(
            nexusCollector,
            false,
            Collections.singleton(EventType.ENGAGEMENT)
        )

        // Initialize Metrics Manager and register the collector.
        // A Minerva failure is logged and reported, and start-up continues.
        try {
            minervaMetricsManager.apply {
                initialize(this@MainApplication.applicationContext)
                val minervaCollector =
                    MinervaCollector(applicationContext, minervaMetricsManager, metricLogger)
                artNativeMetricsManager.registerCollector(
                    minervaCollector,
                    false,
                    Collections.singleton(EventType.OPERATIONAL)
                )
            }
        } catch (e: Exception) {
            logger.error("Exception when initializing Minerva: ${e.message}")
            Bugsnag.notify(MinervaClientUnavailableException(e))
            // The counter name carries the exception class, e.g. an IllegalStateException records
            // MinervaClientInitializationFailed_IllegalStateException.
            metricLogger.recordOECounterMetricDcmOnly("MinervaClientInitializationFailed_${e::class.simpleName}")
        }

        // Register the Minerva application lifecycle observer after having registered the metrics collector.
        MinervaApplicationLifecycleObserver(
            applicationScope,
            minervaMetricsManager,
            metricLogger,
        ).apply {
            // MinervaApplicationLifecycleObserver observes LifecycleOwner.
            // LifecycleOwner represents an object with an Android lifecycle.
            // ProcessLifecycleOwner observes the lifecycle of the entire app.
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        }

        // The current default handler is read and wrapped in one step, so the wrapper forwards to
        // it rather than replacing it.
        Thread.getDefaultUncaughtExceptionHandler().also {
            Thread.setDefaultUncaughtExceptionHandler(
                ApplicationUncaughtExceptionHandler(it)
            )
        }

        //Initializing and updating Weblab client
        applicationScope.launch {
            // Runs on Dispatchers.Default, so onCreate returns without waiting for weblab setup.
            logger.info("Initializing the weblab client")

            val appVersion = "1.18.0"
            // Strips a "-Dev" suffix and appends the build number: "1.18.0" becomes
            // "1.18.0.8005510", and "1.18.0-Dev" would give the same result.
            val versionName =
                (if (appVersion.contains("-Dev")) appVersion.replace("-Dev", "") else appVersion) + ".8005510"
            // The stored session id is used when the identity manager has one; otherwise an id is
            // derived from device type and DSN and saved, so later launches read it back instead
            // of deriving it again.
            val garfieldSessionId: SessionId? = try {
                identityManager.garfieldSessionId
            } catch (sessionException: SessionIdUnavailableException) {
                //Instantiate a new Session Id from the device type and the DSN
                logger.error("Garfield Session Id not available")
                val dsn = identityManager.dsn
                val deviceType = identityManager.deviceType
                // Without both identifiers no id can be derived, so the whole coroutine ends: the
                // weblab client is neither initialized nor its cache updated.
                if (dsn == null || deviceType == null) {
                    metricLogger.recordOECounterMetric("WeblabClientInitializationFailed")
                    logger.error("Couldn't initialize weblab client as either DSN is null or DTID is null")
                    return@launch
                }
                logger.info("Generating session id using SessionIdGenerator")
                // 17 digits derived from the hash, formatted as XXX-XXXXXXX-XXXXXXX
                val hash = Math.abs((deviceType.id + dsn.id).hashCode().toLong())
                var digits = hash.toString()
                if (digits.length < 17) {
                    digits = "0".repeat(17 - digits.length) + digits
                } else if (digits.length > 17) {
                    digits = (0x3fffffffffffffL and hash * 67712222137943L xor 0x3e5285b69c15L).toString()
                }
                val sessionId = "${digits.substring(0, 3)}-${digits.substring(3, 10)}-${digits.substring(10, 17)}"
                // Saving the derived id makes the stored path above succeed on the next launch.
                identityManager.saveGarfieldSessionId(sessionId)
                ImmutableSessionIdImpl(sessionId)
            }
            // Every MobileWeblabs entry except Testing is registered with the client.
            val globalTreatmentNames =
                MobileWeblabs.values().filterNot { it == MobileWeblabs.Testing }.toSet()
            val directedId = identityManager.directedId
            garfieldSessionId?.let {
                // osName is ANDROID on third-party devices and FIRE_OS otherwise; osVersion is the
                // API level as text, e.g. "34".
                weblabManager.initializeWeblabClient(
                    context = applicationContext,
                    appId = "com.amazon.imdb.tv.mobile.app",
                    appVersion = versionName,
                    osName = if (identityManager.isThirdPartyDevice) MobileWeblabOS.ANDROID else MobileWeblabOS.FIRE_OS,
                    osVersion = Build.VERSION.SDK_INT.toString(),
                    weblabs = globalTreatmentNames,
                    cacheDir = applicationContext.cacheDir,
                    sessionId = it,
                    marketplace = MarketplaceUtil.getMarketplaceByCountry(Locale.getDefault()),
                    customerId = directedId
                )
            }
            // The cache update is attempted even if the client was not initialized above; that
            // case surfaces as WeblabClientUnavailableException and is logged and counted, not
            // rethrown.
            try {
                weblabManager.updateWeblabCache()
                // The sync status is only recorded for a signed-in user.
                if (directedId == null) {
                    logger.info("Weblab sync complete")
                } else {
                    startUpStore.setWeblabSyncCompleteStatus(weblabSyncCompleteStatus = true)
                    logger.info("Weblab sync complete")
                }
            } catch (e: WeblabClientUnavailableException) {
                logger.error("updateWeblabCache: Weblab client hasn't been initialized", e)
                // Records UpdateCacheFailed_WeblabClientUnavailableException.
                metricLogger.recordOECounterMetric("UpdateCacheFailed_${WeblabClientUnavailableException::class.simpleName}")
            } catch (e: RejectedExecutionException) {
                logger.error("updateWeblabCache: Weblab cache update execution rejected", e)
                // Records a name such as UpdateCacheFailed_RejectedExecutionException, built from
                // the runtime class of the caught exception.
                metricLogger.recordOECounterMetric("UpdateCacheFailed_${e::class.simpleName}")
            }
        }
        logger.info("Starting the PlayerSDK initialization")
        // postValue hands STARTED to LiveData observers on the main thread later rather than
        // synchronously, so it can be called from any thread.
        playerSdkInitializationWrapper.playerSdkStatus.postValue(PlayerSdkInitializationStatus.STARTED)
        val playerSdkLatencyMetric =
            metricLogger.getAndStartOETimerMetric("PlayerSdkInitializationLatency")
        // The timer is attached to the wrapper before the coroutine starts, so it is already in
        // place when initializePlayerSDK receives the wrapper.
        playerSdkInitializationWrapper.latencyMetric = playerSdkLatencyMetric
        // Initialization runs on the IO dispatcher, so onCreate continues without waiting for the
        // Player SDK.
        applicationScope.launch(Dispatchers.IO) {
            playerManager.initializePlayerSDK(
                playerSdkInitializationWrapper,
                object : AdConfigProvider {
                    override fun getAdConfig(): AdConfig {
                        val context = this@MainApplication.applicationContext
                        // Fall back to the default ad config when no advertising id is available
                        return try {
                            // getAdvertisingIdInfo blocks and throws when called on the main
                            // thread; any exception here, such as Play services being unavailable,
                            // yields DEFAULT_AD_CONFIG.
                            val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                            val adId = advertisingIdInfo.id
                            val limitAdTrackingEnabled = advertisingIdInfo.isLimitAdTrackingEnabled
                            // An info object with no id is treated like a failure and also returns
                            // DEFAULT_AD_CONFIG.
                            if (adId == null) {
                                AdConfigManager.INSTANCE.logger.info("The AdvertisingIdInfo is available but the adId is null. Returning default values")
                                AdConfigManager.DEFAULT_AD_CONFIG
                            } else {
                                AdConfigManager.INSTANCE.logger.info("The AdvertisingIdInfo is available and the adId is non null")
                                // The user's limit-ad-tracking setting is passed along with the
                                // id.
                                AdConfigData(adId, limitAdTrackingEnabled)
                            }
                        } catch (e: Exception) {
                            AdConfigManager.INSTANCE.logger.error("Exception encountered while fetching AdvertisingIdInfo. Returning default values")
                            AdConfigManager.DEFAULT_AD_CONFIG
                        }
                    }
                }
            )
        }

        // Register a custom component, MyExternalComponent, for react-native-navigation.
        registerExternalComponent("MyExternalComponent", NavigationComponentCreator())

        // Creates the React instance manager up front
        val reactInstanceManager: ReactInstanceManager = reactNativeHost.reactInstanceManager
        initializeFlipper()

        // Initialize Branch App Deep Linking SDK
        Branch.getAutoInstance(this)
    }

    fun initializeFlipper() {
    }

    /**
     * Only the two-argument overload is overridden, so only calls through it get the flag added
     * below.
     */
    override fun registerReceiver(receiver: BroadcastReceiver?, filter: IntentFilter?): Intent? {
        // Both the device and the app's target SDK must be at least Android 14. Apps targeting it
        // must mark receivers for non-system broadcasts as exported or not, so these receivers are
        // registered as not exported.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && applicationInfo.targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            super.registerReceiver(receiver, filter)
        }
    }

    /**
     * Passes uncaught exceptions on to the previously installed [UncaughtExceptionHandler]
     * on the crashing thread, before that thread ends.
     */
    inner class ApplicationUncaughtExceptionHandler(val standardUncaughtExceptionHandler: UncaughtExceptionHandler?) :
        UncaughtExceptionHandler {
        /**
         * Forwards the thread and throwable unchanged; when no handler was installed before, the
         * call is skipped.
         */
        override fun uncaughtException(thread: Thread, throwable: Throwable) {
            // Pass the exception on to any preexisting handler (i.e., Bugsnag).
            standardUncaughtExceptionHandler?.uncaughtException(thread, throwable)
        }
    }

    companion object {
        /**
         * Assigned in the class's init block; reading it before the Application object is
         * constructed throws UninitializedPropertyAccessException.
         */
        lateinit var instance: MainApplication
    }
}
