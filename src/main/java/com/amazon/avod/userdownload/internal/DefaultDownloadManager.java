/*
 * Coordinates user downloads by wiring together a persistence store, a download executor, a rights
 * manager and a license helper, and by forwarding each public operation to one of them. Startup
 * runs in two phases that must be called in order. initialize() loads persisted downloads,
 * prepares the executor's subcomponents, checks internal content on disk, pauses the executor and
 * starts orphan cleanup. initializeWithMediaComponents() then builds the download and delete
 * thread pools, stores the license helper and lifts the pause taken in the first phase. Most other
 * methods check arguments, open a profiler trace and delegate, while license and DRM methods first
 * wait on the media latch or take the executor lock.
 */
package com.amazon.avod.userdownload.internal;

import android.app.AlarmManager;
import android.content.Context;
import android.content.IntentFilter;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.core.AppInitializationErrorCode;
import com.amazon.avod.core.AsinResolver;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.download.DownloadExecutor;
import com.amazon.avod.download.DownloadExecutorFactory;
import com.amazon.avod.download.DownloadExecutorTaskFactory;
import com.amazon.avod.download.DownloadLicenseManager;
import com.amazon.avod.drm.db.DrmPersistenceInfo;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.events.ClientEventType;
import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.data.BaseEventData;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.media.download.plugin.ContentFetcherPlugin;
import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.error.LicenseQueryException;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.Profiler.TraceLevel;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.ProfiledLock;
import com.amazon.avod.threading.Watchdog;
import com.amazon.avod.userdownload.DownloadLocationConfig;
import com.amazon.avod.userdownload.PVDownloadSessionContext;
import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.userdownload.ProgressMilestone;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadErrorConverter;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.userdownload.UserDownloadLocation;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.UserDownloadMetadata;
import com.amazon.avod.userdownload.UserDownloadRequest;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.userdownload.migration.MigrationController;
import com.amazon.avod.userdownload.migration.SharedStorageDeprecationConfig;
import com.amazon.avod.userdownload.reporting.DeletionCause;
import com.amazon.avod.userdownload.reporting.DisableCause;
import com.amazon.avod.userdownload.reporting.DrmRecordChangeType;
import com.amazon.avod.userdownload.reporting.LicenseOperationCause;
import com.amazon.avod.userdownload.reporting.MakeActiveCause;
import com.amazon.avod.userdownload.reporting.MarkAsErroredCause;
import com.amazon.avod.userdownload.reporting.PauseCause;
import com.amazon.avod.userdownload.reporting.QueueCause;
import com.amazon.avod.userdownload.reporting.RedownloadCause;
import com.amazon.avod.userdownload.reporting.RetryCause;
import com.amazon.avod.userdownload.rights.RightsManager;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.JSONUtils;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.inject.Provider;

/**
 * The default implementation of a concrete class that implements {@link DownloadManager}.
 */
public class DefaultDownloadManager implements DownloadManager {
    /**
     * Holds the persisted downloads; initialize fills its memory cache, and the query methods
     * below read from it.
     */
    @Nonnull
    public final UserDownloadPersistence mUserDownloadPersistence;
    /**
     * Taken from the shared components in the constructor rather than injected, and later handed
     * to the orphaned downloads manager.
     */
    @Nonnull
    public final UserDownloadEventReporter mDownloadEventReporter;
    /**
     * Receives the release-rights completion listener at the end of initialize and is also wired
     * into the license helper and the orphaned downloads manager.
     */
    @Nonnull
    public final RightsManager mRightsManager;
    /**
     * Supplies the config, event reporter and ready-now facilitator used to build the license
     * helper once the media phase provides a DownloadLicenseManager.
     */
    @Nonnull
    public final UserDownloadLicenseHelper.Factory mLicenseHelperFactory;
    /**
     * Provides the event reporter and the download location config used during initialize.
     */
    @Nonnull
    public final DownloadSharedComponents mSharedComponents;
    /**
     * Its executor, reporter and rights manager fields are assigned by initialize here, not by its
     * constructor, before its latch is completed.
     */
    @Nonnull
    public final OrphanedDownloadsManager mOrphanedDownloadsManager;
    /**
     * Holds most of the mutable download state; this class assigns many of its fields directly,
     * including latches, pause tokens, thread pools and the license helper.
     */
    @Nonnull
    public final UserDownloadExecutor mUserDownloadExecutor;
    /**
     * Tracks the first phase; it is completed before the retry listener and broadcast receiver are
     * registered at the end of initialize.
     */
    public final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    /**
     * Tracks the media phase under a name ending in ":Media" and is watched by the singleton
     * Watchdog; consumeRightIfNeeded blocks until it completes.
     */
    public final InitializationLatch mInitializationLatchMedia = new InitializationLatch(String.format(Locale.US,
            "%s:%s", DefaultDownloadManager.class.getSimpleName(), "Media"), Watchdog.SingletonHolder.INSTANCE);
    /**
     * Timeout for both phases of this class and both executor latches; the nested component
     * latches use 30 or 60 seconds instead.
     */
    @Nonnegative
    private static final long INITIALIZATION_TIMEOUT_SECONDS = 120;
    /**
     * Used for the application package name and for registering the retry broadcast receiver.
     */
    @Nonnull
    public final Context mContext;
    /**
     * Stays null until initializeWithMediaComponents assigns it, so readers must wait on
     * mInitializationLatchMedia before using it.
     */
    public UserDownloadLicenseHelper mUserDownloadLicenseHelper;

