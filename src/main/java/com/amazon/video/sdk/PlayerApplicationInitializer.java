/*
 * Sets up the player SDK's process-wide singletons at application start, mostly by assigning their
 * fields directly between start and complete calls on each one's initialization latch.
 * preInitialize does the synchronous setup on the calling thread. It then hands four
 * initialization tasks, plus the components' blocking calls, to a four-thread pool that shares one
 * countdown latch. Downloads come up in two stages: initDownloadManager builds the download
 * delegate once identity is ready, and initDownloadManagerMediaComponents waits on that stage's
 * latch before attaching media-system components. Weblab, ReadyNow and associate tags get no-op
 * implementations, while auth headers and advertising data come from tenant-supplied objects.
 */
package com.amazon.video.sdk;

import amazon.android.config.ConfigRegistry;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.core.ApplicationComponentsBase;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.download.DownloadExecutorFactory;
import com.amazon.avod.download.DownloadLicenseManager;
import com.amazon.avod.events.EventManager;
import com.amazon.avod.experiments.NoOpWeblabClientProxy;
import com.amazon.avod.experiments.WeblabClientProxyProvider;
import com.amazon.avod.http.PlaybackAuthProvider;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.DaggerMediaSystem_MediaSystemComponent;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.mobileads.AdvertisingIdCollector;
import com.amazon.avod.media.downloadservice.internal.PrioritizingDownloadService;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.playback.core.PlayerApplicationComponents;
import com.amazon.avod.purchase.AssociateTagProviderProxy;
import com.amazon.avod.purchase.NoOpAssociateTagProvider;
import com.amazon.avod.qos.QoSConfig;
import com.amazon.avod.readynow.NoOpReadyNowCommunicator;
import com.amazon.avod.readynow.ReadyNowFacilitator;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.session.ServiceSessionManager;
import com.amazon.avod.session.perf.SessionTags;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.userdownload.ClientDownloadEventReporter;
import com.amazon.avod.userdownload.Downloads;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.internal.AppUidManager;
import com.amazon.avod.userdownload.internal.DefaultDownloadManager;
import com.amazon.avod.userdownload.internal.DownloadEnabledStatus;
import com.amazon.avod.userdownload.internal.DownloadManagerFactory;
import com.amazon.avod.userdownload.internal.DownloadQueueManager;
import com.amazon.avod.userdownload.internal.DownloadSharedComponents;
import com.amazon.avod.userdownload.internal.OrphanedDownloadsManager;
import com.amazon.avod.userdownload.internal.PauseTokenVendor;
import com.amazon.avod.userdownload.internal.UserDownloadDiskPersistence;
import com.amazon.avod.userdownload.internal.UserDownloadExecutor;
import com.amazon.avod.userdownload.internal.UserDownloadNotifier;
import com.amazon.avod.userdownload.internal.UserDownloadPersistence;
import com.amazon.avod.util.ApplicationVisibilityTracker;
import com.amazon.avod.util.CurrentActivityTracker;
import com.amazon.avod.util.DLog;
import com.amazon.video.sdk.avod.playbackclient.subtitle.download.SubtitleContentPlugin;
import com.amazon.video.sdk.avod.playbackclient.trickplay.download.TrickplayPlugin;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds no state of its own; each method reads and writes fields of shared singletons or of the
 * objects passed in.
 */
public class PlayerApplicationInitializer {
    /**
     * Meant to run once per PlayerApplicationComponents. A second call repeats the singleton setup
     * above the guard and then fails the mInitializationStarted check. Everything up to the task
     * submission runs on the caller's thread.
     */
    static void preInitialize(PlayerApplicationComponents playerApplicationComponents, Application context, String appName, String appVersion) {
        try {
            // -------------- perf module -------------- //
            final TraceKey initTraceKey = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, "ApplicationComponents:preInitializeWithValidContext");

            // -------------- amazon.android.config.ConfigRegistry -------------- //
            final ConfigRegistry configRegistry = ConfigRegistry.SingletonHolder.sInstance;
            // Checked before the context is stored anywhere, so a null application fails here with
            // a NullPointerException before any manager is touched.
            Preconditions.checkNotNull(context, "context");
            configRegistry.mAppContext = context;

            // -------------- ServiceSessionManager -------------- //
            final ServiceSessionManager serviceSessionManager = ServiceSessionManager.SingletonHolder.sInstance;
            // The latch gets a 30-second limit and is completed right after the retriever runs, so
            // it brackets exactly the session retriever's initialization, which is also timed
            // under its own trace key.
            serviceSessionManager.mInitializationLatch.start(30L, TimeUnit.SECONDS);
            final TraceKey sessionTraceKey = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, SessionTags.TRACE_INITIALIZATION);
            serviceSessionManager.mSessionRetriever.initialize(context);
            Profiler.endTrace(sessionTraceKey);
            serviceSessionManager.mInitializationLatch.complete();

