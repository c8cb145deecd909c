/*
 * Manages playback downloads: it starts them up in two phases, answers queries about them and
 * passes queue, delete, retry and pause requests on to the download executor. initialize() reads
 * the downloads database into the persistence's memory cache, sets up the executor's queue, marks
 * internal-storage downloads whose files are gone as errored, and leaves the executor paused.
 * initializeWithMediaComponents() must come after it; it builds the QoS reporter, the license
 * helper and the queue executor with its download and delete threads, then releases the pause. The
 * DRM persistence callbacks wait on the media latch, because the license helper they use only
 * exists after the second phase.
 */
package com.amazon.avod.userdownload.internal;

import android.content.Context;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.core.AsinResolver;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.download.DownloadLicenseManager;
import com.amazon.avod.download.PlaybackDownloadExecutorFactory;
import com.amazon.avod.download.PlaybackQueueDownloadExecutor;
import com.amazon.avod.download.PlaybackQueueDownloadExecutorTaskFactory;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.drm.db.DrmPersistence;
import com.amazon.avod.drm.db.DrmPersistenceInfo;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.media.download.internal.PlaybackDownloadQueueConfig;
import com.amazon.avod.media.download.plugin.ContentFetcherPlugin;
import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.error.LicenseQueryException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.metrics.aloysius.AloysiusDownloadEventReporter;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.playback.core.PlayerInitializationErrorCode;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.ProfiledLock;
import com.amazon.avod.threading.Watchdog;
import com.amazon.avod.userdownload.DownloadQoSReporter;
import com.amazon.avod.userdownload.PVDownloadManagerPlayerShim;
import com.amazon.avod.userdownload.PVDownloadPlayerShim;
import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.userdownload.PlaybackDownload;
import com.amazon.avod.userdownload.PlaybackDownloadChangeListener;
import com.amazon.avod.userdownload.PlaybackDownloadErrorConverter;
import com.amazon.avod.userdownload.PlaybackDownloadEventReporter;
import com.amazon.avod.userdownload.PlaybackDownloadRequest;
import com.amazon.avod.userdownload.ProgressMilestone;
import com.amazon.avod.userdownload.UserDownloadLocation;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.filter.PlaybackDownloadFilter;
import com.amazon.avod.userdownload.internal.database.PlaybackDownloadsDatabase;
import com.amazon.avod.userdownload.internal.database.PlaybackDownloadsDatabaseUpgradeManager;
import com.amazon.avod.userdownload.reporting.DeletionCause;
import com.amazon.avod.userdownload.reporting.DrmRecordChangeType;
import com.amazon.avod.userdownload.reporting.LicenseOperationCause;
import com.amazon.avod.userdownload.reporting.MakeActiveCause;
import com.amazon.avod.userdownload.reporting.MarkAsErroredCause;
import com.amazon.avod.userdownload.reporting.PauseCause;
import com.amazon.avod.userdownload.reporting.QueueCause;
import com.amazon.avod.userdownload.reporting.RetryCause;
import com.amazon.avod.userdownload.rights.RightsManager;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.inject.Provider;

import org.slf4j.Logger;

/**
 * Serves as both the DRM persistence store and the player's view of offline downloads, on top of
 * one shared executor and persistence.
 */
public class PlaybackDownloadManager implements DrmPersistence, PVDownloadManagerPlayerShim {
    /**
     * Completed at the end of initialize(); covers the first phase only.
     */
    public final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    /**
     * Second latch, named with a ":Media" suffix and watched by the shared watchdog; the DRM
     * record methods and consumeRightIfNeeded block on it.
     */
    public final InitializationLatch mInitializationLatchMedia = new InitializationLatch(
            String.format(Locale.US, "%s:%s", PlaybackDownloadManager.class.getSimpleName(), "Media"),
            Watchdog.SingletonHolder.INSTANCE);

    /**
     * Left null until initializeWithMediaComponents() assigns it, which is why the only code here
     * that reads it first waits on mInitializationLatchMedia.
     */
    public PlaybackDownloadLicenseHelper mUserDownloadLicenseHelper;

    public final PlaybackDownloadSharedComponents mSharedComponents;
    public final PlaybackDownloadPersistence mPlaybackDownloadPersistence;
    public final PlaybackDownloadEventReporter mDownloadEventReporter;
    public final PlaybackDownloadNotifier mPlaybackDownloadNotifier;
    public final PlaybackDownloadExecutor mPlaybackDownloadExecutor;
    public final RightsManager mRightsManager;
    public final PlaybackDownloadLicenseHelper.Factory mLicenseHelperFactory;
    public final Context mContext;