    /**
     * Only null-checks and stores its collaborators; no disk or system access happens until
     * initialize is called.
     */
    public DefaultDownloadManager(@Nonnull final DownloadSharedComponents sharedComponents,
            @Nonnull final UserDownloadPersistence userDownloadPersistence,
            @Nonnull final UserDownloadExecutor userDownloadExecutor,
            @Nonnull final RightsManager rightsManager,
            @Nonnull final UserDownloadLicenseHelper.Factory licenseHelperFactory,
            @Nonnull final OrphanedDownloadsManager orphanedDownloadsManager,
            @Nonnull final Context context) {
        mSharedComponents = Preconditions.checkNotNull(sharedComponents, "sharedComponents");
        // Safe to read here only because the checkNotNull on the line above has already rejected a
        // null sharedComponents.
        mDownloadEventReporter = mSharedComponents.mEventReporter;
        mUserDownloadPersistence = Preconditions.checkNotNull(userDownloadPersistence, "userDownloadPersistence");
        mUserDownloadExecutor = Preconditions.checkNotNull(userDownloadExecutor, "userDownloadExecutor");
        mRightsManager = Preconditions.checkNotNull(rightsManager, "rightsManager");
        mLicenseHelperFactory = Preconditions.checkNotNull(licenseHelperFactory, "licenseHelperFactory");
        mOrphanedDownloadsManager = Preconditions.checkNotNull(orphanedDownloadsManager, "orphanedDownloadsManager");
        mContext = Preconditions.checkNotNull(context, "context");
    }