            // -------------- NetworkConnectionManager -------------- //
            final NetworkConnectionManager networkConnectionManager = NetworkConnectionManager.getInstance();
            Preconditions.checkNotNull(context, "context");
            networkConnectionManager.mInitializationLatch.start(30L, TimeUnit.SECONDS);
            final Context applicationContext = context.getApplicationContext();
            networkConnectionManager.mConnectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            networkConnectionManager.mTelephonyManager = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
            networkConnectionManager.mWifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
            // Bound to the main looper, so work the manager posts through this handler runs on the
            // UI thread whichever thread called preInitialize.
            networkConnectionManager.mHandler = new Handler(Looper.getMainLooper());
            // The time-to-live is copied from config once as a plain long, so later config changes
            // do not reach this field.
            networkConnectionManager.mNetworkInfoTtlMillis = networkConnectionManager.mConfig.mNetworkInfoTtlMillis.getValue().longValue();
            // Completed before the receiver is registered and the first refresh is queued, so both
            // can rely on the fields assigned above.
            networkConnectionManager.mInitializationLatch.complete();
            applicationContext.registerReceiver(networkConnectionManager.new ConnectivityChangeReceiver(),
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            networkConnectionManager.mInitializationLatch.checkInitialized();
            // Queues a refresh on the manager's own executor, so network state is fetched without
            // waiting for the first connectivity broadcast.
            networkConnectionManager.mRefreshExecutor.execute(networkConnectionManager.mRefreshRunnable);

            // -------------- ServiceTypeProxy -------------- //
            ServiceTypesProxy.SingletonHolder.INSTANCE.initialize(new ApplicationComponentsBase.ServiceTypesFrameworkProxy());

            // -------------- CurrentActivityTracker -------------- //
            final CurrentActivityTracker tracker = CurrentActivityTracker.mInstance;
            Preconditions.checkNotNull(context, "application");
            // The tracker's listener is registered on the Application, so it receives lifecycle
            // callbacks for activities from this point on; earlier events are not replayed.
            context.registerActivityLifecycleCallbacks(tracker.mLifecycleListener);

            // Ended here, so this trace covers only the synchronous setup above and not the
            // asynchronous tasks started below.
            Profiler.endTrace(initTraceKey);

            final PlayerApplicationComponents.InitParams params = new PlayerApplicationComponents.InitParams(context, appName, appVersion);
            Preconditions.checkNotNull(params, "initParams");

            // All weblabs are treated as absent through a no-op proxy.
            final NoOpWeblabClientProxy weblabClientProxy = new NoOpWeblabClientProxy();
            DLog.logf("No-op initialization of weblab client proxy provider");
            // Installed into the provider singleton before the initialization tasks below are
            // submitted.
            WeblabClientProxyProvider.Holder.INSTANCE.initialize(weblabClientProxy);

            // getAndSet returns the old value, so only the first call sees false and proceeds; a
            // later call throws IllegalStateException, which the outer catch rethrows unchanged.
            if (playerApplicationComponents.mInitializationStarted.getAndSet(true)) {
                throw new IllegalStateException("Async initialization can only be called once");
            }

            // Submission order is device properties, session, service client, identity, but they
            // run on a four-thread pool, so they can finish in any order.
            final ImmutableList<ApplicationComponentsBase.InitializationTask> asyncInitializationTasks = ImmutableList
                    .of(new PlayerApplicationComponents.InitializeDeviceProperties(params), new PlayerApplicationComponents.InitializeSession(),
                            new PlayerApplicationComponents.InitializeServiceClient(params.mContext), new PlayerApplicationComponents.InitializeIdentity());

            // The latch count covers every runnable submitted below: four fixed tasks plus each
            // blocking call. With two blocking calls, for example, the count is 4 + 2 = 6, so if
            // each runnable counts down once, the latch opens only after all six have run.
            final int numTasks = asyncInitializationTasks.size() + playerApplicationComponents.mBlockingCalls.size();
            final CountDownLatch countDownLatch = new CountDownLatch(numTasks);

            final ExecutorBuilder executorBuilder = ExecutorBuilder.newBuilderFor(playerApplicationComponents);
            // Four worker threads serve all runnables; any beyond four wait until a thread frees
            // up.
            executorBuilder.withFixedThreadPoolSize(4);
            executorBuilder.mShouldPerformTracing = false;
            final ThreadPoolExecutor asyncInitializationExecutor = executorBuilder.build();

            try {
                for (ApplicationComponentsBase.InitializationTask task : asyncInitializationTasks) {
                    asyncInitializationExecutor.execute(new ApplicationComponentsBase.InitializeRunnable(task, Optional.of(countDownLatch)));
                }
                // Published before the blocking calls are submitted, and it is the same latch the
                // four async tasks use, so waiting on mBlockingInitializationCallsFinished waits
                // for both groups, not just the blocking calls.
                playerApplicationComponents.mBlockingInitializationCallsFinished = countDownLatch;
                for (ApplicationComponentsBase.InitializationTask blockingCall : playerApplicationComponents.mBlockingCalls) {
                    asyncInitializationExecutor.execute(new ApplicationComponentsBase.InitializeRunnable(blockingCall, Optional.of(countDownLatch)));
                }
                // Receives the same executor and latch; anything it submits must be submitted
                // before it returns, because the finally block then shuts the executor down, and a
                // shut-down ThreadPoolExecutor rejects new tasks.
                playerApplicationComponents.startFullInitializationAsyncInner(asyncInitializationExecutor, countDownLatch);
            } finally {
                // shutdown does not cancel queued or running runnables; they still run, and the
                // pool's threads end once the queue drains.
                asyncInitializationExecutor.shutdown();
                // Counted down in finally, so threads waiting for initialization to start are
                // released even when a submission throws.
                playerApplicationComponents.mWaitForAsyncInitializationToStart.countDown();
            }
        } catch (final Throwable t) {
            // Any Throwable, checked exceptions and Errors included, leaves unwrapped; rethrow
            // throws before it can return, and the throw keyword only satisfies the compiler's
            // flow analysis.
            throw PlayerApplicationInitializer.<RuntimeException>rethrow(t);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so no cast is performed and the
        // original object is thrown as is.
        throw (T) thrown;
    }

