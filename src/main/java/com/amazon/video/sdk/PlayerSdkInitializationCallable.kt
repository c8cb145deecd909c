/*
 * Brings up the player SDK on the calling thread and returns the same PlayerSdkImpl it was given.
 * It checks the config, builds the download singletons, and fills the media system and its shared
 * dependencies. When the core media dependencies are not yet initialized, it also wires QA hooks,
 * visibility tracking, storage and event components. It then queues core setup on the main looper
 * and blocks until the blocking calls finish. A separate storage discovery thread gates the later
 * wait on the external storage latch, after which the media system is started once, awaited, and
 * connected to the download manager.
 */
package com.amazon.video.sdk

import amazon.android.config.ConfigRegistry
import amazon.android.di.AppInitializationTracker
import amazon.android.di.AppInitializationTrackerReleaseTask

import android.app.Application
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.telephony.TelephonyManager

import com.amazon.avod.acos.StorageHelper
import com.amazon.avod.acos.internal.GenericPlatformStorage
import com.amazon.avod.app.init.components.ReentrantInitializerRunInitialization
import com.amazon.avod.config.internal.PlayerAppStartupConfigSynchronizer
import com.amazon.avod.connectivity.NetworkConnectionManager
import com.amazon.avod.content.QATriggerManifestSimulation
import com.amazon.avod.core.ApplicationComponentsBase
import com.amazon.avod.core.InitializationException
import com.amazon.avod.core.PrimeVideoMediaSystemDependencies
import com.amazon.avod.drm.QATriggerDrmLicensingFailure
import com.amazon.avod.drm.db.DrmPersistence
import com.amazon.avod.events.DBEventPersistance
import com.amazon.avod.events.EventManager
import com.amazon.avod.experiments.NoOpWeblabClientProxy
import com.amazon.avod.experiments.WeblabClientProxyProvider
import com.amazon.avod.fileio.ExternalStorageStatusChangeReceiver
import com.amazon.avod.http.ServiceClient
import com.amazon.avod.media.DaggerMediaSystem_MediaSystemComponent
import com.amazon.avod.media.MediaSystem
import com.amazon.avod.media.download.plugin.ContentFetcherPlugin
import com.amazon.avod.media.downloadservice.internal.PrioritizingDownloadService
import com.amazon.avod.media.downloadservice.internal.QATriggerPlaybackBuffer
import com.amazon.avod.media.events.AloysiusEventHolder
import com.amazon.avod.media.events.AloysiusReportingExtensions
import com.amazon.avod.media.framework.MediaSystemSharedDependencies
import com.amazon.avod.media.playback.reporting.EventReporterFactory
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDownloadReporter
import com.amazon.avod.media.playback.reporting.aloysius.NoopDownloadReporter
import com.amazon.avod.media.playback.support.RendererSchemeOverrides
import com.amazon.avod.media.service.QATriggerManifestAcquisitionFailure
import com.amazon.avod.media.service.QATriggerPRSError
import com.amazon.avod.metrics.aloysius.AloysiusDownloadEventReporter
import com.amazon.avod.perf.MetricsDebugger
import com.amazon.avod.perf.Profiler
import com.amazon.avod.playback.capability.DeviceIdentity
import com.amazon.avod.playback.core.AndroidDeviceIdentity
import com.amazon.avod.playback.core.NoOpIdentityShim
import com.amazon.avod.playback.core.PlayerApplicationComponents
import com.amazon.avod.playback.player.QATriggerPlaybackFatal
import com.amazon.avod.playback.sye.QATriggerSyePlayer
import com.amazon.avod.postmanifest.PostManifestNoOpServiceClient
import com.amazon.avod.postmanifest.PostManifestService
import com.amazon.avod.qahooks.CoreQAMetric
import com.amazon.avod.qahooks.PlaybackQAHookInitializer
import com.amazon.avod.qahooks.PlaybackQASettings
import com.amazon.avod.qahooks.QAAutomationReceiver
import com.amazon.avod.qahooks.QAAutomationTestHooks
import com.amazon.avod.qahooks.QAFailoverFeature
import com.amazon.avod.qahooks.QALog
import com.amazon.avod.qahooks.QAProfilerFeature
import com.amazon.avod.qahooks.QaSettings
import com.amazon.avod.qos.QoSConfig
import com.amazon.avod.servicetypes.ServiceTypesProxy
import com.amazon.avod.session.ServiceSessionManager
import com.amazon.avod.threading.ExecutorBuilder
import com.amazon.avod.threading.ProfiledThread
import com.amazon.avod.threading.ScheduledExecutorBuilder
import com.amazon.avod.userdownload.MixedDownloadManagerPlayerShim
import com.amazon.avod.userdownload.PVDownloadsPlayerShim
import com.amazon.avod.userdownload.PlaybackDownloadPlayreadyManager
import com.amazon.avod.userdownload.PlaybackDownloads
import com.amazon.avod.userdownload.internal.PlaybackDownloadSharedComponents
import com.amazon.avod.userdownload.internal.PlaybackDownloadsComponentFactory
import com.amazon.avod.userdownload.rights.NoOpRightsManager
import com.amazon.avod.util.ApplicationVisibilityTracker
import com.amazon.avod.util.ApplicationVisibility
import com.amazon.avod.util.CurrentActivityTracker
import com.amazon.avod.util.DLog
import com.amazon.video.sdk.avod.playbackclient.subtitle.download.SubtitleContentPlugin
import com.amazon.video.sdk.avod.playbackclient.trickplay.download.TrickplayPlugin
import com.amazon.video.sdk.download.SDCardStorageUtils
import com.google.common.base.Optional
import com.google.common.base.Preconditions
import com.google.common.base.Stopwatch
import com.google.common.base.Suppliers
import javax.inject.Provider
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Uninterruptibles