    /**
     * Must complete before initializeWithMediaComponents, which calls checkInitialized on the
     * executor latch. A RuntimeException while reading persistence becomes an
     * InitializationException; anything thrown later propagates unchanged.
     */
    public void initialize() throws InitializationException {
        mInitializationLatch.start(INITIALIZATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);

        // Initialize the download location configuration
        final DownloadLocationConfig downloadLocationConfig = mSharedComponents.mLocationConfig;
        // The location latch is started and completed around the first call so that
        // checkInitialized below passes; the second call and the log then run with the latch
        // already complete.
        downloadLocationConfig.mInitializationLatch.start(30, TimeUnit.SECONDS);
        downloadLocationConfig.setDefaultDownloadLocationIfNeeded();
        downloadLocationConfig.mInitializationLatch.complete();

        downloadLocationConfig.mInitializationLatch.checkInitialized();
        downloadLocationConfig.setDefaultDownloadLocationIfNeeded();
        // Reads the SD-card flag only to log which storage became the default.
        DLog.logf("DWNLD Default download location is %s",
                    downloadLocationConfig.mIsDownloadToSDCard.getValue() ? "SD card" : "Internal storage");

        // Load the persisted downloads into the memory cache
        Preconditions.checkNotNull(mContext, "context");
        // The persistence latch is started before the disk store is touched and completed only
        // after the cache reference is assigned.
        mUserDownloadPersistence.mInitializationLatch.start(30, TimeUnit.SECONDS);
        final UserDownloadMemoryCache downloadsMemoryCache;
        // Disk initialization and readAll share one try, so a store that cannot be opened or read
        // aborts startup with DOWNLOAD_PERSISTENCE_NOT_READABLE before any executor state is
        // changed.
        try {
            mUserDownloadPersistence.mDiskPersistance.initialize(mContext, mSharedComponents);
            downloadsMemoryCache = mUserDownloadPersistence.mDiskPersistance.readAll();
        } catch (final RuntimeException e) {
            throw new InitializationException(AppInitializationErrorCode.DOWNLOAD_PERSISTENCE_NOT_READABLE,
                    "Unable to read downloads from persistence store", e);
        }
        // The cache reference is assigned while holding the persistence lock; the unlock sits in
        // finally so the lock is released even if the assignment throws.
        final ProfiledLock.Key persistenceLockKey = mUserDownloadPersistence.mLock.lock("initialize");
        try {
            mUserDownloadPersistence.mDownloadsMemoryCache = downloadsMemoryCache;
        } finally {
            mUserDownloadPersistence.mLock.unlock(persistenceLockKey);
        }
        mUserDownloadPersistence.mInitializationLatch.complete();

        // Initialize the download executor and its components
        mUserDownloadExecutor.mInitializationLatch.start(INITIALIZATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);

        // The enabled-status component gets the executor's context and its package name, which the
        // null check just below guarantees is present.
        final DownloadEnabledStatus downloadEnabledStatus = mUserDownloadExecutor.mDownloadEnabledStatus;
        final Context executorContext = mUserDownloadExecutor.mContext;
        downloadEnabledStatus.mInitializationLatch.start(30, TimeUnit.SECONDS);
        Preconditions.checkNotNull(executorContext, "context");
        downloadEnabledStatus.mContext = executorContext;
        downloadEnabledStatus.mAppPackageName = executorContext.getPackageName();
        downloadEnabledStatus.mInitializationLatch.complete();

        // Seeds the availability cache with every persisted download plus the set of available
        // download keys; both are null-checked first, and this read comes after the memory cache
        // was loaded above.
        final ImmutableSet<String> availableDownloadKeys = mUserDownloadExecutor.getAllAvailableDownloadKeys();
        final UserDownloadAvailabilityCache availabilityCache = mUserDownloadExecutor.mUserDownloadAvailabilityCache;
        final ImmutableSet<UserDownload> allDownloads = mUserDownloadExecutor.mDownloadPersistance.getAllDownloads();
        Preconditions.checkNotNull(allDownloads, "downloads");
        Preconditions.checkNotNull(availableDownloadKeys, "availableDownloadKeys");
        availabilityCache.mInitializationLatch.start(60, TimeUnit.SECONDS);
        availabilityCache.updateDownloadsInternal(allDownloads, availableDownloadKeys);
        availabilityCache.mInitializationLatch.complete();

        // The queue manager keeps the application context rather than the executor context and
        // fetches the AlarmManager from it via ALARM_SERVICE.
        final DownloadQueueManager downloadQueueManager = mUserDownloadExecutor.mDownloadQueueManager;
        final Context queueContext = mUserDownloadExecutor.mContext;
        Preconditions.checkNotNull(queueContext, "context");
        downloadQueueManager.mInitializationLatch.start(30, TimeUnit.SECONDS);
        downloadQueueManager.mContext = queueContext.getApplicationContext();
        downloadQueueManager.mAlarmManager =
                (AlarmManager) downloadQueueManager.mContext.getSystemService(Context.ALARM_SERVICE);
        downloadQueueManager.mInitializationLatch.complete();

        // Applies the preferred download location to existing downloads before the content check
        // below walks them.
        mUserDownloadExecutor.updateDownloadsWithPreferredDownloadLocation();

        // The internal storage check runs unless shared storage deprecation is enabled and not yet completed
        final SharedStorageDeprecationConfig ssdConfig = SharedStorageDeprecationConfig.SingletonHolder.sInstance;
        if (!ssdConfig.isSSDEnabled()
                || (ssdConfig.isSSDEnabled()
                        && ssdConfig.getAccountStage() == MigrationController.AccountStage.ACCOUNT_COMPLETED)) {
            // These guards require the executor latch to be started but not yet complete, so the
            // check can only run in this window; once the latch completes further down, the
            // checkState would throw.
            mUserDownloadExecutor.mInitializationLatch.checkStarted();
            Preconditions.checkState(!mUserDownloadExecutor.mInitializationLatch.isInitialized(),
                    "Internal download availability check can only be invoked during initialization");
            // A config flag can turn the on-disk content check off entirely; in that case only a
            // log line is written.
            if (!mUserDownloadExecutor.mConfig.mShouldCheckInternalDownloadAvailability.getValue()) {
                DLog.logf("DWNLD Internal download availability check is disabled");
            } else {
                // Mark watchable internal downloads whose content is missing on disk as errored
                for (final UserDownload download : mUserDownloadExecutor.mDownloadPersistance.getAllDownloads()) {
                    // Ready-now downloads and any download not stored in internal storage are
                    // skipped.
                    if (mUserDownloadExecutor.mReadyNowFacilitator.isReadyNowDownload(download)
                            || download.mUserDownloadLocation != UserDownloadLocation.INTERNAL_STORAGE) {
                        continue;
                    }
                    // A download is errored with FILE_MISSING only if it is in a watchable state,
                    // reports itself ready to watch and its storage path no longer exists.
                    if (UserDownloadExecutor.WATCHABLE_DOWNLOAD_STATES.contains(download.mState)
                            && download.isReadyToWatch()
                            && !download.mStoragePath.exists()) {
                        // attemptStateTransition returns absent when the transition is refused;
                        // the weak check records that case and the if below skips the update for
                        // it.
                        final Optional<UserDownload> erroredDownload = mUserDownloadExecutor.attemptStateTransition(
                                download, UserDownloadState.ERROR, Optional.of(StandardErrorCode.FILE_MISSING));
                        final boolean isMarkedErrored = erroredDownload.isPresent();
                        Preconditions2.checkStateWeakly(isMarkedErrored,
                                "AIVMCCORE-2849: Failed to mark download errored: %s", download);
                        if (isMarkedErrored) {
                            // The errored copy is rebuilt with progress reset to
                            // NOT_READY_TO_WATCH at 0.0 and file size 0 before being persisted,
                            // and a profiler counter records each such download.
                            final UserDownload.Builder builder = UserDownload.newBuilder(erroredDownload.get());
                            builder.updateProgress(ProgressMilestone.NOT_READY_TO_WATCH, 0.0F);
                            builder.mFileSizeBytes = 0L;
                            final UserDownload updatedDownload = builder.build();
                            Profiler.incrementCounter("AIVMCCORE-2849:DownloadContentMissingOnDisk-DownloadCount");
                            DLog.logf("DWNLD AIVMCCORE-2849: Marked download as errored due to content missing on disk. Download: %s",
                                    updatedDownload);
                            mUserDownloadExecutor.mDownloadPersistance.update(updatedDownload);
                        }
                    }
                }
            }
        }
        // Completing the executor latch here closes the window checked by the guards above and
        // lets later checkInitialized calls pass.
        mUserDownloadExecutor.mInitializationLatch.complete();

        // The location-change listener is an inner instance of the executor, so setting changes
        // are handled by the executor's own code.
        final UserDownloadExecutor.OnDownloadLocationChangedListener locationChangedListener =
                mUserDownloadExecutor.new OnDownloadLocationChangedListener();
        Preconditions.checkNotNull(locationChangedListener, "onSettingChangeListener");
        mUserDownloadExecutor.mDownloadLocationConfig.mOnSettingChangeListeners.add(locationChangedListener);
        DLog.logf("DWNLD Registered OnDownloadLocationSettingChangeListener: %s",
                UserDownloadExecutor.OnDownloadLocationChangedListener.class.getSimpleName());

        // Downloads stay paused until the media components are initialized
        final ProfiledLock.Key mediaPauseLockKey =
                mUserDownloadExecutor.mExecutorLock.lock("pauseExecutionUntilMediaSystemInitializes");
        try {
            // Pauses the executor until initializeWithMediaComponents runs; the token is kept so
            // that phase resumes exactly this pause and no other.
            mUserDownloadExecutor.mMediaSystemPauseToken =
                    Optional.of(mUserDownloadExecutor.pause(PauseCause.EXTERNAL_STORAGE_STATE_UNKNOWN));
        } finally {
            mUserDownloadExecutor.mExecutorLock.unlock(mediaPauseLockKey);
        }

        // When the external storage state is not yet known, a second pause is taken, but only if
        // no storage-unknown token is already held, so repeated calls do not stack pauses.
        if (!mUserDownloadExecutor.mStorageHelper.isExternalStorageStateKnown()) {
            final ProfiledLock.Key storageLockKey = mUserDownloadExecutor.mExecutorLock.lock("onExternalStorageUnavailable");
            try {
                DLog.logf("DWNLD External storage state unknown during initialization");
                if (!mUserDownloadExecutor.mStorageStateUnknownPauseToken.isPresent()) {
                    mUserDownloadExecutor.mStorageStateUnknownPauseToken =
                            Optional.of(mUserDownloadExecutor.pause(PauseCause.EXTERNAL_STORAGE_STATE_UNKNOWN));
                }
                mUserDownloadExecutor.reportSDCardAvailability();
            } finally {
                mUserDownloadExecutor.mExecutorLock.unlock(storageLockKey);
            }
        }
        // The mount listener is registered before the state is re-read, and a known state is
        // dispatched right away to the available or unavailable handler depending on whether an
        // external download directory exists; an unknown state is left to the listener.
        mUserDownloadExecutor.mStorageHelper.addExternalStorageStatusChangeListener(
                mUserDownloadExecutor.new OnExternalStorageMountListener());
        if (mUserDownloadExecutor.mStorageHelper.isExternalStorageStateKnown()) {
            if (mUserDownloadExecutor.mStorageHelper.getExternalDownloadDir().isPresent()) {
                mUserDownloadExecutor.onExternalStorageAvailable();
            } else {
                mUserDownloadExecutor.onExternalStorageUnavailable();
            }
        }

        // Initialize the orphaned downloads manager and clean up orphaned downloads in the background
        mOrphanedDownloadsManager.mInitializationLatch.start(30, TimeUnit.SECONDS);
        // The manager's collaborators are assigned before its latch is completed, and only then
        // are its listener and cleanup tasks started.
        mOrphanedDownloadsManager.mUserDownloadExecutor =
                Preconditions.checkNotNull(mUserDownloadExecutor, "userDownloadExecutor");
        mOrphanedDownloadsManager.mUserDownloadEventReporter =
                Preconditions.checkNotNull(mDownloadEventReporter, "userDownloadEventReporter");
        mOrphanedDownloadsManager.mRightsManager = Preconditions.checkNotNull(mRightsManager, "rightsManager");
        mOrphanedDownloadsManager.mInitializationLatch.complete();
        mOrphanedDownloadsManager.mStorageHelper.addExternalStorageStatusChangeListener(mOrphanedDownloadsManager.mListener);
        // This hands the OrphanedDownloadsManager.BulkReleaseRightsTask to the storage helper's
        // runIfClearedDataOnAppStartup.
        mOrphanedDownloadsManager.mStorageHelper.runIfClearedDataOnAppStartup(
                new OrphanedDownloadsManager.BulkReleaseRightsTask(mOrphanedDownloadsManager));
        // A single-thread pool runs DeleteOrphanedDownloads once; calling shutdown right after
        // execute still lets the queued task finish but refuses new work, so the thread goes away
        // when the task ends.
        final ExecutorBuilder orphanedExecutorBuilder =
                ExecutorBuilder.newBuilderFor(mOrphanedDownloadsManager, "DeleteOrphanedDownloads");
        orphanedExecutorBuilder.withFixedThreadPoolSize(1);
        final ThreadPoolExecutor orphanedExecutor = orphanedExecutorBuilder.build();
        orphanedExecutor.execute(new OrphanedDownloadsManager.DeleteOrphanedDownloads(mOrphanedDownloadsManager));
        orphanedExecutor.shutdown();

        // Marks the first phase complete before registering the retry listener and receiver, so
        // those registrations happen after waiters on this latch are released.
        mInitializationLatch.complete();

        // Add listener to retry download if no rights are available,
        // after release rights is complete
        final RightsManager.ReleaseRightsEventCompletionListener retrySignInEndListener =
                new ReleaseRightsForDownloadRetryListener();
        // Added to the proxy's listener list, so every completed release-rights event triggers the
        // retry logic below.
        mRightsManager.mReleaseRightsListenerProxy.mListeners.add(retrySignInEndListener);

        // Register a receiver to retry downloads
        mContext.registerReceiver(new UserDownloadManager.DownloadRetryBroadcastReceiver(),
                new IntentFilter("com.amazon.avod.ACTION_REFRESH_DOWNLOAD_TASK"), null, null);
    }