    /**
     * Does nothing unless the config flag for dropping SDK-player QoS events is true. When it is,
     * the call blocks until the event manager's latch completes, using the uninterruptible wait.
     */
    static void cleanUpQoSEvents(final EventManager eventManager) throws InitializationException {
        if (QoSConfig.INSTANCE.mShouldDropQoSEventsForSdkPlayer.getValue().booleanValue()) {
            // Await QoS initialization before clearing QoS events.
            eventManager.mInitializationLatch.waitOnInitializationUninterruptibly();

            DLog.logf("Dropping any enqueued QoS events...");

            eventManager.cleanUpEvents();
        }
    }

    /**
     * First download stage: blocks until user and device identity are ready, brings up ReadyNow in
     * disabled form together with the app-uid table, then builds and installs the download
     * delegate. initDownloadManagerMediaComponents waits on the latch completed at the end of this
     * method.
     */
    static void initDownloadManager(final Context context, final Application application) throws InitializationException {
        // Wait for the user identity and the device identity to be initialized.
        MediaSystemSharedDependencies.SingletonHolder.sInstance.getIdentityShim().waitOnInitializationUninterruptibly();
        MediaSystemSharedDependencies.SingletonHolder.sInstance.getDeviceIdentity().waitOnInitialized();

        // -------------- ReadyNow (disabled) -------------- //
        final ReadyNowFacilitator readyNowFacilitator = Downloads.Holder.sInstance.mReadyNowFacilitator;
        final NoOpReadyNowCommunicator readyNowCommunicator = new NoOpReadyNowCommunicator();
        readyNowFacilitator.mInitializationLatch.start(60L, TimeUnit.SECONDS);

        final AppUidManager appUidManager = readyNowFacilitator.mAppUidManager;
        Preconditions.checkNotNull(context, "context");
        appUidManager.mInitializationLatch.start(60L, TimeUnit.SECONDS);
        Preconditions.checkNotNull(context, "context");
        appUidManager.mContext = context;
        appUidManager.mPackageManager = context.getPackageManager();
        appUidManager.mAIVPackageName = appUidManager.mContext.getPackageName();
        // Seeds the uid-to-package map with this process's own uid and package name before the
        // external owners are looked up.
        appUidManager.mOwningAppUidMap.put(android.os.Process.myUid(), appUidManager.mAIVPackageName);
        for (final Object owner : AppUidManager.KNOWN_EXTERNAL_DOWNLOAD_OWNERS) {
            final String packageName = (String) owner;
            try {
                // Each known external owner is looked up by package name. A package that is not
                // installed raises NameNotFoundException, which is logged and skipped, so the map
                // holds this app plus only the installed owners.
                final ApplicationInfo applicationInfo = appUidManager.mPackageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                appUidManager.mOwningAppUidMap.put(applicationInfo.uid, packageName);
                DLog.logf("App uid : %s packageName : %s", Integer.valueOf(applicationInfo.uid), packageName);
            } catch (final PackageManager.NameNotFoundException e) {
                DLog.warnf("Cannot find application info for %s", packageName);
            }
        }
        // Completed only after the loop, so the uid map is fully populated when this latch
        // completes.
        appUidManager.mInitializationLatch.complete();

        Preconditions.checkNotNull(readyNowCommunicator, "readyNowCommunicator");
        readyNowFacilitator.mReadyNowCommunicator = readyNowCommunicator;
        // The user is read before waiting on the shared dependencies' latch, and it is used only
        // by validateUserForReadyNow in the log line below.
        final Optional<User> currentUser = readyNowFacilitator.mMediaSystemSharedDependencies.getIdentityShim().getCurrentUser();
        readyNowFacilitator.mMediaSystemSharedDependencies.mInitializationLatch.waitOnInitializationUninterruptibly();
        // The first logged flag is the constant false; the other three values are computed only
        // for this log and do not affect the outcome, since ReadyNow is disabled just below
        // regardless.
        DLog.logf("DWNLD RN Disabling readyNow support: ReadyNow supported : %b ReadyNow supported for user: %b Installed : %b  Kids Edition flag : %b",
                Boolean.valueOf(false), Boolean.valueOf(readyNowFacilitator.validateUserForReadyNow(currentUser)),
                Boolean.valueOf(readyNowFacilitator.mAppUidManager.isReadyNowInstalled()),
                Boolean.valueOf(readyNowFacilitator.mMediaSystemSharedDependencies.getDeviceIdentity().isKidsEditionDevice()));
        // Disables ReadyNow on the communicator installed above, then installs a fresh no-op
        // communicator and initializes it with the facilitator's event reporter before the latch
        // completes.
        readyNowFacilitator.mReadyNowCommunicator.setReadyNowEnabled(false);
        readyNowFacilitator.mReadyNowCommunicator = new NoOpReadyNowCommunicator();
        readyNowFacilitator.mReadyNowCommunicator.initialize(readyNowFacilitator.mUserDownloadEventReporter);
        readyNowFacilitator.mInitializationLatch.complete();
        // Registered only after the facilitator's latch has completed.
        ApplicationVisibilityTracker.Holder.sInstance.addAppVisibilityListenerWithImmediateCallback(readyNowFacilitator.new AIVAppStateListener(),
                0L);

        // -------------- Download manager -------------- //
        final UserDownloadManager downloadManager = Downloads.Holder.sInstance.mDownloadManager;
        Preconditions.checkNotNull(application, "context");
        // The 120-second latch is completed only at the end, after the delegate is assigned and
        // initialized, so all of the construction below happens inside it.
        downloadManager.mInitializationLatch.start(120L, TimeUnit.SECONDS);
        final UserDownloadNotifier downloadNotifier = downloadManager.mUserDownloadNotifier;
        downloadNotifier.mInitializationLatch.start(30L, TimeUnit.SECONDS);
        // The WaitOnInitialization runnable receives the download manager itself and is queued on
        // the listener executor before the notifier's latch completes.
        downloadNotifier.mDownloadListenerExecutor.execute(new UserDownloadNotifier.WaitOnInitialization(downloadManager));
        downloadNotifier.mInitializationLatch.complete();

        final DownloadManagerFactory downloadManagerFactory = downloadManager.mDownloadManagerFactory.get();
        final UserDownloadPersistence persistence = new UserDownloadPersistence(downloadManagerFactory.mSharedComponents.mStorageHelper,
                new UserDownloadDiskPersistence());
        final DownloadSharedComponents sharedComponents = downloadManagerFactory.mSharedComponents;
        // One pause-token vendor, one enabled-status object and one persistence instance are
        // shared by the queue manager and the executor, so both work on the same pause and enabled
        // state.
        final PauseTokenVendor pauseTokenVendor = new PauseTokenVendor();
        final DownloadEnabledStatus downloadEnabledStatus = new DownloadEnabledStatus();
        final DownloadQueueManager queueManager = new DownloadQueueManager(persistence, sharedComponents.mQueueConfig,
                sharedComponents.mConnectionManager, sharedComponents.mDownloadSharing, sharedComponents.mMediaSystemSharedDependencies,
                downloadEnabledStatus, pauseTokenVendor);
        final UserDownloadExecutor downloadExecutor = new UserDownloadExecutor(persistence, sharedComponents.mDownloadNotifier,
                sharedComponents.mAvailabilityCache, sharedComponents.mDownloadSharing, queueManager, sharedComponents.mEventReporter,
                sharedComponents.mLocationConfig, pauseTokenVendor, downloadEnabledStatus, sharedComponents.mQueueConfig,
                sharedComponents.mStorageHelper, sharedComponents.mMediaSystemSharedDependencies, downloadManagerFactory.mReadyNowFacilitator,
                sharedComponents.mAppUidManager, application, downloadManagerFactory.mSessionNotificationManager.get());
        // Built on the same persistence instance as the queue manager, executor and default
        // manager.
        final OrphanedDownloadsManager orphanedDownloadsManager = new OrphanedDownloadsManager(persistence,
                sharedComponents.mMediaSystemSharedDependencies, sharedComponents.mStorageHelper);
        final DefaultDownloadManager defaultDownloadManager = new DefaultDownloadManager(sharedComponents, persistence, downloadExecutor,
                downloadManagerFactory.mRightsManager, downloadManagerFactory.mLicenseHelperFactory, orphanedDownloadsManager, application);
        // Assigned before initialize and before the latch completes, so by the time
        // initDownloadManagerMediaComponents gets past its wait on this latch, mDelegate is set
        // and initialized.
        downloadManager.mDelegate = defaultDownloadManager;
        defaultDownloadManager.initialize();
        downloadManager.mInitializationLatch.complete();
    }