import java.io.File
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Holds the PlayerSdkImpl whose config and version drive every step of call(), and which call()
 * returns when it completes.
 */
internal class PlayerSdkInitializationCallable(
  private val impl: PlayerSdkImpl
) : Callable<PlayerSdk> {
  /**
   * Blocks the calling thread on several latches, one of them released only by a runnable posted
   * to the main looper, so it must not be invoked on the main thread when that branch runs; a
   * failed precondition or cast throws out of call().
   */
  override fun call(): PlayerSdk {
    val stopwatch = Stopwatch.createStarted()

    // Config fields are read once; the context, auth context, route and version must be non-null,
    // or checkNotNull throws NullPointerException carrying the given name.
    val sdkConfig = impl.sdkConfig
    val sdkVersion: String = impl.getVersion()
    val traceLevel = Profiler.TraceLevel.INFO
    val context: Context = sdkConfig.context
    Preconditions.checkNotNull(context, "context")
    val authContext = sdkConfig.authContext
    Preconditions.checkNotNull(authContext, "authContext")
    val route: String = sdkConfig.route
    Preconditions.checkNotNull(route, "route")
    Preconditions.checkNotNull(sdkVersion, "sdkVersion")

    // The application context must be an Application, because later steps register receivers and
    // lifecycle callbacks on it; otherwise checkArgument throws IllegalArgumentException.
    Preconditions.checkArgument(context.applicationContext is Application)
    val app: Application = context.applicationContext as Application

    // Three override flags come from the bit flags. The first is true only when the flags equal
    // 0x16 exactly. The second is true when they equal 0x10 exactly, or when the 0x10 bit is set
    // and widevine() is true. The third is widevine() alone. With flags 0x16, the first is true
    // and the second reduces to widevine(0x16).
    val rendererSchemeOverridesData = RendererSchemeOverrides.RendererSchemeOverridesData(
      (sdkConfig.rendererDrmFlags xor 0x16) == 0,
      (sdkConfig.rendererDrmFlags xor 0x10) == 0 ||
        (((sdkConfig.rendererDrmFlags and 0x10) == 0x10) and RendererDrmFlag.INSTANCE.widevine(sdkConfig.rendererDrmFlags)),
      RendererDrmFlag.INSTANCE.widevine(sdkConfig.rendererDrmFlags)
    )
    val playbackAuthProvider = PlayerApplicationInitializerAuthProvider(authContext)
    val mediaSystemDependencies = PrimeVideoMediaSystemDependencies.Holder.INSTANCE
    // Built from the process-wide singletons, so the download components share the media system's
    // network manager, service client and storage helper instances.
    val playbackDownloadSharedComponents: PlaybackDownloadSharedComponents =
      PlaybackDownloadSharedComponents(
        MediaSystemSharedDependencies.SingletonHolder.sInstance,
        NetworkConnectionManager.SingletonHolder.sInstance,
        ServiceClient.SingletonHolder.sInstance,
        StorageHelper.Holder.sInstance
      )

    // Started before storage setup, on its own thread. The task blocks until StorageHelper's main
    // latch completes further down, then completes the external storage latch that the wait near
    // the end of call() needs.
    Executors.newSingleThreadExecutor().submit(ExternalStorageDiscoveryTask)

    // memoize creates a single NoOpRightsManager on the first get and returns that same instance
    // afterwards.
    val rightsManagerProvider =
      Suppliers.memoize { NoOpRightsManager() }

    val downloadsComponents = PlaybackDownloadsComponentFactory(
        playbackDownloadSharedComponents, rightsManagerProvider, context)

    // Evaluated once here. The first branch installs a fresh PlaybackDownloads as both the
    // downloads singleton and the player shim singleton. The second branch keeps the existing
    // shim, wraps its player manager together with the new download manager, and then leaves
    // call() by throwing.
    val shouldInitializePlaybackDownloadsSingleton = !mediaSystemDependencies.isInitialized()
    if (shouldInitializePlaybackDownloadsSingleton) {
      val playbackDownloadsInit =
        Profiler.beginTrace(traceLevel, "Downloads:CreateSingleton")
      val downloads = PlaybackDownloads()
      Preconditions.checkNotNull(downloads, "instance")
      PlaybackDownloads.Holder.sInstance = downloads
      PVDownloadsPlayerShim.Holder.sInstance = downloads
      Profiler.endTrace(playbackDownloadsInit)
      PlaybackDownloads.Holder.sInstance.initialize(downloadsComponents)
    } else {
      val playbackDownloadsInit =
        Profiler.beginTrace(traceLevel, "Downloads:CreatePlaybackDownloadSingleton")
      val downloads = PlaybackDownloads()
      Preconditions.checkNotNull(downloads, "instance")
      PlaybackDownloads.Holder.sInstance = downloads
      Profiler.endTrace(playbackDownloadsInit)
      PlaybackDownloads.Holder.sInstance.initialize(downloadsComponents)
      PVDownloadsPlayerShim.Holder.sInstance.mPVDownloadManager =
          MixedDownloadManagerPlayerShim(
              PVDownloadsPlayerShim.Holder.sInstance.getPlayerDownloadManagerProxy(),
              PlaybackDownloads.Holder.sInstance.mPlaybackDownloadManager
          )
      Preconditions.checkArgument(mediaSystemDependencies.mInitLatch.isInitialized())
      // Initialization does not continue once the dependencies are already initialized
      throw NullPointerException()
    }

    // The download manager is fetched lazily on the first get and cached, and is handed to the
    // media system as its DRM persistence.
    val playbackDownloadManagerSupplier =
      Suppliers.memoize<DrmPersistence>(PlaybackDownloadManagerSupplier::get)
    val tenantAdvertisingIdCollector =
      PlayerApplicationInitializer.TenantAdvertisingIdCollector(sdkConfig.adConfigProvider.adConfig)
    val identityShim = NoOpIdentityShim()
    val sharedDependencies = MediaSystemSharedDependencies.SingletonHolder.sInstance
    val mediaSystem = MediaSystem.Holder.sInstance
    val deviceIdentity = AndroidDeviceIdentity.SingletonHolder.INSTANCE

    val playbackEnvelopeValidator = sdkConfig.playbackEnvelopeValidator
    val hdcpLevelProvider = sdkConfig.hdcpLevelProvider

    Preconditions.checkNotNull(app, "context")
    Preconditions.checkNotNull(playbackDownloadManagerSupplier, "drmPersistence")
    Preconditions.checkNotNull(tenantAdvertisingIdCollector, "advertisingIdCollector")
    Preconditions.checkNotNull(deviceIdentity, "deviceIdentity")
    Preconditions.checkNotNull(route, "terminatorId")
    Preconditions.checkNotNull("Android Player SDK", "playerName")
    Preconditions.checkNotNull(rendererSchemeOverridesData, "rendererSchemeOverrides")
    Preconditions.checkNotNull(playbackAuthProvider, "playbackAuthProvider")
    Preconditions.checkNotNull(identityShim, "identityShim")
    Preconditions.checkNotNull(playbackEnvelopeValidator, "playbackEnvelopeValidator")
    Preconditions.checkNotNull(hdcpLevelProvider, "hdcpLevelProvider")
    // Media system fields are written between the start and complete of its dependencies latch.
    // The shared dependencies below are filled, and their own latch completed, inside that window,
    // so the media system latch is the last to complete.
    mediaSystem.mDependenciesLatch.start(30L, TimeUnit.SECONDS)
    mediaSystem.mContext = app.applicationContext
    mediaSystem.mDrmPersistence = playbackDownloadManagerSupplier
    mediaSystem.mAdvertisingIdCollector = tenantAdvertisingIdCollector
    mediaSystem.mDeviceIdentity = deviceIdentity
    mediaSystem.mPlayerName = "Android Player SDK"
    mediaSystem.mPlayerSdkVersion = sdkVersion
    mediaSystem.mRendererSchemeOverrides = rendererSchemeOverridesData

    // Reads back the identity just stored in mDeviceIdentity, so the media system and the shared
    // dependencies hold the same object.
    val deviceIdentity1: DeviceIdentity = mediaSystem.mDeviceIdentity
    sharedDependencies.mInitializationLatch.start(30L, TimeUnit.SECONDS)
    val sharedDependenciesTrace =
      Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, "MediaSystemSharedDependencies:init")
    Preconditions.checkNotNull(deviceIdentity1, "deviceIdentity")
    sharedDependencies.mDeviceIdentity = deviceIdentity1
    Preconditions.checkNotNull(route, "terminatorId")
    sharedDependencies.mTerminatorId = route
    Preconditions.checkNotNull("Android Player SDK", "playerName")
    sharedDependencies.mPlayerName = "Android Player SDK"
    Preconditions.checkNotNull(playbackAuthProvider, "playbackAuthProvider")
    sharedDependencies.mPlaybackAuthProvider = playbackAuthProvider
    Preconditions.checkNotNull(identityShim, "identityShim")
    sharedDependencies.mIdentityShim = identityShim
    Preconditions.checkNotNull(playbackEnvelopeValidator, "playbackEnvelopeValidator")
    sharedDependencies.mPlaybackEnvelopeValidator = playbackEnvelopeValidator
    Preconditions.checkNotNull(hdcpLevelProvider, "hdcpLevelProvider")
    sharedDependencies.mHdcpLevelProvider = hdcpLevelProvider
    sharedDependencies.mInitializationLatch.complete()
    Profiler.endTrace(sharedDependenciesTrace)
    mediaSystem.mDependenciesLatch.complete()

    // Rechecked after the downloads setup. Everything up to the end of this block, including QA
    // hooks, storage, event components and the main-looper initialization, runs only while the
    // dependencies still report not initialized.
    if (!mediaSystemDependencies.isInitialized()) {
      val context1 = sdkConfig.context
      val deviceId = sdkConfig.deviceId
      val deviceTypeId = sdkConfig.deviceTypeId
      Preconditions.checkNotNull<Context>(context1, "context")
      Preconditions.checkNotNull<String>(deviceId, "deviceId")
      Preconditions.checkNotNull<String>(deviceTypeId, "deviceTypeId")
      val applicationContext = context1.applicationContext

      Preconditions.checkArgument(applicationContext is Application)
      val application = applicationContext as Application

      // Determine the app mode from the signature of the test package
      val qaSettings = QaSettings.SingletonHolder.INSTANCE
      // A mode that is already known is kept. Otherwise the mode is QA only when a package named
      // after this one plus .test, for example com.example.app.test, is installed and signed with
      // matching certificates. A missing test package makes checkSignatures return a non-match,
      // which gives PROD.
      if (QaSettings.AppMode.UNKNOWN != qaSettings.mAppMode) {
        DLog.logf("App mode is already set and known.")
      } else {
        val testPackageName = applicationContext.packageName + ".test"
        if (applicationContext.packageManager.checkSignatures(applicationContext.packageName, testPackageName)
            == PackageManager.SIGNATURE_MATCH) {
          qaSettings.mAppMode = QaSettings.AppMode.QA
        } else {
          qaSettings.mAppMode = QaSettings.AppMode.PROD
        }
      }

      // Setup SDK QA hooks
      val qaHookInitializer = PlaybackQAHookInitializer.SingletonHolder.INSTANCE
      val playbackQASettings = qaHookInitializer.mPlaybackQASettings
      val isConfigurationAllowed = qaHookInitializer.mIsConfigurationAllowed
      // QA settings load once per process, because an initialized latch skips this block. Override
      // settings are parsed only when configuration is allowed and the override file is ensured.
      // The finally completes the latch even if parsing throws, so threads waiting on it are
      // released.
      if (!playbackQASettings.mInitializationLatch.isInitialized()) {
        playbackQASettings.mInitializationLatch.start(30L, TimeUnit.SECONDS)
        try {
          if (isConfigurationAllowed && playbackQASettings.ensureQaHooksOverrideFile(context1)) {
            val parser = PlaybackQASettings.PlaybackQAOverrideSettingsParser(
              playbackQASettings.mPlaybackQAOverrideFile, context1)
            playbackQASettings.mPlaybackQAHookSettings =
              PlaybackQASettings.OverridePlaybackQAHookSettings(parser)
            playbackQASettings.mPerfSettings = PlaybackQASettings.OverridePerfSettings(parser)
          }
        } finally {
          playbackQASettings.mInitializationLatch.complete()
        }
      }
      Preconditions.checkNotNull(context1, "context")

      // Enabling QA activities
      if (qaHookInitializer.mIsConfigurationAllowed && qaHookInitializer.mPlaybackQASettings
          .isPlaybackQAHooksEnabled()) {
        // add the allowed test hook actions to the QA broadcast receiver
        val qaReceiver = QAAutomationReceiver.SingletonHolder.INSTANCE
        // Broadcasts are enabled and the playback feature actions are merged in before any feature
        // is activated, so the intent filter built below includes these action keys.
        qaReceiver.mIsQABroadcastsEnabled = true
        val featureActions = PlaybackQAHookInitializer.PLAYBACK_FEATURE_ACTION_MAP
        Preconditions.checkNotNull(featureActions, "featureActions")
        qaReceiver.FEATURE_ACTION_MAP.putAll(featureActions)

        // enable the test hooks and feature registration
        QAAutomationTestHooks.sIsEnabled = true
        // right after finishing the QA hook initialization, log the health check
        QALog.NO_OP_QALOG.addMetric(CoreQAMetric.ENABLED, true).send()

        // sIsEnabled was set true just above on this thread, so this picks the real INSTANCE
        // rather than the no-op one.
        val hooks = if (QAAutomationTestHooks.sIsEnabled) {
          QAAutomationTestHooks.SingletonHolder.INSTANCE
        } else {
          QAAutomationTestHooks.SingletonHolder.NO_OP_INSTANCE
        }

        // register all test hook features
        // Test interface for Aloysius events
        hooks.activateFeature(AloysiusEventHolder)

        // Test interface for initiating Buffer exceptions
        hooks.activateFeature(QATriggerPlaybackBuffer.SingletonHolder.INSTANCE)

        // Test interface for initiating Fatal exceptions
        hooks.activateFeature(QATriggerPlaybackFatal.SingletonHolder.INSTANCE)

        // Test interface for initiating PRS exceptions
        hooks.activateFeature(QATriggerPRSError.SingletonHolder.INSTANCE)

        // Test interface for initiating DRM exceptions
        hooks.activateFeature(QATriggerDrmLicensingFailure.SingletonHolder.INSTANCE)

        // Test interface for initiating Manifest exceptions
        hooks.activateFeature(QATriggerManifestAcquisitionFailure.SingletonHolder.INSTANCE)

        // Test interface for initiating Manifest failover
        hooks.activateFeature(QAFailoverFeature.SingletonHolder.INSTANCE)

        hooks.activateFeature(QATriggerSyePlayer.SingletonHolder.INSTANCE)

        // Test interface for simulating manifests
        hooks.activateFeature(QATriggerManifestSimulation.getInstance())

        // Profiling
        hooks.activateFeature(QAProfilerFeature(context1))
      }

      // Register QA Automation receiver for QA automation features
      if (PlaybackQASettings.SingletonHolder.INSTANCE.isPlaybackQAHooksEnabled()) {
        // The filter lists only the map keys present at this moment; actions added to
        // FEATURE_ACTION_MAP after registration are not matched.
        val receiver: QAAutomationReceiver = QAAutomationReceiver.SingletonHolder.INSTANCE
        val intentFilter = IntentFilter()
        // Register QA automation action strings
        for (action in receiver.FEATURE_ACTION_MAP.keys) {
          intentFilter.addAction(action)
        }
        applicationContext.registerReceiver(
          receiver,
          intentFilter
        )
      }

      // Create and initialize application visibility tracker
      val appVisibilityTracker = ApplicationVisibilityTracker.Holder.sInstance
      // The handler and power manager are assigned before the state is computed below, because
      // that computation reads mPowerManager. The screen on and off receiver is registered before
      // the initial state is set.
      appVisibilityTracker.mInitializationLatch.start(120L, TimeUnit.SECONDS)
      Preconditions.checkNotNull(application, "context")
      appVisibilityTracker.mHandler = Handler(application.mainLooper)
      appVisibilityTracker.mPowerManager = application.getSystemService("power") as PowerManager?
      val screenFilter = IntentFilter("android.intent.action.SCREEN_ON")
      screenFilter.addAction("android.intent.action.SCREEN_OFF")
      application.registerReceiver(appVisibilityTracker.DeviceInteractiveBroadcastReceiver(), screenFilter)
      // Under the transition lock, the previous state is reset to DEVICE_INACTIVE_IN_BACKGROUND
      // and the current state is derived from whether any activity is running and whether the
      // screen is interactive. For example, with no running activity and the screen on, fromValues
      // receives (false, true).
      synchronized(appVisibilityTracker.mStateTransitionLock) {
        appVisibilityTracker.mPreviousState = ApplicationVisibility.DEVICE_INACTIVE_IN_BACKGROUND
        appVisibilityTracker.mCurrentState = ApplicationVisibility.fromValues(
          appVisibilityTracker.mNumRunningActivities.get() > 0,
          appVisibilityTracker.mPowerManager.isInteractive
        )
      }
      appVisibilityTracker.mInitializationLatch.complete()

      // Create and initialize Sd card folder manager
      val sdCardStorageUtils = SDCardStorageUtils(context1, deviceId)
      val storageHelper = StorageHelper.Holder.sInstance
      Preconditions.checkNotNull(application, "context")
      Preconditions.checkNotNull(sdCardStorageUtils, "secondaryStorageUtils")
      // The secondary storage utils are assigned before the latch starts, and are later queried
      // for an SD card slot under the state lock.
      storageHelper.mSecondaryStorageUtils = sdCardStorageUtils
      storageHelper.mInitializationLatch.start(20L, TimeUnit.SECONDS)
      Preconditions.checkNotNull(application, "context")
      val platformStorage = GenericPlatformStorage(application)
      // Makes sure the general and global file folders, and the downloads and playback_downloads
      // subfolders, exist before the platform storage is published on the helper.
      GenericPlatformStorage.ensureFolderState(platformStorage.mGeneralFileDir)
      GenericPlatformStorage.ensureFolderState(platformStorage.mGlobalFileDir)
      GenericPlatformStorage.ensureFolderState(File(platformStorage.mGeneralFileDir, "downloads"))
      GenericPlatformStorage.ensureFolderState(File(platformStorage.mGeneralFileDir, "playback_downloads"))
      storageHelper.mPlatformStorage = platformStorage
      storageHelper.disableMediaScanning(platformStorage.mGeneralFileDir.parentFile)
      // Slot detection and the default path set are written under the same lock that
      // ExternalStorageDiscoveryTask uses. With no slot, every external path is absent and the
      // state is UNAVAILABLE. With a slot, the paths object stays as constructed.
      synchronized(storageHelper.mExternalStorageStateLock) {
        storageHelper.mIsSDCardSlotPresent = storageHelper.mSecondaryStorageUtils.isSDCardSlotPresent()
        val paths = StorageHelper.ExternalStoragePaths(false)
        storageHelper.mExternalStoragePaths = paths
        val isSDCardSlotPresent = storageHelper.mIsSDCardSlotPresent
        if (!isSDCardSlotPresent) {
          paths.mExternalStoragePath = Optional.absent()
          paths.mExternalStoragePathIfWritable = Optional.absent()
          paths.mExternalStorageDownloadPath = Optional.absent()
          paths.mExternalStoragePlaybackDownloadPath = Optional.absent()
          paths.mExternalStorageState = StorageHelper.ExternalStoragePaths.ExternalStorageState.UNAVAILABLE
        }
        DLog.logf("StorageHelper: An SD card slot has %s",
          if (isSDCardSlotPresent) "been detected" else "not been detected yet")
      }
      val storageStatusReceiver = ExternalStorageStatusChangeReceiver()
      storageHelper.mExternalStorageStatusChangeReceiver = storageStatusReceiver
      // Media mount broadcasts carry a file: data URI, and a filter without a matching data scheme
      // would not receive them.
      val mediaActions = arrayOf("android.intent.action.MEDIA_MOUNTED", "android.intent.action.MEDIA_UNMOUNTED")
      val mediaFilter = IntentFilter()
      for (action in mediaActions) {
        mediaFilter.addAction(action)
        mediaFilter.addDataScheme("file")
      }
      application.registerReceiver(storageStatusReceiver, mediaFilter)
      // Both executors get one thread and the given trace level; only the trash-bin executor calls
      // allowCoreThreadExpiry.
      val discoverExecutorBuilder = ScheduledExecutorBuilder.newBuilderFor(storageHelper, "DiscoverExternalStorage")
      discoverExecutorBuilder.withFixedThreadPoolSize(1)
      discoverExecutorBuilder.withProfilerTraceLevel(traceLevel)
      storageHelper.mDiscoverExternalStorageExecutor = discoverExecutorBuilder.build()
      val clearTrashBinExecutorBuilder = ExecutorBuilder.newBuilderFor(storageHelper, "clearTrashBin")
      clearTrashBinExecutorBuilder.withFixedThreadPoolSize(1)
      clearTrashBinExecutorBuilder.withProfilerTraceLevel(traceLevel)
      clearTrashBinExecutorBuilder.allowCoreThreadExpiry()
      storageHelper.mClearTrashBinExecutor = clearTrashBinExecutorBuilder.build()
      // Published under the state lock, so ExternalStorageDiscoveryTask, which reads it under that
      // lock once the latch completes, finds it present.
      synchronized(storageHelper.mExternalStorageStateLock) {
        storageHelper.mDiscoverSdCardStatusTask = Optional.of(storageHelper.DiscoverSdCardStatusTask())
      }
      // Completing here releases ExternalStorageDiscoveryTask, which waits on this latch before
      // reading the discovery task published above.
      storageHelper.mInitializationLatch.complete()
      // Runs after the latch completes and clears the delete folder inside the general file
      // directory; the cast holds because mPlatformStorage was set to a GenericPlatformStorage
      // above.
      storageHelper.clearTrashBin(
        File((storageHelper.mPlatformStorage as GenericPlatformStorage).mGeneralFileDir, "delete"))

      // Tasks registered on these shared components before the main-looper block runs are picked
      // up there. mBlockingCalls is counted into the latch that the caller waits on before
      // signalling app initialization.
      val components : PlayerApplicationComponents =
        PlayerApplicationComponents.SingletonHolder.INSTANCE
      components.addBackgroundInitializationCall(
        AssociateTagProviderInitializationTask, "AssociateTagProviderProxy"
      )
      // The context is stored and the dependencies latch completed before initialize is
      // registered, so the blocking call finds its context already set.
      val aloysiusReportingExtensions = AloysiusReportingExtensions.SingletonHolder.INSTANCE
      aloysiusReportingExtensions.mDependenciesLatch.start(30L, TimeUnit.SECONDS)
      Preconditions.checkNotNull(context1, "context")
      aloysiusReportingExtensions.mContext = context1
      aloysiusReportingExtensions.mDependenciesLatch.complete()
      components.addBlockingInitializationCall(
        aloysiusReportingExtensions::initialize,
        "AloysiusReportingExtensions"
      )
      val eventManager = EventManager.Holder.sInstance
      // Initialize EventManager with context for creating DB
      eventManager.mDependenciesLatch.start(30L, TimeUnit.SECONDS)
      Preconditions.checkNotNull(context1, "context")
      eventManager.mContext = context1
      eventManager.mDependenciesLatch.complete()
      // The event persistence is built inside a blocking call, between the start and complete of
      // the event manager's initialization latch. The QoS cleanup below waits on that latch before
      // touching mEventPersistence.
      components.addBlockingInitializationCall({
        eventManager.mInitializationLatch.start(120L, TimeUnit.SECONDS)
        eventManager.mEventPersistence =
          DBEventPersistance(eventManager.mContext, eventManager.mCompositeFactory)
        eventManager.mInitializationLatch.complete()
      }, "EventManager")

      // The post-manifest service gets a no-op client, which is set between the start and complete
      // of its init latch.
      val postManifestService = PostManifestService.Holder.INSTANCE
      val postManifestServiceClient = PostManifestNoOpServiceClient()
      postManifestService.mInitLatch.start(30L, TimeUnit.SECONDS)
      Preconditions.checkNotNull(postManifestServiceClient, "postManifestServiceClient")
      postManifestService.mServiceClient = postManifestServiceClient
      postManifestService.mInitLatch.complete()

      // Runs in the background and first waits for the media system to finish initializing, which
      // this callable starts further down after storage discovery completes. It then connects the
      // download manager to the DRM provider, the event reporter factory, the download executors,
      // and the trickplay and subtitle plugins. NoopDownloadReporter is used when no reporter is
      // present.
      components.addBackgroundInitializationCall(
        {
          mediaSystem.mInitializationLatch.waitOnInitializationUninterruptibly()
          mediaSystem.mInitializationLatch.waitOnInitializationUninterruptibly()
          val playbackDownloadPlayreadyManager: PlaybackDownloadPlayreadyManager = PlaybackDownloadPlayreadyManager(
            (mediaSystem.mMediaSystemComponent as DaggerMediaSystem_MediaSystemComponent)
              .provideBaseDrmSystemProvider.get()
          )
          mediaSystem.mInitializationLatch.waitOnInitializationUninterruptibly()
          val eventReporterFactory : EventReporterFactory =
            (mediaSystem.mMediaSystemComponent as DaggerMediaSystem_MediaSystemComponent).getEventReporterFactory()
          mediaSystem.mInitializationLatch.waitOnInitializationUninterruptibly()
          val aloysiusDownloadReporter : AloysiusDownloadReporter? =
            mediaSystem.mAloysiusInitializer.getAloysiusDownloadReporter().orNull() as AloysiusDownloadReporter?
          val downloadService: PrioritizingDownloadService? =
            PrioritizingDownloadService.SingletonHolder.INSTANCE
          PlaybackDownloads.Holder.sInstance.mPlaybackDownloadManager
            .initializeWithMediaComponents(
              eventReporterFactory,
              playbackDownloadPlayreadyManager,
              mediaSystem.getPlaybackDownloadExecutorFactory(),
              ImmutableList.of<Provider<out ContentFetcherPlugin>>(
                TrickplayPlugin.PluginProvider(application.applicationContext, downloadService),
                SubtitleContentPlugin.PluginProvider(downloadService)
              ),
              aloysiusDownloadReporter ?: NoopDownloadReporter()
            )
        },
        "PlaybackDownloads:Execution"
      )
      // Registered as a blocking call, unlike the media-component wiring above, which is
      // registered as a background call.
      components.addBlockingInitializationCall(
        PlaybackDownloadsPersistenceInitializationTask, "PlaybackDownloads:Persistence"
      )
      // Acts only when the QoS config flag is set. It waits for the event manager's persistence,
      // then holds the event manager lock and the persistence lock, in that order, while the
      // database helper cleans up stored events.
      components.addBackgroundInitializationCall({
        // Drop persisted QoS events when configured for the SDK player
        if (QoSConfig.INSTANCE.mShouldDropQoSEventsForSdkPlayer.getValue()) {
          eventManager.mInitializationLatch.waitOnInitializationUninterruptibly()
          DLog.logf("Dropping any enqueued QoS events...")
          synchronized(eventManager) {
            eventManager.mInitializationLatch.checkInitialized()
            val eventPersistence = eventManager.mEventPersistence as DBEventPersistance
            synchronized(eventPersistence) {
              eventPersistence.mDBOpenHelperSupplier.get().cleanupDB()
            }
          }
        }
      }, "LegacyQos:Cleanup")
      // Run the core initialization on the main thread
      val mainHandler = Handler(context1.mainLooper)
      // The posted block runs on the context's main looper. Meanwhile the caller continues and
      // then waits on mWaitForAsyncInitializationToStart, which the block's finally counts down.
      mainHandler.post{
        val preInitializeTrace = Profiler.beginTrace(
          Profiler.TraceLevel.CRITICAL, "ApplicationComponents:preInitializeWithValidContext")

        val configRegistry = ConfigRegistry.SingletonHolder.sInstance
        Preconditions.checkNotNull(application, "context")
        // The config registry and session manager receive the application before network setup;
        // the session retriever initializes between the start and complete of the session latch.
        configRegistry.mAppContext = application

        val serviceSessionManager = ServiceSessionManager.SingletonHolder.sInstance
        serviceSessionManager.mInitializationLatch.start(30L, TimeUnit.SECONDS)
        val sessionTrace = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, "SessionMetric-Initialization")
        serviceSessionManager.mSessionRetriever.initialize(application)
        Profiler.endTrace(sessionTrace)
        serviceSessionManager.mInitializationLatch.complete()

        // Configure and initialize Connectivity manager
        val networkConnectionManager = NetworkConnectionManager.SingletonHolder.sInstance
        Preconditions.checkNotNull(application, "context")
        networkConnectionManager.mInitializationLatch.start(30L, TimeUnit.SECONDS)
        val appContext = application.applicationContext
        networkConnectionManager.mConnectivityManager =
          appContext.getSystemService("connectivity") as ConnectivityManager?
        networkConnectionManager.mTelephonyManager =
          appContext.getSystemService("phone") as TelephonyManager?
        networkConnectionManager.mWifiManager =
          appContext.getSystemService("wifi") as WifiManager?
        networkConnectionManager.mHandler = Handler(Looper.getMainLooper())
        // The network info TTL is read from config, converted to long, and stored before the
        // network latch completes.
        networkConnectionManager.mNetworkInfoTtlMillis =
          networkConnectionManager.mConfig.mNetworkInfoTtlMillis.getValue().toLong()
        networkConnectionManager.mInitializationLatch.complete()
        // The start-up config is fetched each time the network comes up; the media system waits
        // for the first fetch to be saved.
        networkConnectionManager.registerListener(
          PlayerAppStartupConfigSynchronizer.SingletonHolder.INSTANCE.ConnectionChangeListener())
        // Every service request reports to the metrics debugger, which also keeps the network
        // changes.
        val metricsDebugger = MetricsDebugger.SingletonHolder.sInstance
        metricsDebugger.mInitLatch.start(30L, TimeUnit.SECONDS)
        networkConnectionManager.registerListener(metricsDebugger.DebugConnectionChangeListener())
        metricsDebugger.mInitLatch.complete()
        appContext.registerReceiver(
          networkConnectionManager.ConnectivityChangeReceiver(),
          IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        )
        // The first network info refresh is requested only after the connectivity receiver and
        // both listeners are in place.
        networkConnectionManager.refreshNetworkInfoAsync()

        val serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE
        val serviceTypesFrameworkProxy = ApplicationComponentsBase.ServiceTypesFrameworkProxy()
        // getAndSet(true) returns the previous flag, so a second initialization fails checkState
        // with an IllegalStateException naming the proxy class; the delegate is set only on the
        // first pass.
        synchronized(serviceTypesProxy) {
          Preconditions.checkState(
            !serviceTypesProxy.mIsInitialized.getAndSet(true),
            "Initialization of %s cannot be invoked more than once",
            serviceTypesProxy.javaClass.simpleName
          )
          Preconditions.checkNotNull(serviceTypesFrameworkProxy, "serviceTypesProxyDelegate")
          serviceTypesProxy.mServiceTypesProxyDelegate = serviceTypesFrameworkProxy
        }

        // Register activity lifecycle callbacks on the App
        val currentActivityTracker = CurrentActivityTracker.mInstance
        Preconditions.checkNotNull(application, "application")
        // Attaches the tracker's lifecycle listener to the application, so it receives lifecycle
        // events of activities from this point on.
        application.registerActivityLifecycleCallbacks(currentActivityTracker.mLifecycleListener)

        Profiler.endTrace(preInitializeTrace)

        val initParams: PlayerApplicationComponents.InitParams =
          PlayerApplicationComponents.InitParams(application, deviceId, deviceTypeId)
        Preconditions.checkNotNull(initParams, "initParams")

        // All weblabs are treated as absent through a no-op proxy.
        WeblabClientProxyProvider.Holder.INSTANCE.initialize(NoOpWeblabClientProxy())

        // Do all pre-initialization required and prepare for async init
        components.preInitialize(initParams)

        // Atomically mark initialization started, and fail if already started
        if (components.mInitializationStarted.getAndSet(true)) {
          throw IllegalStateException("Async initialization can only be called once")
        }

        // Collect the core initialization tasks
        val asyncInitializationTasks = components.initializeCoreTasks(initParams)

        // Initialize space to wait for all init tasks
        val blockingInitializationCallsFinished =
          CountDownLatch(asyncInitializationTasks.size + components.mBlockingCalls.size)

        // Create a thread pool for background initialization
        val initExecutorBuilder = ExecutorBuilder.newBuilderFor(components)
        // Four threads serve the core tasks and the blocking calls, and the same executor is also
        // passed to startFullInitializationAsyncInner.
        initExecutorBuilder.withFixedThreadPoolSize(4)
        val initExecutor = initExecutorBuilder.build()
        try {
          for (task in asyncInitializationTasks) {
            initExecutor.execute(
              ApplicationComponentsBase.InitializeRunnable(
                task, Optional.of(blockingInitializationCallsFinished)
              )
            )
          }
          // Stored before the finally releases the caller, so the caller's later await on this
          // field sees this latch.
          components.mBlockingInitializationCallsFinished = blockingInitializationCallsFinished
          for (task in components.mBlockingCalls) {
            initExecutor.execute(
              ApplicationComponentsBase.InitializeRunnable(
                task, Optional.of(blockingInitializationCallsFinished)
              )
            )
          }
          components.startFullInitializationAsyncInner(
            initExecutor, blockingInitializationCallsFinished
          )
        } finally {
          // No further tasks are scheduled to the executor
          initExecutor.shutdown()

          // Let the waiting caller continue
          components.mWaitForAsyncInitializationToStart.countDown()
        }
      }
      // Wait for the start of asynchronous initialization
      Uninterruptibles.awaitUninterruptibly(components.mWaitForAsyncInitializationToStart)

      // Wait for the blocking calls to complete
      Uninterruptibles.awaitUninterruptibly(components.mBlockingInitializationCallsFinished)

      // Signal App initialization via tracker
      val appInitializationTracker = AppInitializationTracker.SingletonHolder.sInstance
      // Reached only after the blocking-calls latch opens, and marks app initialization for
      // anything waiting on the tracker's latch.
      appInitializationTracker.mAppInitializationLatch.countDown()

      // Release the activity latch from a separate thread
      val releaseTask = AppInitializationTrackerReleaseTask(appInitializationTracker)
      ProfiledThread(releaseTask, "ReleaseActivityLatchFromAppOnDelay").start()
    }

    // Waits for ExternalStorageDiscoveryTask, submitted near the top, to complete the external
    // storage latch after it registers its listener and queues discovery.
    StorageHelper.Holder.sInstance.mExternalStorageInitializationLatch.waitOnInitializationUninterruptibly()

    // Start the media system initialization once, on its own thread
    synchronized(mediaSystem.mStartInitializationLock) {
      // The flag is read and set under the same lock, so concurrent callers start at most one
      // initialization thread; the flag is set after the thread starts.
      if (!mediaSystem.mHasInitializationStarted) {
        val runInitialization = ReentrantInitializerRunInitialization(mediaSystem)
        val label = String.format(Locale.US, "%s:%s", "Initialize", mediaSystem.javaClass.simpleName)
        Preconditions.checkNotNull(runInitialization, "runnable")
        Preconditions.checkNotNull(label, "label")
        ProfiledThread(runInitialization, label).start()
        mediaSystem.mHasInitializationStarted = true
      }
    }
    // Everything below reads media system components, so it waits for that initialization to
    // finish.
    mediaSystem.mInitializationLatch.waitOnInitializationUninterruptibly()
    // Runs only when the core dependencies report initialized at this point. The download root
    // prefix is the app's uid as a decimal string; for example, uid 10123 gives "10123".
    if (mediaSystemDependencies.isInitialized()) {
      val applicationUid: String =
        app.applicationContext.applicationInfo.uid.toString()
      val locationConfig = PlaybackDownloads.Holder.sInstance.getLocationConfig()
      Preconditions.checkNotNull(applicationUid, "rootPrefix")
      locationConfig.mPlaybackDownloadRootPrefix = applicationUid
      // The manager's own initialize runs before it is connected to media components. An
      // InitializationException from this block is reported to the app initialization tracker
      // instead of leaving call(), while other exceptions propagate.
      try {
        PlaybackDownloads.Holder.sInstance.mPlaybackDownloadManager.initialize()
        mediaSystem.mInitializationLatch.waitOnInitializationUninterruptibly()
        val playbackDownloadPlayreadyManager = PlaybackDownloadPlayreadyManager(
          (mediaSystem.mMediaSystemComponent as DaggerMediaSystem_MediaSystemComponent)
            .provideBaseDrmSystemProvider.get()
        )
        mediaSystem.mInitializationLatch.waitOnInitializationUninterruptibly()
        val eventReporterFactory: EventReporterFactory =
          (mediaSystem.mMediaSystemComponent as DaggerMediaSystem_MediaSystemComponent).getEventReporterFactory()
        mediaSystem.mInitializationLatch.waitOnInitializationUninterruptibly()
        val aloysiusDownloadReporter: AloysiusDownloadEventReporter? =
          mediaSystem.mAloysiusInitializer.getAloysiusDownloadReporter()
            .orNull() as AloysiusDownloadReporter?
        val appContext = app.applicationContext
        val downloadService: PrioritizingDownloadService? =
          PrioritizingDownloadService.SingletonHolder.INSTANCE
        PlaybackDownloads.Holder.sInstance.mPlaybackDownloadManager
          .initializeWithMediaComponents(
            eventReporterFactory,
            playbackDownloadPlayreadyManager,
            mediaSystem.getPlaybackDownloadExecutorFactory(),
            ImmutableList.of<Provider<out ContentFetcherPlugin>>(
              TrickplayPlugin.PluginProvider(appContext, downloadService),
              SubtitleContentPlugin.PluginProvider(downloadService)
            ),
            aloysiusDownloadReporter ?: NoopDownloadReporter()
          )
      } catch (e: InitializationException) {
        AppInitializationTracker.SingletonHolder.sInstance.notifyInitializationError(e)
      }
    }

    // The elapsed time covers all of call(), including every wait, and is logged in milliseconds;
    // the same impl that was passed in is returned.
    stopwatch.stop()
    DLog.logf(
      "PlayerApplicationInitializer.init() version %s call completed in Ms : %s",
      impl.getVersion(),
      stopwatch.elapsed(TimeUnit.MILLISECONDS)
    )
    return impl
  }
}