    /**
     * On each release-rights completion, retries at most one download: the errored one with error
     * NO_AVAILABLE_DOWNLOAD_RIGHTS that has the lowest queue position.
     */
    public class ReleaseRightsForDownloadRetryListener implements RightsManager.ReleaseRightsEventCompletionListener {
        @Override
        public void onReleaseRightsEventCompletion() {
            final ImmutableSet<UserDownload> userDownloads;
            final TraceKey traceKey = Profiler.beginTrace(TraceLevel.DEBUG, "%s:getAllDownloadsForAllUsers", DefaultDownloadManager.class.getSimpleName());
            try {
                // Reads downloads through the persistence store directly, inside a debug trace
                // that ends in finally.
                userDownloads = mUserDownloadPersistence.getAllDownloads();
            } finally {
                Profiler.endTrace(traceKey);
            }

            // Filter to only errored downloads with NO_AVAILABLE_DOWNLOAD_RIGHTS error type
            final Predicate<UserDownload> shouldRetryPredicate = new Predicate<UserDownload>() {
                @Override
                public boolean apply(@Nonnull final UserDownload userDownload) {
                    return userDownload.mState == UserDownloadState.ERROR
                            && userDownload.getErrorCode().orNull() == ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS;
                }
            };

            // Collections2.filter returns a live filtered view, so it is copied into a LinkedList
            // that can be sorted in place.
            final Collection<UserDownload> downloads = Collections2.filter(userDownloads, shouldRetryPredicate);
            final LinkedList<UserDownload> downloadQueue = Lists.newLinkedList(downloads);
            // Only the first errored download in queue order is retried
            Collections.sort(downloadQueue, new DownloadQueuePositionComparator());

            // For errored downloads at queue positions 5, 2 and 9, the sort yields 2, 5, 9 and
            // only position 2 is retried; the others stay errored until the next completion event.
            // An empty list retries nothing.
            if (!downloadQueue.isEmpty()) {
                final UserDownload downloadToRetry = downloadQueue.get(0);
                DLog.logf("DWNLD ReleaseRights event successful; retrying download with asin: %s.",
                        downloadToRetry.mDownloadKey.mAsin);
                final RetryCause retryCause = RetryCause.NO_AVAILABLE_DOWNLOAD_RIGHTS_FOLLOWING_LICENSE_RELEASE;
                Preconditions.checkNotNull(downloadToRetry, "download");
                Preconditions.checkNotNull(retryCause, "cause");
                final TraceKey retryTraceKey = Profiler.beginTrace(TraceLevel.INFO, "%s:retry", DefaultDownloadManager.class.getSimpleName());
                try {
                    // Retry is traced at INFO level, and the trace always ends even if retry
                    // throws.
                    mUserDownloadExecutor.retry(downloadToRetry, retryCause);
                } finally {
                    Profiler.endTrace(retryTraceKey);
                }
            }
        }