    public PlaybackDownloadManager(
            @Nonnull final PlaybackDownloadSharedComponents sharedComponents,
            @Nonnull final PlaybackDownloadPersistence playbackDownloadPersistence,
            @Nonnull final PlaybackDownloadExecutor playbackDownloadExecutor,
            @Nonnull final RightsManager rightsManager,
            @Nonnull final PlaybackDownloadLicenseHelper.Factory licenseHelperFactory,
            @Nonnull final Context context) {
        mSharedComponents = Preconditions.checkNotNull(sharedComponents, "sharedComponents");
        mPlaybackDownloadPersistence = Preconditions.checkNotNull(playbackDownloadPersistence, "PlaybackDownloadPersistence");
        // The reporter and notifier are taken from the shared components rather than passed in, so
        // this manager and the executor report through the same instances.
        mDownloadEventReporter = mSharedComponents.mPlaybackDownloadEventReporter;
        mPlaybackDownloadNotifier = mSharedComponents.mDownloadNotifier;
        mPlaybackDownloadExecutor = Preconditions.checkNotNull(playbackDownloadExecutor, "baseDownloadExecutor");
        mRightsManager = Preconditions.checkNotNull(rightsManager, "rightsManager");
        mLicenseHelperFactory = Preconditions.checkNotNull(licenseHelperFactory, "licenseHelperFactory");
        mContext = Preconditions.checkNotNull(context, "context");

    }