    /**
     * Second download stage: fetches three media-system components, builds the download plugin
     * list and hands them to the delegate created by initDownloadManager. It depends on that
     * method, because it waits on the download manager's first latch and then calls mDelegate.
     */
    static void initDownloadManagerMediaComponents(final MediaSystem mediaSystem, final Application application) throws InitializationException {
        mediaSystem.mInitializationLatch.waitOnInitializationUninterruptibly();
        mediaSystem.mInitializationLatch.waitOnInitializationUninterruptibly();
        // Casts to the generated Dagger implementation to reach its provider fields directly; a
        // component of another type would throw ClassCastException here.
        final DownloadExecutorFactory downloadExecutorFactory = ((DaggerMediaSystem_MediaSystemComponent) mediaSystem.mMediaSystemComponent)
                .provideDownloadExecutorFactoryProvider.get();
        mediaSystem.mInitializationLatch.waitOnInitializationUninterruptibly();
        final DownloadLicenseManager downloadLicenseManager = ((DaggerMediaSystem_MediaSystemComponent) mediaSystem.mMediaSystemComponent)
                .provideDownloadLicenseManagerProvider.get();

        mediaSystem.mInitializationLatch.waitOnInitializationUninterruptibly();
        final EventReporterFactory eventReporterFactory = ((DaggerMediaSystem_MediaSystemComponent) mediaSystem.mMediaSystemComponent)
                .getEventReporterFactory();

        // The trickplay and subtitle plugin providers are given the same
        // PrioritizingDownloadService singleton instance.
        final ImmutableList downloadPluginFactories = ImmutableList.of(
            new TrickplayPlugin.PluginProvider(application.getApplicationContext(), PrioritizingDownloadService.SingletonHolder.INSTANCE),
            new SubtitleContentPlugin.PluginProvider(PrioritizingDownloadService.SingletonHolder.INSTANCE));
        // Finally initialize download manager
        final UserDownloadManager downloadManager = Downloads.Holder.sInstance.mDownloadManager;
        Preconditions.checkNotNull(eventReporterFactory, "eventReporterFactory");
        downloadManager.mInitializationLatch.waitOnInitializationUninterruptibly();
        // A separate media latch, distinct from mInitializationLatch: it starts only after the
        // first latch has completed and is completed once the delegate has its media components.
        downloadManager.mInitializationLatchMedia.start(120L, TimeUnit.SECONDS);
        final UserDownloadEventReporter userDownloadEventReporter = downloadManager.mUserDownloadEventReporter;
        // The standalone reporter is created with a null argument and wrapped as the QoS reporter
        // installed into the user download event reporter below.
        final ClientDownloadEventReporter clientDownloadEventReporter = new ClientDownloadEventReporter(
                eventReporterFactory.newStandaloneEventReporter(null));
        userDownloadEventReporter.mInitializationLatch.start(30L, TimeUnit.SECONDS);
        Preconditions.checkNotNull(clientDownloadEventReporter, "downloadEventReporter");
        userDownloadEventReporter.mDownloadQosReporter = clientDownloadEventReporter;
        // Completed before the delegate receives its media components, so the event reporter is
        // already set up when they are attached.
        userDownloadEventReporter.mInitializationLatch.complete();
        downloadManager.mDelegate.initializeWithMediaComponents(downloadExecutorFactory, downloadPluginFactories, downloadLicenseManager);
        downloadManager.mInitializationLatchMedia.complete();
    }