        /**
         * Orders downloads by ascending queue position: positions 3 and 7 give 3 - 7 = -4, so 3
         * sorts first.
         */
        public class DownloadQueuePositionComparator implements Comparator<UserDownload> {
            @Override
            public int compare(@Nonnull final UserDownload download1, @Nonnull final UserDownload download2) {
                return download1.getQueuePosition() - download2.getQueuePosition();
            }
        }
    }

    /**
     * Requires initialize to have completed, enforced by checkInitialized on the executor latch.
     * It stores the license helper in this class and in the executor, builds the executor's
     * DownloadExecutor, lifts the media pause and finally completes the media latch.
     */
    @Override
    public void initializeWithMediaComponents(@Nonnull final DownloadExecutorFactory downloadExecutorFactory,
            @Nonnull final ImmutableList<Provider<? extends ContentFetcherPlugin>> pluginsProvider,
            @Nonnull final DownloadLicenseManager downloadLicenseManager) throws InitializationException {
        mInitializationLatchMedia.start(INITIALIZATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);

        // The helper combines the injected license manager with the factory's config, reporter and
        // ready-now facilitator and the shared rights manager.
        final UserDownloadLicenseHelper userDownloadLicenseHelper = new UserDownloadLicenseHelper(
                mLicenseHelperFactory.mConfig, downloadLicenseManager, mLicenseHelperFactory.mDownloadEventReporter,
                mRightsManager, mLicenseHelperFactory.mReadyNowFacilitator);
        mUserDownloadLicenseHelper = userDownloadLicenseHelper;

        Preconditions.checkNotNull(downloadExecutorFactory, "downloadExecutorFactory");
        Preconditions.checkNotNull(pluginsProvider, "pluginProviders");
        mUserDownloadExecutor.mInitializationLatch.checkInitialized();
        mUserDownloadExecutor.mInitializationLatchMedia.start(INITIALIZATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        mUserDownloadExecutor.mUserDownloadLicenseHelper =
                Preconditions.checkNotNull(userDownloadLicenseHelper, "userDownloadLicenseHelper");

        final String executorName = UserDownloadExecutor.class.getSimpleName();
        final DownloadQueueManager downloadQueueManager = mUserDownloadExecutor.mDownloadQueueManager;
        // The task factory is built from the network connection singleton, the DRM system, content
        // session factory, content store, QoS factory, URL fetcher and renderer scheme controller
        // of the executor factory, plus the content fetcher plugins.
        final DownloadExecutorTaskFactory taskFactory = new DownloadExecutorTaskFactory<>(
                NetworkConnectionManager.getInstance(), downloadExecutorFactory.mBaseDrmSystem,
                downloadExecutorFactory.mContentSessionFactory, downloadExecutorFactory.mContentStore,
                downloadExecutorFactory.mQoSEventManagerFactory, downloadExecutorFactory.mContentUrlFetcher,
                downloadExecutorFactory.mRendererSchemeController, pluginsProvider);
        // Downloads and deletions get separate single-thread pools, so a delete task can run while
        // the download thread is busy.
        final ExecutorBuilder downloadExecutorBuilder = ExecutorBuilder.newBuilder(executorName, "Download");
        downloadExecutorBuilder.withFixedThreadPoolSize(1);
        downloadExecutorBuilder.withProfilerTraceLevel(TraceLevel.DEBUG);
        final ThreadPoolExecutor downloadThreadPool = downloadExecutorBuilder.build();
        final ExecutorBuilder deleteExecutorBuilder = ExecutorBuilder.newBuilder(executorName, "Delete");
        deleteExecutorBuilder.withFixedThreadPoolSize(1);
        deleteExecutorBuilder.withProfilerTraceLevel(TraceLevel.DEBUG);
        final ThreadPoolExecutor deleteThreadPool = deleteExecutorBuilder.build();
        // The executor's media latch is completed only after its DownloadExecutor is assigned, so
        // nothing released by that latch sees a missing executor.
        mUserDownloadExecutor.mDownloadExecutor = new DownloadExecutor<>(taskFactory, downloadQueueManager,
                mUserDownloadExecutor, downloadThreadPool, deleteThreadPool);
        mUserDownloadExecutor.mInitializationLatchMedia.complete();

        // Lift the pause taken while waiting for the media system
        final ProfiledLock.Key lockKey = mUserDownloadExecutor.mExecutorLock.lock("PostInitializeWithMediaComponents");
        try {
            if (mUserDownloadExecutor.mMediaSystemPauseToken.isPresent()) {
                mUserDownloadExecutor.resume(mUserDownloadExecutor.mMediaSystemPauseToken.get());
                mUserDownloadExecutor.mMediaSystemPauseToken = Optional.absent();
            }
            mUserDownloadExecutor.mReleaseRightsExecutor = MoreExecutors.newDirectExecutorService();
        } finally {
            mUserDownloadExecutor.mExecutorLock.unlock(lockKey);
        }

        // Completing the media latch releases callers blocked in consumeRightIfNeeded and the DRM
        // record getters, and refreshCurrentTask then lets the executor pick up work now that the
        // pause is gone.
        mInitializationLatchMedia.complete();
        mUserDownloadExecutor.refreshCurrentTask();
    }

    @Nonnull
    @Override
    public ImmutableSet<PauseCause> getDownloadWaitingCauses() {
        // Returns the executor's pause status, which is the set of causes currently holding
        // downloads paused.
        final TraceKey traceKey = Profiler.beginTrace(TraceLevel.INFO, "%s:getDownloadWaitingCause", DefaultDownloadManager.class.getSimpleName());
        try {
            return mUserDownloadExecutor.getPauseStatus();
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Nonnull
    @Override
    public PauseToken pause(@Nonnull final PauseCause pauseCause) {
        Preconditions.checkNotNull(pauseCause, "cause");
        final TraceKey traceKey = Profiler.beginTrace(TraceLevel.INFO, "%s:pause", DefaultDownloadManager.class.getSimpleName());
        try {
            return mUserDownloadExecutor.pause(pauseCause);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    public void resume(@Nonnull final PauseToken pauseToken) {
        // Resumes only the pause represented by the given token.
        Preconditions.checkNotNull(pauseToken, "token");
        final TraceKey traceKey = Profiler.beginTrace(TraceLevel.INFO, "%s:resume", DefaultDownloadManager.class.getSimpleName());
        try {
            mUserDownloadExecutor.resume(pauseToken);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Nonnull
    @Override
    public ImmutableSet<UserDownload> getDownloads(@Nonnull final UserDownloadFilter userDownloadFilter) {
        Preconditions.checkNotNull(userDownloadFilter, "filter");
        // The trace name includes the filter's class name, so timings are recorded separately per
        // filter type.
        final TraceKey traceKey = Profiler.beginTrace(
                TraceLevel.DEBUG,
                "%s:getAllDownloads:%s",
                DefaultDownloadManager.class.getSimpleName(),
                userDownloadFilter.getClass().getSimpleName());
        try {
            return mUserDownloadPersistence.getAllDownloads(userDownloadFilter);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Nonnull
    @Override
    public Optional<UserDownload> delete(@Nonnull final UserDownload userDownload, @Nonnull final DeletionCause deletionCause) {
        Preconditions.checkNotNull(userDownload, "download");
        Preconditions.checkNotNull(deletionCause, "cause");
        final TraceKey traceKey = Profiler.beginTrace(TraceLevel.INFO, "%s:delete", DefaultDownloadManager.class.getSimpleName());
        try {
            return mUserDownloadExecutor.delete(userDownload, deletionCause);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    public void consumeRightIfNeeded(@Nonnull final UserDownload userDownload) {
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();
        final UserDownloadLicenseHelper licenseHelper = mUserDownloadLicenseHelper;
        if (!userDownload.getDrmStoredRights().isPresent()
                || !userDownload.getDrmStoredRights().get().isExpirable()) {
            return;
        }

        // Prefer an alias that is not an ASIN as the title id when the download key holds an ASIN
        String titleId = userDownload.mDownloadKey.mAsin;
        // When the key holds an ASIN, the first alias in set iteration order that is not an ASIN
        // becomes the title id; if every alias is an ASIN, or the key is not an ASIN, the key is
        // used as is.
        if (AsinResolver.isAsin(titleId)) {
            for (final String alias : userDownload.mIdentifierAliasSet) {
                if (!AsinResolver.isAsin(alias)) {
                    titleId = alias;
                    break;
                }
            }
        }

        final Map<String, String> playbackSessionContext = userDownload.getPlaybackSessionContext();
        // The license helper is non-null here because initializeWithMediaComponents assigns it
        // before completing the media latch waited on above.
        final RightsManager rightsManager = licenseHelper.mRightsManager;
        DLog.logf("DWNLD Reporting right consumption for titleId %s", titleId);
        final String sessionId = rightsManager.mServiceSessionManager.getSessionId();
        Preconditions.checkNotNull(titleId, "titleId");
        Preconditions.checkNotNull(playbackSessionContext, "sessionContext");
        // The event payload is a JSON map with the title id, version "1", consumption type
        // DOWNLOAD and the current time in epoch milliseconds.
        final ImmutableMap<String, String> consumptionData = ImmutableMap.<String, String>builder()
                .put("asin", titleId)
                .put("version", "1")
                .put("consumptionType", "DOWNLOAD")
                .put("contentConsumptionTime", String.valueOf(new Date().getTime()))
                .build();
        // The playback session context supplies the account and profile ids that form the token
        // key attached to the event.
        final PVDownloadSessionContext sessionContext = PVDownloadSessionContext.fromMap(playbackSessionContext);
        final TokenKey tokenKey = new TokenKey(sessionContext.mAccountDirectedId, sessionContext.mProfileDirectedId);
        final BaseEventData eventData = new BaseEventData(ClientEventType.Licensing, "Consume", sessionId,
                EventPriority.High, titleId, JSONUtils.getMapAsJsonString(consumptionData), tokenKey);
        // Sent asynchronously with High priority, so this method returns before the event is
        // delivered.
        rightsManager.mEventManager.processEventAsync(eventData);
    }

    @Override
    public Optional<UserDownload> redownload(@Nonnull final UserDownload userDownload, @Nonnull final RedownloadCause redownloadCause) {
        Preconditions.checkNotNull(userDownload, "download");
        Preconditions.checkNotNull(redownloadCause, "cause");
        final TraceKey traceKey = Profiler.beginTrace(TraceLevel.INFO, "%s:redownload", DefaultDownloadManager.class.getSimpleName());
        try {
            return mUserDownloadExecutor.redownload(userDownload, redownloadCause);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Nonnull
    @Override
    public Optional<UserDownload> markAsErrored(@Nonnull final UserDownload userDownload, @Nonnull final MediaErrorCode mediaErrorCode, @Nonnull final MarkAsErroredCause cause) {
        Preconditions.checkNotNull(userDownload, "download");
        Preconditions.checkNotNull(mediaErrorCode, "mediaErrorCode");
        Preconditions.checkNotNull(cause, "cause");
        final TraceKey traceKey = Profiler.beginTrace(TraceLevel.INFO, "%s:markAsErrored", DefaultDownloadManager.class.getSimpleName());
        try {
            return mUserDownloadExecutor.markAsErrored(userDownload, mediaErrorCode, cause);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    public void onPlaybackLicenseError(@Nonnull final UserDownload userDownload,
            @Nonnull final LicenseQueryException ex, @Nonnull final LicenseOperationCause cause) {
        Preconditions.checkNotNull(userDownload, "download");
        Preconditions.checkNotNull(ex, "ex");
        Preconditions.checkNotNull(cause, "cause");
        mUserDownloadExecutor.handleLicenseError(userDownload, ex.getErrorCode());

        // Only sync from store if certain errors are reported
        if (ex.getErrorCode() == DrmErrorCode.OFFLINE_LICENSE_MISSING ||
                UserDownloadErrorConverter.LICENSE_EXPIRY_FOR_RENTALS.keySet().contains(ex.getErrorCode())) {
            try {
                mUserDownloadExecutor.syncLicenseState(userDownload, cause);
            } catch (final LicenseQueryException lqe) {
                DLog.warnf("DWNLD Sync with store failed: %s", lqe);
            }
        }
    }

    @Override
    public void disable(@Nonnull final DisableCause cause) {
        final String appPackageName = mContext.getPackageName();
        Preconditions.checkNotNull(cause, "cause");
        Preconditions.checkNotNull(appPackageName, "appPackageName");
        final TraceKey traceKey = Profiler.beginTrace(TraceLevel.INFO, "%s:disable", DefaultDownloadManager.class.getSimpleName());
        try {
            mUserDownloadExecutor.disable(cause, appPackageName);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    public void registerStreamingDownloadEventListener(@Nonnull final UserDownload download, @Nonnull final ContentSession session) {
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(session, "session");

        // Fully downloaded titles need no streaming download events
        if (download.mState != UserDownloadState.DOWNLOADED) {
            session.setListener(new UserDownloadExecutor.StreamingDownloadEventListener(mUserDownloadExecutor,
                    download, session));
        }
    }

    @Override
    public Optional<UserDownload> getDownloadForAsin(@Nonnull final String asin, @Nonnull final UserDownloadFilter userDownloadFilter) {
        Preconditions.checkNotNull(asin, "asin");
        Preconditions.checkNotNull(userDownloadFilter, "filter");
        final TraceKey traceKey = Profiler.beginTrace(TraceLevel.DEBUG, "%s:getDownloadForAsin:filter", DefaultDownloadManager.class.getSimpleName());
        try {
            return Iterables.tryFind(mUserDownloadPersistence.getAllDownloads(asin), userDownloadFilter);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    public void refreshCurrentTask() {
        mUserDownloadExecutor.refreshCurrentTask();
    }

    @Override
    public void upsertToDrmPersistence(@Nonnull final String drmAssetId, @Nonnull final DrmRecord newDrmRecord) {
        Preconditions.checkNotNull(drmAssetId, "drmAssetId");
        Preconditions.checkNotNull(newDrmRecord, "newDrmRecord");
        final ProfiledLock.Key lockKey = mUserDownloadExecutor.mExecutorLock.lock("upsertToDrmPersistence");
        try {
            final ImmutableSet<UserDownload> affectedDownloads = ImmutableSet.copyOf(Iterables.filter(
                    mUserDownloadExecutor.mDownloadPersistance.getAllDownloads(),
                    new UserDownloadFilter.DrmAssetIdFilter(drmAssetId)));
            if (affectedDownloads.isEmpty()) {
                return;
            }

            mUserDownloadExecutor.mDownloadPersistance.updateDrmRecord(drmAssetId, newDrmRecord);
            for (final UserDownload oldDownload : affectedDownloads) {
                // A download missing after the update, or one whose record differs, is reported
                // through a weak failure and skipped.
                final UserDownload updatedDownload = mUserDownloadExecutor.getLatestVersion(oldDownload).orNull();
                if (updatedDownload == null) {
                    Preconditions2.failWeakly("Unexpected state after updating the DrmRecord inside lock - updated download for %s not found.",
                            oldDownload);
                    continue;
                }
                // Compared by reference, so this check passes only when persistence holds the very
                // instance passed in.
                if (updatedDownload.mDrmRecord.orNull() != newDrmRecord) {
                    Preconditions2.failWeakly("Unexpected state after updating the DrmRecord inside lock - record doesn't match. Download: %s, expected: %s, actual: %s",
                            updatedDownload, newDrmRecord, updatedDownload.mDrmRecord.orNull());
                    continue;
                }

                final DrmRecord oldDrmRecord = oldDownload.mDrmRecord.orNull();
                // A null change type means no major change and only a log line; any other type is
                // reported together with the old and new download and the full affected set.
                final DrmRecordChangeType changeType = DrmRecordChangeType.determineChangeType(oldDrmRecord, newDrmRecord);
                if (changeType == null) {
                    DLog.logf("DWNLD upsertToDrmPersistence() updated record from %s to %s, no major changes. Download: %s",
                            oldDrmRecord, newDrmRecord, updatedDownload);
                } else {
                    DLog.logf("DWNLD upsertToDrmPersistence() change type %s when updating record from %s to %s. Download: %s",
                            changeType, oldDrmRecord, newDrmRecord, updatedDownload);
                    mUserDownloadExecutor.mDownloadEventReporter.reportDrmStateChange(changeType, oldDownload,
                            updatedDownload, affectedDownloads);
                }

                // An error code on the new record marks the download errored as a lost license.
                // Otherwise, if the old record was missing or errored and the download is in
                // ERROR, a copy with its last retry time cleared is handed to retryIfPossible.
                if (newDrmRecord.mMediaErrorCode != null) {
                    mUserDownloadExecutor.markAsErrored(updatedDownload, newDrmRecord.mMediaErrorCode,
                            MarkAsErroredCause.APP_MARK_ERRORED_LICENSE_LOST);
                } else if ((oldDrmRecord == null || oldDrmRecord.mMediaErrorCode != null)
                        && updatedDownload.mState == UserDownloadState.ERROR) {
                    // The license is no longer errored, so an errored download can be retried
                    final UserDownload.Builder builder = UserDownload.newBuilder(updatedDownload);
                    builder.setLastRetryTimeMillis(Optional.absent());
                    mUserDownloadExecutor.retryIfPossible(builder.build());
                }
            }
        } finally {
            mUserDownloadExecutor.mExecutorLock.unlock(lockKey);
        }
    }

    @Override
    public Set<DrmPersistenceInfo> getLicenseRecordsFromDrmPersistence(@Nonnull final String drmAssetId) {
        mUserDownloadExecutor.mInitializationLatchMedia.waitOnInitializationUninterruptibly();
        final UserDownloadLicenseHelper licenseHelper = mUserDownloadExecutor.mUserDownloadLicenseHelper;
        final ImmutableSet<UserDownload> allDownloads = mUserDownloadExecutor.mDownloadPersistance.getAllDownloads();
        Preconditions.checkNotNull(allDownloads, "allDownloads");
        final UserDownloadFilter.DrmAssetIdFilter drmAssetIdFilter = new UserDownloadFilter.DrmAssetIdFilter(drmAssetId);
        final Set<DrmPersistenceInfo> records =
                licenseHelper.convertToDrmPersistenceInfo(Iterables.filter(allDownloads, drmAssetIdFilter));
        DLog.devf("DWNLD DrmPersistence.getLicenseRecordsFromDrmPersistence(%s) returning %d entries: %s", drmAssetId,
                records.size(), records);
        return records;
    }

    @Override
    public Set<DrmPersistenceInfo> getAllRecords() {
        // Same as the lookup above but converts every persisted download, without an asset id
        // filter.
        mUserDownloadExecutor.mInitializationLatchMedia.waitOnInitializationUninterruptibly();
        final Set<DrmPersistenceInfo> records = mUserDownloadExecutor.mUserDownloadLicenseHelper
                .convertToDrmPersistenceInfo(mUserDownloadExecutor.mDownloadPersistance.getAllDownloads());
        DLog.devf("DWNLD DrmPersistence.getAllRecords() returning %d entries: %s", records.size(), records);
        return records;
    }

    @Nonnull
    @Override
    public UserDownload makeActive(@Nonnull final UserDownload userDownload, @Nonnull final MakeActiveCause makeActiveCause) {
        // Forwards to the executor inside an INFO trace and returns the download it makes active.
        Preconditions.checkNotNull(userDownload, "download");
        Preconditions.checkNotNull(makeActiveCause, "cause");
        final TraceKey traceKey = Profiler.beginTrace(TraceLevel.INFO, "%s:makeActive", DefaultDownloadManager.class.getSimpleName());
        try {
            return mUserDownloadExecutor.makeActive(userDownload, makeActiveCause);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Nonnull
    @Override
    public UserDownload queue(@Nonnull final UserDownloadRequest userDownloadRequest,
            @Nonnull final QueueCause queueCause, @Nonnull final UserDownloadMetadata userDownloadMetadata)
            throws UserDownloadRequest.IllegalUserDownloadRequestException, UserDownloadRequest.DuplicateUserDownloadRequestException {
        // All three arguments are checked; the illegal and duplicate request exceptions come from
        // the executor and pass through, with the trace ended in finally.
        Preconditions.checkNotNull(userDownloadRequest, "request");
        Preconditions.checkNotNull(queueCause, "cause");
        Preconditions.checkNotNull(userDownloadMetadata, "userDownloadMetadata");
        final TraceKey traceKey = Profiler.beginTrace(TraceLevel.INFO, "%s:queue", DefaultDownloadManager.class.getSimpleName());
        try {
            return mUserDownloadExecutor.queue(userDownloadRequest, queueCause, userDownloadMetadata);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }
}