    /**
     * Initializes the download persistence and the download executor. The executor stays paused until
     * {@link #initializeWithMediaComponents} has run.
     *
     * @throws InitializationException if the downloads cannot be read from the persistence store
     */
    public void initialize() throws InitializationException {
        // Starts the first phase with a 120-second limit; mInitializationLatch is completed only
        // on the last line, so an exception thrown part-way leaves it incomplete.
        mInitializationLatch.start(120L, TimeUnit.SECONDS);

        // Open the downloads database and load all downloads into the in-memory cache.
        final PlaybackDownloadPersistence persistence = mPlaybackDownloadPersistence;
        Preconditions.checkNotNull(mContext, "context");
        // The persistence latch starts before the database is opened and completes only after the
        // memory cache is in place, so anything waiting on it never sees an empty cache.
        persistence.mInitializationLatch.start(30L, TimeUnit.SECONDS);
        final PlaybackDownloadMemoryCache memoryCache;
        try {
            final PlaybackDownloadDiskPersistence diskPersistence = persistence.mDiskPersistance;
            // Blocks until the shared media system dependencies are initialized, because the disk
            // persistence cannot be opened before then.
            mSharedComponents.mMediaSystemSharedDependencies.mInitializationLatch.waitOnInitializationUninterruptibly();
            diskPersistence.initializeInternal(mSharedComponents.mPlaybackDownloadEventReporter,
                    new DBOpenHelperSupplier(mContext, new PlaybackDownloadsDatabaseUpgradeManager(),
                            new PlaybackDownloadsDatabase()));
            // Any RuntimeException thrown while opening or reading the database becomes an
            // InitializationException with DOWNLOAD_PERSISTENCE_NOT_READABLE, so callers only have
            // to handle the checked type.
            memoryCache = persistence.mDiskPersistance.readAll();
        } catch (final RuntimeException e) {
            throw new InitializationException(PlayerInitializationErrorCode.DOWNLOAD_PERSISTENCE_NOT_READABLE,
                    "Unable to read downloads from persistence store", e);
        }
        // The new cache is installed under the persistence lock, so other threads see either no
        // cache or the whole cache, never a partly built one.
        final ProfiledLock.Key persistenceLockKey = persistence.mLock.lock("initialize");
        try {
            persistence.mDownloadsMemoryCache = memoryCache;
        } finally {
            persistence.mLock.unlock(persistenceLockKey);
        }
        persistence.mInitializationLatch.complete();

        final PlaybackDownloadExecutor downloadExecutor = mPlaybackDownloadExecutor;
        // The executor latch stays open through the availability check below, which requires a
        // started but not completed latch.
        downloadExecutor.mInitializationLatch.start(120L, TimeUnit.SECONDS);
        final PlaybackDownloadQueueManager queueManager = downloadExecutor.mDownloadQueueManager;
        Preconditions.checkNotNull(downloadExecutor.mContext, "context");
        // The queue manager has nothing to load, so its latch is started and completed at once.
        queueManager.mInitializationLatch.start(30L, TimeUnit.SECONDS);
        queueManager.mInitializationLatch.complete();
        // Locations are updated before the availability check, so the check reads each download's
        // current location.
        downloadExecutor.updateDownloadsWithPreferredDownloadLocation();

        // Mark internal-storage downloads as errored when their content is no longer on disk.
        downloadExecutor.mInitializationLatch.checkStarted();
        Preconditions.checkState(!downloadExecutor.mInitializationLatch.isInitialized(),
                "Internal download availability check can only be invoked during initialization");
        // A config flag can turn the check off; in that case it is only logged and no download is
        // changed.
        if (!downloadExecutor.mConfig.mShouldCheckInternalDownloadAvailability.getValue().booleanValue()) {
            DLog.logf("DWNLD_SDK Internal download availability check is disabled");
        } else {
            for (final PlaybackDownload download : downloadExecutor.mDownloadPersistance.getAllDownloads()) {
                // Downloads on external storage are skipped here; their availability follows the
                // storage mount state handled below.
                if (download.mUserDownloadLocation != UserDownloadLocation.INTERNAL_STORAGE) {
                    continue;
                }
                // A download is marked errored only when all three hold, for example a download in
                // a watchable state that is ready to watch but whose storage path no longer
                // exists.
                if (PlaybackDownloadExecutor.WATCHABLE_DOWNLOAD_STATES.contains(download.mState)
                        && download.isReadyToWatch()
                        && !download.mStoragePath.exists()) {
                    // The transition returns absent when the executor refuses it; the weak check
                    // below flags that, and the download is then skipped and left as it was.
                    final Optional<PlaybackDownload> erroredDownload = downloadExecutor.attemptStateTransition(download,
                            UserDownloadState.ERROR, Optional.of(StandardErrorCode.FILE_MISSING));
                    DLog.errorf("P55110778 PlaybackDownloadExecutor %s", download.mStoragePath.getAbsolutePath());
                    final boolean isMarkedErrored = erroredDownload.isPresent();
                    Preconditions2.checkStateWeakly(isMarkedErrored, "AIVMCCORE-2849: Failed to mark download errored: %s",
                            download);
                    if (!isMarkedErrored) {
                        continue;
                    }
                    // The errored download is reset to NOT_READY_TO_WATCH at 0.0 progress and 0
                    // bytes, so it no longer appears to be playable.
                    final PlaybackDownload.Builder builder = PlaybackDownload.newBuilder(erroredDownload.get());
                    builder.updateProgress(ProgressMilestone.NOT_READY_TO_WATCH, 0.0F);
                    builder.mFileSizeBytes = 0L;
                    final PlaybackDownload resetDownload = builder.build();
                    // The counter records how many downloads had content missing on disk at
                    // startup.
                    Profiler.incrementCounter("AIVMCCORE-2849:DownloadContentMissingOnDisk-DownloadCount");
                    DLog.logf("DWNLD_SDK AIVMCCORE-2849: Marked download as errored due to content missing on disk. Download: %s",
                            resetDownload);
                    // Only the reset copy is written back; the original download object is not
                    // changed.
                    downloadExecutor.mDownloadPersistance.update(resetDownload);
                }
            }
        }
        // After this the availability check can no longer run, because its state check would fail.
        downloadExecutor.mInitializationLatch.complete();

        // Keep the executor paused until the media components are available.
        final PauseCause pauseCause = PauseCause.EXTERNAL_STORAGE_STATE_UNKNOWN;
        final ProfiledLock.Key pauseLockKey = downloadExecutor.mExecutorLock.lock("pauseExecutionUntilMediaSystemInitializes");
        try {
            // This token holds the queue until initializeWithMediaComponents() resumes it and
            // clears the field; it is set under the executor lock, which guards the pause tokens.
            downloadExecutor.mMediaSystemPauseToken = Optional.of(downloadExecutor.pause(pauseCause));
        } finally {
            downloadExecutor.mExecutorLock.unlock(pauseLockKey);
        }
        // A second token is taken only when the storage state is still unknown, and only if none
        // is held, so repeated calls do not stack pauses.
        if (!downloadExecutor.mStorageHelper.isExternalStorageStateKnown()) {
            final ProfiledLock.Key storageLockKey = downloadExecutor.mExecutorLock.lock("onExternalStorageUnavailable");
            try {
                DLog.logf("DWNLD_SDK External storage state unknown during initialization");
                if (!downloadExecutor.mStorageStateUnknownPauseToken.isPresent()) {
                    downloadExecutor.mStorageStateUnknownPauseToken = Optional.of(downloadExecutor.pause(pauseCause));
                }
                // Availability is reported while the lock is still held, so the report matches the
                // token that was just set.
                downloadExecutor.reportSDCardAvailability();
            } finally {
                downloadExecutor.mExecutorLock.unlock(storageLockKey);
            }
        }

        // Download executor reports its availability based on download location. Start listening for download location changes
        // after the queueManager has been initialized.
        final StorageHelper storageHelper = downloadExecutor.mStorageHelper;
        final PlaybackDownloadExecutor.OnExternalStorageMountListener mountListener =
                downloadExecutor.new OnExternalStorageMountListener();
        // The storage helper must already be initialized; otherwise this check fails before the
        // listener is added.
        storageHelper.mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(mountListener, "listener");
        storageHelper.mListeners.add(mountListener);
        // When the state is already known, it is applied at once, because no mount event may come
        // for a state that is already set; when it is unknown, the listener applies it later and
        // the storage pause stays in place.
        if (downloadExecutor.mStorageHelper.isExternalStorageStateKnown()) {
            if (downloadExecutor.mStorageHelper.getExternalDownloadDir().isPresent()) {
                downloadExecutor.onExternalStorageAvailable();
            } else {
                downloadExecutor.onExternalStorageUnavailable();
            }
        }
        // Completing the latch marks the end of the first phase; initializeWithMediaComponents()
        // requires the executor part of it.
        mInitializationLatch.complete();
    }