    /**
     * Installs a no-op associate-tag provider into the proxy singleton, between start and complete
     * calls on the proxy's latch with a 5-second limit.
     */
    static void initAssociateTagProvider() throws InitializationException {
        final AssociateTagProviderProxy associateTagProxy = AssociateTagProviderProxy.SingletonHolder.INSTANCE;
        final NoOpAssociateTagProvider associateTagProvider = new NoOpAssociateTagProvider();
        associateTagProxy.mInitializationLatch.start(5L, TimeUnit.SECONDS);
        Preconditions.checkNotNull(associateTagProvider, "associateTagProvider");
        associateTagProxy.mAssociateTagProvider = associateTagProvider;
        associateTagProxy.mInitializationLatch.complete();
    }

    /**
     * Passes the previous headers to the tenant AuthContext unchanged and converts its
     * InvalidSessionContextException into PlaybackAuthProvider's exception type; unchecked
     * exceptions pass through as they are.
     */
    static Map getAuthHeaders(final AuthContext context, final Map previousAuthHeaders)
            throws PlaybackAuthProvider.InvalidSessionContextException {
        try {
            return context.getHeaders(previousAuthHeaders);
        } catch (final AuthContext.InvalidSessionContextException e) {
            throw new PlaybackAuthProvider.InvalidSessionContextException();
        }
    }

    /**
     * Adapts a tenant AdConfig to AdvertisingIdCollector by reading the advertising id and opt-out
     * flag once, in the constructor.
     */
    public static class TenantAdvertisingIdCollector implements AdvertisingIdCollector {
        public final AdvertisingInfo mAdvertisingInfo;

        public TenantAdvertisingIdCollector(final AdConfig adConfig) {
            mAdvertisingInfo = new AdvertisingInfo(adConfig.getAdvertisingId(), adConfig.getOptOut());
        }

        /**
         * Returns the same object on every call without waiting; waitTime and
         * doNotTrackLimitIgnored are not used, and later changes in the AdConfig are not
         * reflected.
         */
        @Override
        public AdvertisingInfo get(final long waitTime, final boolean doNotTrackLimitIgnored) {
            return mAdvertisingInfo;
        }
    }
}