    /**
     * Initializes the components that depend on the media system and resumes the download executor.
     *
     * @param eventReporterFactory factory for the QoS event reporter
     * @param downloadLicenseManager license manager used by the license helper
     * @param downloadExecutorFactory source of the media components for the download tasks
     * @param contentFetcherPluginProviders content fetcher plugins for the download tasks
     * @param aloysiusDownloadReporter reporter for download events
     * @throws InitializationException if initialization fails
     */
    public void initializeWithMediaComponents(
            @Nonnull final EventReporterFactory eventReporterFactory,
            @Nonnull final DownloadLicenseManager downloadLicenseManager,
            @Nonnull final PlaybackDownloadExecutorFactory downloadExecutorFactory,
            @Nonnull final ImmutableList<Provider<? extends ContentFetcherPlugin>> contentFetcherPluginProviders,
            @Nonnull final AloysiusDownloadEventReporter aloysiusDownloadReporter) throws InitializationException {
        // Starts the media phase with a 120-second limit; mInitializationLatchMedia is completed
        // only after the executor has been resumed.
        mInitializationLatchMedia.start(120L, TimeUnit.SECONDS);

        // Requires initializeWith...() because an EventReporterFactory is needed.
        final PlaybackDownloadEventReporter sharedEventReporter = mSharedComponents.mPlaybackDownloadEventReporter;
        // The QoS reporter wraps a standalone event reporter that is created with a null argument
        // and tags its events as player SDK download events.
        final DownloadQoSReporter qosReporter = new DownloadQoSReporter(
                eventReporterFactory.newStandaloneEventReporter(null),
                DownloadQoSReporter.DownloadQoSEventType.PLAYER_SDK_DOWNLOAD_EVENT);
        // The QoS reporter is installed inside the shared reporter's own latch, so code waiting on
        // that latch sees it set.
        sharedEventReporter.mInitializationLatch.start(30L, TimeUnit.SECONDS);
        Preconditions.checkNotNull(qosReporter, "downloadEventReporter");
        sharedEventReporter.mDownloadQosReporter = qosReporter;
        sharedEventReporter.mInitializationLatch.complete();

        // The shared components supplier is called once for the queue config and once more for the
        // event reporter.
        final PlaybackDownloadQueueConfig queueConfig =
                mLicenseHelperFactory.mDownloadSharedComponentsSupplier.get().mQueueConfig;
        final PlaybackDownloadEventReporter licenseEventReporter =
                mLicenseHelperFactory.mDownloadSharedComponentsSupplier.get().mPlaybackDownloadEventReporter;
        // One license helper is given both to this manager and to the executor, so both convert
        // DRM records the same way.
        final PlaybackDownloadLicenseHelper licenseHelper = new PlaybackDownloadLicenseHelper(queueConfig,
                downloadLicenseManager, licenseEventReporter, mRightsManager);
        mUserDownloadLicenseHelper = licenseHelper;

        final PlaybackDownloadExecutor downloadExecutor = mPlaybackDownloadExecutor;
        Preconditions.checkNotNull(contentFetcherPluginProviders, "pluginProviders");
        // Fails unless initialize() has completed the executor latch; this is what enforces the
        // order of the two phases.
        downloadExecutor.mInitializationLatch.checkInitialized();
        downloadExecutor.mInitializationLatchMedia.start(120L, TimeUnit.SECONDS);
        Preconditions.checkNotNull(licenseHelper, "userDownloadLicenseHelper");
        downloadExecutor.mUserDownloadLicenseHelper = licenseHelper;
        final String executorName = PlaybackDownloadExecutor.class.getSimpleName();
        final PlaybackDownloadQueueManager queueManager = downloadExecutor.mDownloadQueueManager;
        // Network state comes from the process-wide connection manager singleton, not from the
        // factory.
        final NetworkConnectionManager networkConnectionManager = NetworkConnectionManager.SingletonHolder.sInstance;
        final BaseDrmSystem drmSystem = downloadExecutorFactory.mBaseDrmSystem;
        final ContentSessionFactory contentSessionFactory = downloadExecutorFactory.mContentSessionFactory;
        final ContentStore contentStore = downloadExecutorFactory.mContentStore;
        final QoSEventManagerFactory qosEventManagerFactory = downloadExecutorFactory.mQoSEventManagerFactory;
        final ContentUrlFetcher contentUrlFetcher = downloadExecutorFactory.mContentUrlFetcher;
        final RendererSchemeController rendererSchemeController = downloadExecutorFactory.mRendererSchemeController;
        // All media components for the download tasks come from downloadExecutorFactory, together
        // with the network manager and the plugin providers.
        final PlaybackQueueDownloadExecutorTaskFactory taskFactory = new PlaybackQueueDownloadExecutorTaskFactory(
                networkConnectionManager, drmSystem, contentSessionFactory, contentStore, qosEventManagerFactory,
                contentUrlFetcher, rendererSchemeController, contentFetcherPluginProviders);

        // The download pool and the delete pool each have one thread, so downloads run one at a
        // time, deletions run one at a time, and a deletion does not wait for a running download.
        final ExecutorBuilder downloadBuilder = ExecutorBuilder.newBuilder(executorName, "Download");
        downloadBuilder.withFixedThreadPoolSize(1);
        downloadBuilder.withProfilerTraceLevel(Profiler.TraceLevel.DEBUG);
        final ThreadPoolExecutor downloadThreadPool = downloadBuilder.build();
        final ExecutorBuilder deleteBuilder = ExecutorBuilder.newBuilder(executorName, "Delete");
        deleteBuilder.withFixedThreadPoolSize(1);
        deleteBuilder.withProfilerTraceLevel(Profiler.TraceLevel.DEBUG);
        final ThreadPoolExecutor deleteThreadPool = deleteBuilder.build();
        // The queue executor reads tasks from the same queue manager that initialize() set up and
        // reports back to downloadExecutor.
        downloadExecutor.mDownloadExecutor = new PlaybackQueueDownloadExecutor(taskFactory, queueManager,
                downloadExecutor, downloadThreadPool, deleteThreadPool);
        // The executor's media latch completes only after mDownloadExecutor is assigned, so
        // anything waiting on it sees the queue executor and license helper in place.
        downloadExecutor.mInitializationLatchMedia.complete();

        // Allow the download queue to run tasks, because now the dependent media components are ready for use.
        final ProfiledLock.Key lockKey = downloadExecutor.mExecutorLock.lock("PostInitializeWithMediaComponents");
        try {
            if (downloadExecutor.mMediaSystemPauseToken.isPresent()) {
                downloadExecutor.resume(downloadExecutor.mMediaSystemPauseToken.get());
                // The field is cleared so the same token cannot be resumed twice.
                downloadExecutor.mMediaSystemPauseToken = Optional.absent();
            }
            // With a direct executor, right releases run on the thread that submits them.
            downloadExecutor.mReleaseRightsExecutor = MoreExecutors.newDirectExecutorService();
        } finally {
            downloadExecutor.mExecutorLock.unlock(lockKey);
        }
        // The manager's media latch completes before the current task is refreshed, so a task
        // started by the refresh finds the license helper available here.
        mInitializationLatchMedia.complete();
        // Called outside the executor lock, once the pause is gone, so waiting work can start.
        mPlaybackDownloadExecutor.refreshCurrentTask();

        // The reporter is checked and attached only after both media latches have completed.
        Preconditions.checkNotNull(aloysiusDownloadReporter, "aloysiusDownloadReporter");
        mDownloadEventReporter.mAloysiusDownloadReporter = aloysiusDownloadReporter;
    }

    /**
     * The {@link PauseCause} is only carried by the returned token.
     *
     * @param cause the reason for pausing
     * @return Pause token to be used to resume when things have changed
     */
    @Nonnull
    @Override
    public PauseToken pause(@Nonnull final PauseCause cause) {
        // The token gets a new Object, so every call returns a distinct token; the executor is not
        // paused, and only the token carries the cause.
        return new PauseToken(new Object(), cause);
    }

    /**
     * The {@link MakeActiveCause} is ignored.
     *
     * @param download the download to make active
     * @param cause the reason for making the download active
     */
    @Override
    public void makeActive(@Nonnull final PVDownloadPlayerShim download, @Nonnull final MakeActiveCause cause) {
        // No-op.
    }

    /**
     * Tokens from pause() do not affect the executor, so resume ignores them.
     */
    @Override
    public void resume(@Nonnull final PauseToken pauseToken) {
        // No-op.
    }

    /**
     * @return the list of all downloads for all users in the system
     */
    @Nonnull
    public ImmutableSet<PlaybackDownload> getAllDownloadsForAllUsers() {
        // The trace is ended in the finally block, so it closes even when the persistence throws.
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "%s:getAllDownloadsForAllUsers",
                PlaybackDownloadManager.class.getSimpleName());

        try {
            return mPlaybackDownloadPersistence.getAllDownloads();
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Returns the first download for the given asin that matches the filter. See also {@link #getAllDownloadsForAllUsers()}.
     *
     * @param asin the AIV title identifier
     * @param filter the selection criteria for accepting a UserDownload during the iteration
     * @return the first {@link PlaybackDownload} which matches the given <code>filter</code>
     */
    @Nonnull
    public Optional<PlaybackDownload> getDownloadForAsin(@Nonnull final String asin, @Nonnull final PlaybackDownloadFilter filter) {
        Preconditions.checkNotNull(asin, "asin");
        Preconditions.checkNotNull(filter, "filter");

        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "%s:getDownloadForAsin:filter", PlaybackDownloadManager.class
                .getSimpleName());

        try {
            // tryFind gives the first download in the persistence's iteration order that passes
            // the filter, or absent when none does.
            return Iterables.tryFind(mPlaybackDownloadPersistence.getAllDownloads(asin), filter);
        } finally {
            Profiler.endTrace(traceKey);
        }

    }

    /**
     * Waits for the media components, then converts all downloads to DRM persistence records.
     */
    @Nonnull
    @Override
    public Set<DrmPersistenceInfo> getAllRecords() {
        final PlaybackDownloadExecutor downloadExecutor = mPlaybackDownloadExecutor;
        // Waits for the media phase, because the license helper used for the conversion is
        // assigned only then.
        downloadExecutor.mInitializationLatchMedia.waitOnInitializationUninterruptibly();
        // Every download, for all users, is converted, whatever its state.
        final Set<DrmPersistenceInfo> records = downloadExecutor.mUserDownloadLicenseHelper
                .convertToDrmPersistenceInfo(downloadExecutor.mDownloadPersistance.getAllDownloads());
        records.size();
        final Logger logger = DLog.LOGGER;
        return records;
    }

    /**
     * Returns the DRM records of all downloads matching the given drmAssetId.
     *
     * @param drmAssetId the DRM asset id to match
     */
    @Nonnull
    @Override
    public Set<DrmPersistenceInfo> getLicenseRecordsFromDrmPersistence(@Nonnull final String drmAssetId) {
        final PlaybackDownloadExecutor downloadExecutor = mPlaybackDownloadExecutor;
        // Same wait as getAllRecords(); the license helper is read only after the latch completes.
        downloadExecutor.mInitializationLatchMedia.waitOnInitializationUninterruptibly();
        final PlaybackDownloadLicenseHelper licenseHelper = downloadExecutor.mUserDownloadLicenseHelper;
        final ImmutableSet<PlaybackDownload> allDownloads = downloadExecutor.mDownloadPersistance.getAllDownloads();
        Preconditions.checkNotNull(allDownloads, "allDownloads");
        // Only downloads whose DRM asset id matches are converted.
        final PlaybackDownloadFilter.DrmAssetIdFilter filter = new PlaybackDownloadFilter.DrmAssetIdFilter(drmAssetId);
        final Set<DrmPersistenceInfo> records =
                licenseHelper.convertToDrmPersistenceInfo(Iterables.filter(allDownloads, filter));
        records.size();
        final Logger logger = DLog.LOGGER;
        return records;
    }

    /**
     * Determines if there is a {@link PVDownloadPlayerShim} present when given the correct
     * {@link VideoSpecification} instance.
     *
     * @param videoSpec the {@link VideoSpecification} information used to query the {@link PVDownloadManagerPlayerShim}
     * @return an {@link Optional} instance of a {@link PVDownloadPlayerShim} or {@link Optional#absent()} if none is present.
     */
    @Nonnull
    @Override
    public Optional<PVDownloadPlayerShim> getOfflineDownloadIfPresent(@Nonnull final VideoSpecification videoSpec,
                                                                      @Nonnull final Map<String, String> playbackSessionContext) {
        // Trailers and live streams, and a null spec, return absent without a lookup.
        if(videoSpec == null || videoSpec.isTrailer() || videoSpec.isLiveStream()) {
            return Optional.absent();
        }
        // acceptAll() means the first download of the title is returned, whatever its state.
        final Optional<PlaybackDownload> playbackDownloadOpt = getDownloadForAsin(videoSpec.mTitleId,
                PlaybackDownloadFilter.acceptAll());
        return Optional.fromNullable((PVDownloadPlayerShim) playbackDownloadOpt.orNull());
    }

    @Nonnull
    @Override
    public Optional<PVDownloadPlayerShim> getOfflineDownloadIfPresent(@Nonnull final String asin,
                                                                      @Nonnull final Map<String, String> playbackSessionContext) {
        // Unlike the VideoSpecification version, this one does no trailer or live stream
        // filtering.
        final Optional<PlaybackDownload> playbackDownloadOpt = getDownloadForAsin(asin, PlaybackDownloadFilter.acceptAll());
        return Optional.fromNullable((PVDownloadPlayerShim) playbackDownloadOpt.orNull());
    }

    /**
     * Queues the given download request.
     *
     * @param queueRequest the new download request which will be added to persistence
     * @return the queued download
     */
    @Nonnull
    public PlaybackDownload queue(@Nonnull final PlaybackDownloadRequest queueRequest, @Nonnull final QueueCause queueCause)
            throws PlaybackDownloadRequest.IllegalPlaybackDownloadRequestException,
            PlaybackDownloadRequest.DuplicatePlaybackDownloadRequestException {

        Preconditions.checkNotNull(queueRequest, "request");
        Preconditions.checkNotNull(queueCause, "cause");

        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:queue", PlaybackDownloadManager.class.getSimpleName());

        try {
            // Illegal and duplicate request exceptions from the executor pass straight through to
            // the caller; the INFO trace closes either way.
            return mPlaybackDownloadExecutor.queue(queueRequest, queueCause);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Deletes the download and its files, and releases its rights.
     *
     * @return the download as deleted or queued for deletion, or absent if it could not be
     */
    @Nonnull
    public Optional<PlaybackDownload> delete(@Nonnull final PlaybackDownload download, @Nonnull final DeletionCause cause) {
        // The executor decides the outcome; absent comes back when it could not delete the
        // download.
        return mPlaybackDownloadExecutor.delete(Preconditions.checkNotNull(download, "download"), cause);
    }

    /**
     * Puts an errored download back in the queue.
     *
     * @return the requeued download, or absent if it could not be
     */
    @Nonnull
    public Optional<PlaybackDownload> retry(@Nonnull final PlaybackDownload download, @Nonnull final RetryCause cause) {
        return mPlaybackDownloadExecutor.retry(Preconditions.checkNotNull(download, "download"), cause);
    }

    /**
     * Pauses one download at the request of the player SDK's user.
     */
    @Nonnull
    public Optional<PlaybackDownload> pausePlaybackSDK(@Nonnull final PlaybackDownload download) {
        // Pauses only this download; the queue's own pause causes are not touched.
        return mPlaybackDownloadExecutor.pauseDownload(Preconditions.checkNotNull(download, "download"));
    }

    /**
     * Resumes one download paused through {@link #pausePlaybackSDK(PlaybackDownload)}.
     */
    @Nonnull
    public Optional<PlaybackDownload> resumePlaybackSDK(@Nonnull final PlaybackDownload download) {
        return mPlaybackDownloadExecutor.resumeDownload(Preconditions.checkNotNull(download, "download"));
    }

    /**
     * @return why downloads are WAITING: the causes the queue is held for
     */
    @Nonnull
    public ImmutableSet<PauseCause> getDownloadWaitingCauses() {
        // The set comes from the executor's pause state, so it is empty when nothing holds the
        // queue.
        return mPlaybackDownloadExecutor.getPauseStatus();
    }

    /**
     * Attaches a streaming download event listener to the session unless the download has already completed.
     *
     * @param offlineDownload the download being played
     * @param session the content session of the playback
     */
    @Override
    public void registerStreamingDownloadEventListener(@Nonnull final PVDownloadPlayerShim offlineDownload,
                                       @Nonnull final ContentSession session) {
        // The cast happens before the null check, so a null argument reaches checkNotNull rather
        // than throwing a ClassCastException.
        final PlaybackDownload download = (PlaybackDownload) offlineDownload;
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(session, "session");

        // A completed download needs no progress from streaming, so the listener is attached only
        // when the state is not DOWNLOADED; when attached, it replaces the session's listener.
        if (download.mState != UserDownloadState.DOWNLOADED) {
            session.setListener(new PlaybackDownloadExecutor.StreamingDownloadEventListener(mPlaybackDownloadExecutor,
                    download, session));
        }
    }


    @Override
    public void onPlaybackLicenseError(@Nonnull final PVDownloadPlayerShim offlineDownload,
                                       @Nonnull final LicenseQueryException ex,
                                       @Nonnull final LicenseOperationCause cause) {
        final PlaybackDownload download = (PlaybackDownload) offlineDownload;
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(ex, "ex");
        Preconditions.checkNotNull(cause, "cause");

        // The executor handles every license error first; a resync is then tried only for the
        // error codes below.
        mPlaybackDownloadExecutor.handleLicenseError(download, ex.getErrorCode());

        // A resync happens when the code is OFFLINE_LICENSE_MISSING or one of the rental expiry
        // codes in the converter's map.
        if (ex.getErrorCode() == DrmErrorCode.OFFLINE_LICENSE_MISSING
                || PlaybackDownloadErrorConverter.LICENSE_EXPIRY_FOR_RENTALS.keySet().contains(ex.getErrorCode())) {
            // Resync the download's license state when the offline license is missing or a rental has expired.
            try {
                mPlaybackDownloadExecutor.syncLicenseState(download, cause);
            } catch (final LicenseQueryException queryException) {
                // A failed sync is only logged, so this callback never throws a
                // LicenseQueryException.
                DLog.warnf("DWNLD_SDK Sync with store failed: %s", queryException);
            }
        }
    }

    @Override
    public void upsertToDrmPersistence(@Nonnull final String drmAssetId, @Nonnull final DrmRecord newDrmRecord) {
        final PlaybackDownloadExecutor downloadExecutor = mPlaybackDownloadExecutor;
        Preconditions.checkNotNull(drmAssetId, "drmAssetId");
        Preconditions.checkNotNull(newDrmRecord, "newDrmRecord");
        // The whole update runs under the executor lock, so no other executor change can happen
        // between writing the record and reading the downloads back.
        final ProfiledLock.Key lockKey = downloadExecutor.mExecutorLock.lock("upsertToDrmPersistence");
        try {
            // The matching downloads are copied before the update, so each one still holds its old
            // DrmRecord for the change comparison.
            final ImmutableSet<PlaybackDownload> matchingDownloads = ImmutableSet.copyOf(Iterables.filter(
                    downloadExecutor.mDownloadPersistance.getAllDownloads(),
                    new PlaybackDownloadFilter.DrmAssetIdFilter(drmAssetId)));
            // When no download matches the asset id, the record is not stored at all.
            if (!matchingDownloads.isEmpty()) {
                // One update writes the record for the asset id, and with it for every matching
                // download.
                downloadExecutor.mDownloadPersistance.updateDrmRecord(drmAssetId, newDrmRecord);
                for (final PlaybackDownload download : matchingDownloads) {
                    // The latest version is read back so state checks and reports use the updated
                    // download, not the snapshot.
                    final PlaybackDownload updatedDownload = downloadExecutor.getLatestVersion(download).orNull();
                    if (updatedDownload == null) {
                        Preconditions2.failWeakly("Unexpected state after updating the DrmRecord inside lock - updated download for %s not found.",
                                download);
                        continue;
                    }
                    // Compared by identity: the stored record must be the same object passed in,
                    // not just an equal one.
                    if (updatedDownload.mDrmRecord.orNull() != newDrmRecord) {
                        Preconditions2.failWeakly("Unexpected state after updating the DrmRecord inside lock - record doesn't match. Download: %s, expected: %s, actual: %s",
                                updatedDownload, newDrmRecord, updatedDownload.mDrmRecord.orNull());
                        continue;
                    }
                    final DrmRecord oldDrmRecord = download.mDrmRecord.orNull();
                    // A null change type means no major change, which is logged but not reported.
                    final DrmRecordChangeType changeType = DrmRecordChangeType.determineChangeType(oldDrmRecord, newDrmRecord);
                    if (changeType == null) {
                        DLog.logf("DWNLD_SDK upsertToDrmPersistence() updated record from %s to %s, no major changes. Download: %s",
                                oldDrmRecord, newDrmRecord, updatedDownload);
                    } else {
                        DLog.logf("DWNLD_SDK upsertToDrmPersistence() change type %s when updating record from %s to %s. Download: %s",
                                changeType, oldDrmRecord, newDrmRecord, updatedDownload);
                    }
                    if (changeType != null) {
                        downloadExecutor.mPlaybackDownloadEventReporter.reportDrmStateChange(changeType, download,
                                updatedDownload, matchingDownloads);
                    }
                    final MediaErrorCode errorCode = newDrmRecord.mMediaErrorCode;
                    // A null error code means the new license is usable.
                    if (errorCode == null) {
                        // The license error is gone; retry a download that was errored.
                        if ((oldDrmRecord == null || oldDrmRecord.mMediaErrorCode != null)
                                && updatedDownload.mState == UserDownloadState.ERROR) {
                            downloadExecutor.retryIfPossible(PlaybackDownload.newBuilder(updatedDownload).build());
                        }
                        continue;
                    }
                    // Any non-null error code on the new record marks every matching download
                    // errored as license lost.
                    downloadExecutor.markAsErrored(updatedDownload, errorCode,
                            MarkAsErroredCause.APP_MARK_ERRORED_LICENSE_LOST);
                }
            }
        } finally {
            downloadExecutor.mExecutorLock.unlock(lockKey);
        }
    }

    @Override
    public void consumeRightIfNeeded(@Nonnull final PVDownloadPlayerShim offlineDownload) {
        final PlaybackDownload download = (PlaybackDownload) offlineDownload;

        // Wait until UserDownloadLicenseHelper has been initialized before attempting to consume the right.
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();

        final PlaybackDownloadLicenseHelper licenseHelper = mUserDownloadLicenseHelper;
        final String asin = AsinResolver.isAsin(download.mDownloadKey.mAsin) ? download.mDownloadKey.mAsin
                : download.mDownloadKey.mAsin;
        final Map<String, String> playbackSessionContext = download.getPlaybackSessionContext();
        // The right is consumed through the license helper's rights manager, with the download's
        // own playback session context.
        licenseHelper.mRightsManager.consumeDownloadRight(asin, playbackSessionContext);
    }

    /**
     * Register a listener which will be notified about {@link PlaybackDownload} state changes.
     */
    public void addDownloadChangeListener(@Nonnull final PlaybackDownloadChangeListener downloadChangeListener) {
        Preconditions.checkNotNull(downloadChangeListener, "listener");
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:addDownloadChangeListener",
                PlaybackDownloadManager.class.getSimpleName());
        try {
            // Listeners are held by the shared notifier, so they receive changes made through the
            // executor as well as through this manager.
            mPlaybackDownloadNotifier.addListener(downloadChangeListener);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }
}
