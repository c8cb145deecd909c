/*
 * Stores user downloads and their title, season, series, offer, DRM and display-message rows in a
 * local SQLite database, and rebuilds them into an in-memory cache. initialize must run before
 * readAll or upsert. It opens the database helper, may run one step of a staged storage migration
 * or rollback, may switch to a private-storage database helper, and then deletes Deleted and
 * orphaned rows in one transaction. readAll builds offer-to-title mappings and per-table lookup
 * maps first, then joins them in memory while walking the download table. upsert writes one
 * download and its related rows in a single transaction and commits only if every step reports
 * success. Write failures are sent to the event reporter, a counter metric and the error log.
 */
package com.amazon.avod.userdownload.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.amazon.avod.acos.PlatformStorageFactory;
import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.db.DBUtils;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.download.error.DownloadExecutionErrorCode;
import com.amazon.avod.media.download.internal.db.DownloadErrorUtils;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.metrics.pmet.DownloadMetrics;
import com.amazon.avod.metrics.pmet.ValidatedCounterMetricBuilder;
import com.amazon.avod.metrics.pmet.util.Result;
import com.amazon.avod.perf.DurationMetric;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.qahooks.PlaybackQASettings;
import com.amazon.avod.threading.ATVAndroidAsyncTask;
import com.amazon.avod.userdownload.DownloadDisplayMessage;
import com.amazon.avod.userdownload.DownloadSessionContextUtil;
import com.amazon.avod.userdownload.DownloadVisibility;
import com.amazon.avod.userdownload.DownloadsInsightsEventReporter;
import com.amazon.avod.userdownload.PVDownloadSessionContext;
import com.amazon.avod.userdownload.ProgressMilestone;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.userdownload.UserDownloadLocation;
import com.amazon.avod.userdownload.UserDownloadMetadata;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.UserDownloadType;
import com.amazon.avod.userdownload.internal.database.DownloadsDatabase;
import com.amazon.avod.userdownload.internal.database.DownloadsDatabaseUpgradeManager;
import com.amazon.avod.userdownload.internal.migration.DownloadFileMigrationAsyncTask;
import com.amazon.avod.userdownload.internal.migration.DownloadFileMigrationTask;
import com.amazon.avod.userdownload.internal.migration.DownloadFileMigrationTaskParameter;
import com.amazon.avod.userdownload.internal.migration.MigrationDBOpenHelperSupplier;
import com.amazon.avod.userdownload.internal.migration.MigrationStorageHelper;
import com.amazon.avod.userdownload.internal.migration.StorageMigrationTaskResult;
import com.amazon.avod.userdownload.internal.migration.StorageMigrationTaskResultState;
import com.amazon.avod.userdownload.internal.migration.UnsuccessfulReason;
import com.amazon.avod.userdownload.migration.MigrationController;
import com.amazon.avod.userdownload.migration.MigrationEventReporter;
import com.amazon.avod.userdownload.migration.MigrationMetrics;
import com.amazon.avod.userdownload.migration.SharedStorageDeprecationConfig;
import com.amazon.avod.util.CursorUtils;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Preconditions2;
import com.amazon.avod.util.Throwables2;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * <p>Manages interactions with the local SQLite database for downloads.
 *
 * <p>Note: This class is unsynchronized.
 */
public class UserDownloadDiskPersistence
{
    /**
     * Ensure this always the same fixed number of entries as {@link MediaQuality}.
     *
     * This map specifies how to persist the media quality into the database.
     */
    public static final ImmutableMap<MediaQuality, String> QUALITY_SERIALIZER =
            ImmutableMap.<MediaQuality, String>builder()
            .put(MediaQuality.LOWEST, "LOWEST")
            .put(MediaQuality.LOW, "LOW")
            .put(MediaQuality.MEDIUM, "MEDIUM")
            .put(MediaQuality.HIGH, "HIGH")
            .put(MediaQuality.HIGHEST, "HIGHEST")
            .build();

    /**
     * Ensure this always the same fixed number of entries as {@link MediaQuality}.
     *
     * This map specifies what persisted strings can be used to deserialize database.
     */
    public static final ImmutableMap<String, MediaQuality> QUALITY_DESERIALIZER;
    static {
        // Uses Preconditions2 to confirm that the serializer has a key for the MediaQuality
        // constants before the map is inverted, so the inverse cannot silently miss a quality.
        Preconditions2.checkFullKeyMapping(MediaQuality.class, QUALITY_SERIALIZER);
        ImmutableMap.Builder<String, MediaQuality> builder = ImmutableMap.builder();
        // Inverts the serializer. ImmutableMap.Builder throws at build time on a repeated key, so
        // if two qualities shared one persisted string, class loading would fail here rather than
        // during reads.
        for (ImmutableMap.Entry<MediaQuality, String> entry : QUALITY_SERIALIZER.entrySet()) {
            builder.put(entry.getValue(), entry.getKey());
        }
        final ImmutableMap<String, MediaQuality> deserializer = builder.build();
        // Checks the inverted map from the value side, so every MediaQuality constant can be
        // reached from some stored string.
        Preconditions2.checkFullValueMapping(MediaQuality.class, deserializer);
        // Assigned only after both mapping checks have passed, so the field never holds a partial
        // inverse.
        QUALITY_DESERIALIZER = deserializer;
    }

    /** Map of download states loaded from persistence vs. those stored to persistence */
    public final ImmutableMap<UserDownloadState, UserDownloadState> STATE_TO_PERSIST;

    /**
     * Gate shared by initialize, readAll and upsert. initialize starts it and completes it once
     * the reporter, database helper and JSON mapper fields are set. The read and write methods
     * check it before touching the database.
     */
    public final InitializationLatch mInitializationLatch;
    /**
     * Turns the error names stored in the download and drm tables back into MediaErrorCode values
     * while readAll parses rows.
     */
    public final DownloadErrorUtils mDownloadErrorUtils;

    // produced internally
    public UserDownloadEventReporter mUserDownloadEventReporter;
    /**
     * Starts as the shared-storage helper built in initialize and may be replaced there by a
     * private-storage helper. readAll, upsert and addMasterMappings all read this field, so each
     * uses whichever helper is current.
     */
    public DBOpenHelperSupplier mDBOpenHelperSupplier;
    /**
     * Jackson mapper that reads and writes the audio_track_metadata_json column. readAll and
     * upsertDownloadEntry share it.
     */
    public ObjectMapper mObjectMapper;
    /**
     * Jackson collection type for List<AudioTrackMetadata>. It lets readValue build typed metadata
     * objects instead of generic maps.
     */
    public CollectionType mAudioTrackMetadataCollectionType;
    /**
     * Set only when initialize finds the migration feature or its rollback enabled and a current
     * user present. Otherwise it stays null.
     */
    public MigrationController mMigrationController;

    /**
     * Constructor for the disk persistence.
     */
    public UserDownloadDiskPersistence() {
        final DownloadErrorUtils downloadErrorUtils = new DownloadErrorUtils();
        // Maps each in-memory state to the state written to disk, folding transient states into
        // resting ones. DOWNLOADING, WAITING and QUEUEING are stored as QUEUED, and DELETING as
        // DELETE_REQUESTED. readAll applies the same map to the loaded value, which leaves those
        // resting states unchanged.
        final ImmutableMap<UserDownloadState, UserDownloadState> stateToPersist =
            ImmutableMap.<UserDownloadState, UserDownloadState>builder()
                .put(UserDownloadState.QUEUEING, UserDownloadState.QUEUED)
                .put(UserDownloadState.QUEUED, UserDownloadState.QUEUED)
                .put(UserDownloadState.WAITING, UserDownloadState.QUEUED)
                .put(UserDownloadState.PAUSED, UserDownloadState.PAUSED)
                .put(UserDownloadState.DOWNLOADING, UserDownloadState.QUEUED)
                .put(UserDownloadState.DOWNLOADED, UserDownloadState.DOWNLOADED)
                .put(UserDownloadState.DELETE_REQUESTED, UserDownloadState.DELETE_REQUESTED)
                .put(UserDownloadState.DELETING, UserDownloadState.DELETE_REQUESTED)
                .put(UserDownloadState.ERROR, UserDownloadState.ERROR)
                .build();
        // Every state except DELETED must have a persisted counterpart
        Preconditions2.checkFullKeyMappingWithBlacklist(UserDownloadState.class, stateToPersist,
                ImmutableSet.of(UserDownloadState.DELETED));
        // Assigned only after the full-key check, so upsertDownloadEntry can look up any state
        // except DELETED.
        STATE_TO_PERSIST = stateToPersist;
        // The latch is created unstarted; initialize drives it through start and complete.
        mInitializationLatch = new InitializationLatch(this);
        mDownloadErrorUtils = Preconditions.checkNotNull(downloadErrorUtils, "downloadErrorUtils");
    }

    /**
     * Injects analytics and the database, runs the next step of any pending shared storage
     * migration and clears deleted records.
     *
     * <p><strong>Note: This must be the <i>first</i> method called with each use.</strong>
     *
     * @param context the application's Context
     * @param sharedComponents the shared internal components for the system.  See
     *        {@link DownloadSharedComponents}.
     */
    public void initialize(final Context context,
            final DownloadSharedComponents sharedComponents) {
        // Blocks without reacting to interrupts until the shared media dependencies have finished
        // initializing. The device identity and identity shim read below come from those
        // dependencies.
        sharedComponents.mMediaSystemSharedDependencies.mInitializationLatch.waitOnInitializationUninterruptibly();
        final UserDownloadEventReporter userDownloadEventReporter = sharedComponents.mEventReporter;
        // Builds the default database helper from an upgrade manager and the schema spec. It is
        // stored in the field below and may be swapped for a private-storage helper later in this
        // method.
        final DBOpenHelperSupplier dbOpenHelperSupplier = new DBOpenHelperSupplier(context,
                new DownloadsDatabaseUpgradeManager(context,
                        sharedComponents.mAppUidManager,
                        sharedComponents.mMediaSystemSharedDependencies.getDeviceIdentity(),
                        sharedComponents.mLocationConfig),
                new DownloadsDatabase());
        // Starts the latch with a 60-second limit. The field assignments between here and
        // complete() are what readAll and upsert rely on.
        mInitializationLatch.start(60L, TimeUnit.SECONDS);
        this.mUserDownloadEventReporter =
                Preconditions.checkNotNull(userDownloadEventReporter, "userDownloadEventReporter");
        this.mDBOpenHelperSupplier = Preconditions.checkNotNull(dbOpenHelperSupplier, "dbOpenHelperSupplier");
        mObjectMapper = new ObjectMapper();
        // Builds the type Jackson needs to deserialize a JSON array into AudioTrackMetadata
        // objects rather than untyped maps.
        mAudioTrackMetadataCollectionType = mObjectMapper.getTypeFactory()
                .constructCollectionType(List.class, AudioTrackMetadata.class);
        // Completes the latch before any migration work, so the migration branch and the row
        // cleanup below run with initialization already marked done.
        mInitializationLatch.complete();

        // The migration config is a process-wide singleton; its account stage and flags persist
        // between calls to initialize.
        final SharedStorageDeprecationConfig config = SharedStorageDeprecationConfig.SingletonHolder.sInstance;
        final Optional<User> optionalUser =
                sharedComponents.mMediaSystemSharedDependencies.getIdentityShim().getCurrentUser();

        // Migration and the storage-type choice run only when the feature or its rollback is
        // enabled and a current user exists. The user supplies the adult flag used for
        // requirements, metrics and storage reporting.
        if ((config.isSSDEnabled() || config.shouldRollback()) && optionalUser.isPresent()) {
            final User user = optionalUser.get();
            // The migration controller gets the shared-storage helper built above, so it works
            // against the shared database even if this class later switches to private storage.
            final DBOpenHelperSupplier dbOpenHelperSupplierForMigration = this.mDBOpenHelperSupplier;
            // The controller holds the context, user, config, database helper and shared
            // components. The stage steps below read all of these through its fields.
            final MigrationController controller = new MigrationController(context,
                    user,
                    SharedStorageDeprecationConfig.SingletonHolder.sInstance,
                    dbOpenHelperSupplierForMigration,
                    sharedComponents, new MigrationEventReporter());
            // Stored so that the storage-type decision after the labelled block can read the
            // controller's config.
            mMigrationController = controller;

            // The staged migration or rollback step inside the labelled block runs only when the
            // flag read here is true. The private or shared storage decision after the block runs
            // in either case.
            if (SharedStorageDeprecationConfig.SingletonHolder.sInstance.mIsSSDEnabledFireTablet.getValue()) {
                // Runs the next migration or rollback step for the current account stage
                migrationProcess:
                {
                    // Each exit from this labelled block uses break, so at most one stage step is
                    // requested for each call to initialize.
                    DLog.logf("DWNLD SSD StartMigrationProcess. Current Stage: %s",
                            controller.mConfig.getAccountStage().mStage);

                    // Treats an UNKNOWN stage as a fresh start by storing NOT_STARTED. The QA
                    // debug switch decides whether the debug setting or the normal setting
                    // receives it, the same split used for the other settings in this block.
                    if (controller.mConfig.getAccountStage() == MigrationController.AccountStage.UNKNOWN) {
                        final SharedStorageDeprecationConfig innerConfig = controller.mConfig;
                        if (PlaybackQASettings.getInstance().isDownloadsMigrationDebugEnabled()) {
                            innerConfig.mAccountStageStringDebug.updateValue(
                                    MigrationController.AccountStage.NOT_STARTED.name());
                        } else {
                            innerConfig.mAccountStageString.updateValue(
                                    MigrationController.AccountStage.NOT_STARTED.name());
                        }
                    }

                    final SharedStorageDeprecationConfig controllerConfig = controller.mConfig;
                    // The QA debug switch picks which force-private-storage flag is read, matching
                    // the setting pair used for the account stage.
                    final boolean forceUsingPrivateStorage =
                            PlaybackQASettings.getInstance().isDownloadsMigrationDebugEnabled()
                                    ? controllerConfig.mForceUsingPrivateStorageDebug.getValue()
                                    : controllerConfig.mForceUsingPrivateStorage.getValue();
                    // When private storage is forced and the stage is not yet PURGE_COMPLETED, the
                    // whole step is handed to the controller. The work is posted to a Handler on
                    // the current thread's Looper, so it runs after initialize returns instead of
                    // inline.
                    if (forceUsingPrivateStorage
                            && controller.mConfig.getAccountStage() != MigrationController.AccountStage.PURGE_COMPLETED) {

                        final Handler handler = new Handler();
                        handler.post(() -> controller.startMigrationProcess());
                    } else {
                        // Resets the stored playing title id in the debug or normal setting before
                        // any forward or rollback step runs.
                        final SharedStorageDeprecationConfig playingTitleConfig =
                                SharedStorageDeprecationConfig.SingletonHolder.sInstance;
                        if (PlaybackQASettings.getInstance().isDownloadsMigrationDebugEnabled()) {
                            playingTitleConfig.mPlayingTitleIdDebug.updateValue("");
                        } else {
                            playingTitleConfig.mPlayingTitleId.updateValue("");
                        }

                        // Forward migration path. It is taken only while the feature itself is
                        // enabled; a rollback-only configuration skips to the rollback check
                        // below.
                        if (controller.mConfig.isSSDEnabled()) {
                            // An account already at ACCOUNT_COMPLETED requests no transition. It
                            // only marks migration as in progress for storage, and the rollback
                            // check below is skipped because the feature is enabled.
                            if (controller.mConfig.getAccountStage() == MigrationController.AccountStage.ACCOUNT_COMPLETED) {
                                controller.setMigrationInProgressForStorage();
                            } else {
                                final MigrationController.AccountStage currentAccountStage =
                                        controller.mConfig.getAccountStage();
                                // The controller decides, using the user's adult flag, whether
                                // migration may proceed. If not, the attempt is only logged.
                                if (controller.mConfig.hasMetMigrationRequirements(
                                        controller.mUser.isAdult())) {
                                    DLog.logf("DWNLD SSD migration stats");

                                    // Start time for the file-migration session duration, measured
                                    // with nanoTime so wall-clock changes do not affect it.
                                    final long sessionStart = System.nanoTime();
                                    // NOT_STARTED and DB_MIGRATION_STARTED both request a
                                    // transition to DB_MIGRATION_STARTED and end the step. File
                                    // migration waits until a later initialize finds
                                    // DB_MIGRATION_COMPLETED.
                                    if (currentAccountStage == MigrationController.AccountStage.NOT_STARTED
                                            || currentAccountStage == MigrationController.AccountStage.DB_MIGRATION_STARTED) {
                                        controller.attemptStageTransition(currentAccountStage,
                                                MigrationController.AccountStage.DB_MIGRATION_STARTED);
                                        break migrationProcess;
                                    }
                                    long sessionDurationNs;
                                    // Only DB_MIGRATION_COMPLETED and FILE_MIGRATION_STARTED
                                    // schedule file migration. Any other stage records a zero
                                    // duration, which skips the duration metric below.
                                    if (currentAccountStage != MigrationController.AccountStage.DB_MIGRATION_COMPLETED
                                            && currentAccountStage != MigrationController.AccountStage.FILE_MIGRATION_STARTED) {
                                        sessionDurationNs = 0L;
                                    } else {
                                        // A new file-migration task bound to the controller's
                                        // context, shared components and user. The controller
                                        // keeps it as its async storage migration task.
                                        final DownloadFileMigrationTask downloadFileMigrationTask =
                                                new DownloadFileMigrationTask(
                                                        controller.mContext,
                                                        controller.mSharedComponents,
                                                        controller.mUser);

                                        // inject migration task
                                        controller.mAsyncStorageMigrationTask = Optional.of(downloadFileMigrationTask);

                                        // register eventListener
                                        Preconditions.checkNotNull(controller, "eventListener");
                                        // Registers the controller as a task event listener only
                                        // if it is not already in the list, so the controller is
                                        // not notified twice for one event.
                                        if (!downloadFileMigrationTask.mEventListeners.contains(controller)) {
                                            downloadFileMigrationTask.mEventListeners.add(controller);
                                        }

                                        // The migration storage helper is a singleton, so the
                                        // state and target set here are visible to the task
                                        // running on the executor.
                                        final MigrationStorageHelper migrationStorageHelper =
                                                MigrationStorageHelper.getMigrationStorageHelperInstance();
                                        // Marks storage migration as STARTED before the task is
                                        // submitted, so the state is set by the time the task can
                                        // report back.
                                        migrationStorageHelper.setMigrationState(
                                                MigrationStorageHelper.StorageMigrationState.STARTED);

                                        // The destination is the non-shared platform storage
                                        // created for the task's context.
                                        migrationStorageHelper.setTargetStorage(PlatformStorageFactory.createNonSharedStorage(downloadFileMigrationTask.mContext));

                                        final Context taskContext = downloadFileMigrationTask.mContext;
                                        final DownloadSharedComponents taskComponents = downloadFileMigrationTask.mSharedComponents;
                                        // The task gets its own private-storage database helper,
                                        // built from the same upgrade-manager inputs as the main
                                        // helper, for the destination database.
                                        downloadFileMigrationTask.mPrivateDBOpenHelperSupplier =
                                                new MigrationDBOpenHelperSupplier(taskContext,
                                                        new DownloadsDatabaseUpgradeManager(taskContext,
                                                                taskComponents.mAppUidManager,
                                                                taskComponents.mMediaSystemSharedDependencies.getDeviceIdentity(),
                                                                downloadFileMigrationTask.mSharedComponents.mLocationConfig),
                                                        new DownloadsDatabase());
                                        // Packs the migration helper's internal download
                                        // directory, the current StorageHelper's global shared
                                        // directory, the migration helper's global shared
                                        // directory, the private helper's get() result, the user
                                        // and the task itself into the single parameter the async
                                        // task receives.
                                        final DownloadFileMigrationTaskParameter parameter =
                                                new DownloadFileMigrationTaskParameter(
                                                        migrationStorageHelper.getInternalDownloadDir(),
                                                        StorageHelper.Holder.sInstance.getGlobalSharedDir(),
                                                        migrationStorageHelper.getGlobalSharedDir(),
                                                        downloadFileMigrationTask.mPrivateDBOpenHelperSupplier.get(),
                                                        downloadFileMigrationTask.mUser,
                                                        downloadFileMigrationTask);
                                        // Async wrapper labelled FILE_MIGRATION, carrying the
                                        // task's log prefix for its own logging.
                                        final DownloadFileMigrationAsyncTask asyncTask =
                                                new DownloadFileMigrationAsyncTask(downloadFileMigrationTask.mLogPrefix,
                                                        StorageMigrationTaskResult.MigrationType.FILE_MIGRATION);
                                        // Stored on the task before execution starts, so the task
                                        // can reach its async wrapper while it runs.
                                        downloadFileMigrationTask.mDownloadFileMigrationAsyncTask = asyncTask;
                                        // Submits the work to the shared async executor. The code
                                        // after this call does not wait for a result.
                                        asyncTask.mAsyncTaskDelegate.executeOnExecutor(ATVAndroidAsyncTask.ASYNC_TASK_EXECUTOR,
                                                new DownloadFileMigrationTaskParameter[] {parameter});

                                        // The result state is taken as SCHEDULED right after
                                        // submission. From DB_MIGRATION_COMPLETED the stage
                                        // therefore moves to FILE_MIGRATION_STARTED and the block
                                        // ends. From FILE_MIGRATION_STARTED the code falls through
                                        // and records the elapsed session time.
                                        final StorageMigrationTaskResultState resultState =
                                                StorageMigrationTaskResultState.SCHEDULED;
                                        if (resultState == StorageMigrationTaskResultState.SCHEDULED
                                                && currentAccountStage == MigrationController.AccountStage.DB_MIGRATION_COMPLETED) {
                                            controller.attemptStageTransition(currentAccountStage,
                                                    MigrationController.AccountStage.FILE_MIGRATION_STARTED);
                                            break migrationProcess;
                                        }

                                        // Elapsed time from sessionStart to just after the task
                                        // was submitted; it does not include the task's run time.
                                        sessionDurationNs = System.nanoTime() - sessionStart;
                                    }
                                    // Reports the session duration only when it is positive.
                                    // TimeUnit truncates when converting, so 2,500,000 ns becomes
                                    // 2 ms.
                                    if (sessionDurationNs > 0L) {
                                        // convert to ms
                                        final long totalDurationMs = TimeUnit.NANOSECONDS.toMillis(sessionDurationNs);
                                        final boolean isAdult = controller.mUser.isAdult();
                                        // Guards the metric value to be at least zero before it is
                                        // reported.
                                        Preconditions2.checkAtLeast(totalDurationMs, 0L, "durationMs");
                                        // The adult flag picks which OwningApplication name tags
                                        // the duration metric.
                                        final String owningApplication = isAdult
                                                ? OwningApplication.AMAZON_VIDEO.mName
                                                : OwningApplication.FREETIME.mName;
                                        Profiler.reportTimerMetric(new DurationMetric("Migration:Duration:Session",
                                                ImmutableList.of(owningApplication), totalDurationMs));
                                    }
                                    // FILE_MIGRATION_COMPLETED requests no transition on the
                                    // forward path. It is reported to the insights reporter as an
                                    // unexpected stage, and the block ends.
                                    if (currentAccountStage == MigrationController.AccountStage.FILE_MIGRATION_COMPLETED) {
                                        final MigrationController.AccountStage unexpectedStage =
                                                MigrationController.AccountStage.FILE_MIGRATION_COMPLETED;
                                        Preconditions.checkNotNull(unexpectedStage, "unexpectedStage");
                                        DownloadsInsightsEventReporter.SingletonHolder.INSTANCE
                                                .reportMigrationUnexpectedStage(unexpectedStage);
                                        break migrationProcess;
                                    }
                                } else {
                                    DLog.logf("DWNLD SSD migration aborted due to requirements don't meet");
                                }
                            }
                        }

                        // Rollback path: the feature is disabled, but the stored stage shows that
                        // migration had started. NOT_STARTED and UNKNOWN have nothing to roll
                        // back.
                        if (!controller.mConfig.isSSDEnabled()
                                && controller.mConfig.getAccountStage() != MigrationController.AccountStage.NOT_STARTED
                                && controller.mConfig.getAccountStage() != MigrationController.AccountStage.UNKNOWN) {
                            // Rollback starts
                            final MigrationController.AccountStage currentAccountStage =
                                    controller.mConfig.getAccountStage();
                            // As on the forward path, an account at ACCOUNT_COMPLETED is marked as
                            // migrating for storage before any rollback transition is requested.
                            if (currentAccountStage == MigrationController.AccountStage.ACCOUNT_COMPLETED) {
                                controller.setMigrationInProgressForStorage();
                            }

                            // Rollback is gated by the same requirement check, using the user's
                            // adult flag, as forward migration.
                            if (controller.mConfig.hasMetMigrationRequirements(controller.mUser.isAdult())) {
                                DLog.logf("DWNLD SSD rollback starts");
                                // Try to rollback from the current stage to the previous stage
                                if (currentAccountStage == MigrationController.AccountStage.ACCOUNT_COMPLETED) {
                                    // ACCOUNT_COMPLETED rolls back one stage, to
                                    // DB_MIGRATION_COMPLETED, and the step ends.
                                    controller.attemptRollbackStageTransition(currentAccountStage,
                                            MigrationController.AccountStage.DB_MIGRATION_COMPLETED);
                                    break migrationProcess;
                                }
                                // Both database stages roll back to DB_MIGRATION_STARTED in this
                                // call.
                                if (currentAccountStage == MigrationController.AccountStage.DB_MIGRATION_COMPLETED
                                        || currentAccountStage == MigrationController.AccountStage.DB_MIGRATION_STARTED) {
                                    controller.attemptRollbackStageTransition(currentAccountStage,
                                            MigrationController.AccountStage.DB_MIGRATION_STARTED);
                                    break migrationProcess;
                                }
                                // Both file stages schedule a file rollback task, built the same
                                // way as the forward file migration but with the directories
                                // reversed.
                                if (currentAccountStage == MigrationController.AccountStage.FILE_MIGRATION_COMPLETED
                                        || currentAccountStage == MigrationController.AccountStage.FILE_MIGRATION_STARTED) {
                                    // A fresh task instance, injected into the controller just as
                                    // on the forward path.
                                    final DownloadFileMigrationTask downloadFileMigrationTask =
                                            new DownloadFileMigrationTask(
                                                    controller.mContext,
                                                    controller.mSharedComponents,
                                                    controller.mUser);

                                    // inject migration task
                                    controller.mAsyncStorageMigrationTask = Optional.of(downloadFileMigrationTask);

                                    // register eventListener
                                    Preconditions.checkNotNull(controller, "eventListener");
                                    // Adds the controller as a listener only if it is not already
                                    // registered.
                                    if (!downloadFileMigrationTask.mEventListeners.contains(controller)) {
                                        downloadFileMigrationTask.mEventListeners.add(controller);
                                    }

                                    // The migration helper's state is set to NOT_STARTED here,
                                    // where the forward path sets STARTED.
                                    MigrationStorageHelper.getMigrationStorageHelperInstance()
                                            .setMigrationState(MigrationStorageHelper.StorageMigrationState.NOT_STARTED);

                                    // Builds the task's private-storage database helper from the
                                    // task's own context and components, as the forward path does.
                                    final Context taskContext = downloadFileMigrationTask.mContext;
                                    final DownloadSharedComponents taskComponents = downloadFileMigrationTask.mSharedComponents;
                                    downloadFileMigrationTask.mPrivateDBOpenHelperSupplier =
                                            new MigrationDBOpenHelperSupplier(taskContext,
                                                    new DownloadsDatabaseUpgradeManager(taskContext,
                                                            taskComponents.mAppUidManager,
                                                            taskComponents.mMediaSystemSharedDependencies.getDeviceIdentity(),
                                                            downloadFileMigrationTask.mSharedComponents.mLocationConfig),
                                                    new DownloadsDatabase());
                                    // Reversed directories: the current StorageHelper's internal
                                    // download directory, the private storage's global file
                                    // directory and the current StorageHelper's global shared
                                    // directory, plus the private database helper result, the user
                                    // and the task.
                                    final DownloadFileMigrationTaskParameter parameter =
                                            new DownloadFileMigrationTaskParameter(
                                                    StorageHelper.Holder.sInstance.getInternalDownloadDir(),
                                                    PlatformStorageFactory.createNonSharedStorage(
                                                            downloadFileMigrationTask.mContext).getGlobalFileDir(),
                                                    StorageHelper.Holder.sInstance.getGlobalSharedDir(),
                                                    downloadFileMigrationTask.mPrivateDBOpenHelperSupplier.get(),
                                                    downloadFileMigrationTask.mUser,
                                                    downloadFileMigrationTask);
                                    // Async wrapper labelled FILE_ROLL_BACK so its result is told
                                    // apart from a forward file migration.
                                    final DownloadFileMigrationAsyncTask asyncTask =
                                            new DownloadFileMigrationAsyncTask(downloadFileMigrationTask.mLogPrefix,
                                                    StorageMigrationTaskResult.MigrationType.FILE_ROLL_BACK);
                                    // Stored on the task before execution, mirroring the forward
                                    // path.
                                    downloadFileMigrationTask.mDownloadFileMigrationAsyncTask = asyncTask;
                                    // Hands the rollback to the shared executor without waiting
                                    // for its result.
                                    asyncTask.mAsyncTaskDelegate.executeOnExecutor(ATVAndroidAsyncTask.ASYNC_TASK_EXECUTOR,
                                            new DownloadFileMigrationTaskParameter[] {parameter});

                                    // The type, result state and reason are set locally right
                                    // after submission; the branches below choose the stage
                                    // request from them.
                                    final StorageMigrationTaskResult.MigrationType migrationType =
                                            StorageMigrationTaskResult.MigrationType.FILE_ROLL_BACK;
                                    final StorageMigrationTaskResultState resultState =
                                            StorageMigrationTaskResultState.SCHEDULED;
                                    final UnsuccessfulReason unsuccessfulReason = UnsuccessfulReason.NONE;
                                    // A completed file rollback returns the account to
                                    // NOT_STARTED.
                                    if (migrationType == StorageMigrationTaskResult.MigrationType.FILE_ROLL_BACK
                                            && resultState == StorageMigrationTaskResultState.COMPLETED) {
                                        controller.attemptRollbackStageTransition(currentAccountStage,
                                                MigrationController.AccountStage.NOT_STARTED);
                                        break migrationProcess;
                                    }
                                    // A scheduled rollback records FILE_MIGRATION_STARTED as the
                                    // stage, which is where a later initialize resumes the file
                                    // rollback.
                                    if (resultState == StorageMigrationTaskResultState.SCHEDULED) {
                                        controller.attemptRollbackStageTransition(currentAccountStage,
                                                MigrationController.AccountStage.FILE_MIGRATION_STARTED);
                                        break migrationProcess;
                                    }
                                    // Any other result state is reported both as an unsuccessful
                                    // migration event and as a failed database migration task
                                    // result for the current stage.
                                    controller.mMigrationEventReporter.reportMigrationUnSuccessful(unsuccessfulReason,
                                            resultState, controller.mUser.isAdult(), true);
                                    DownloadsInsightsEventReporter.SingletonHolder.INSTANCE.reportDBMigrationTaskResult(
                                            currentAccountStage, Result.Failure, unsuccessfulReason, false);
                                    break migrationProcess;
                                }
                            } else {
                                // Rollback is skipped and only logged when the controller's
                                // requirements are not met.
                                DLog.logf(
                                        "DWNLD SSD migration rollback is aborted due to requirements don't meet");
                            }
                        }
                    }
                    controller.mConfig.getAccountStage();
                }
            }

            // Storage choice. It runs whenever the controller exists, even if the tablet flag
            // skipped the stage step above.
            final MigrationController migrationController = this.mMigrationController;
            // In rollback mode the stage is checked against the rollback set of stages that need
            // private storage; otherwise it is checked against the forward set. Membership decides
            // between private and shared storage.
            final boolean usePrivateStorage = migrationController.mConfig.shouldRollback()
                    ? MigrationController.NEED_TO_USE_PRIVATE_STORAGE_FOR_ROLLBACK.contains(
                            migrationController.mConfig.getAccountStage())
                    : MigrationController.NEED_TO_USE_PRIVATE_STORAGE.contains(
                            migrationController.mConfig.getAccountStage());
            if (usePrivateStorage) {
                DLog.logf("DWNLD SSD Ready to use private storage");
                // A fresh upgrade manager and schema spec for the private database, built from the
                // same shared components as the default helper.
                final DownloadsDatabaseUpgradeManager dbUpgradeManager =
                    new DownloadsDatabaseUpgradeManager(context,
                        sharedComponents.mAppUidManager,
                        sharedComponents.mMediaSystemSharedDependencies.getDeviceIdentity(),
                        sharedComponents.mLocationConfig);
                final DownloadsDatabase dbSpec = new DownloadsDatabase();
                // Replaces the shared-storage helper, so the cleanup below and every later readAll
                // and upsert use the private database.
                this.mDBOpenHelperSupplier = new MigrationDBOpenHelperSupplier(context, dbUpgradeManager, dbSpec);
                // The enclosing condition guarantees the user is present, so calling get() here
                // cannot fail. The adult flag goes with the storage-type report.
                this.mUserDownloadEventReporter.reportStorageType(MigrationMetrics.StorageType.PRIVATE_STORAGE,
                        optionalUser.get().isAdult());
            } else {
                // Reports shared storage when the current stage is not in the relevant
                // private-storage set.
                this.mUserDownloadEventReporter.reportStorageType(MigrationMetrics.StorageType.SHARED_STORAGE,
                        optionalUser.get().isAdult());
            }
        }

        // Clear deleted records from the database.
        final SQLiteDatabase writableDB = this.mDBOpenHelperSupplier.get().getWritableDatabase();
        try {
            // Deletes Deleted download rows and then orphaned rows in one transaction, so the
            // orphan pass sees the download table after those deletions.
            writableDB.beginTransaction();
            // The state value is bound as a query argument, not formatted into the SQL text.
            writableDB.delete("download",
                String.format(Locale.US, "%s=?", "download_state"), new String[] { "Deleted" });
            // Must run after the delete above: rows that pointed only at the removed downloads
            // become orphans and are removed in this same pass.
            this.deleteOrphanedRows(writableDB);
            // Without this call, endTransaction rolls the work back. If either step throws,
            // nothing is committed and the exception leaves initialize.
            writableDB.setTransactionSuccessful();
        } finally {
            // Always ends the transaction, committing only when it was marked successful.
            writableDB.endTransaction();
        }
    }

    /**
     * Deletes rows that are no longer needed based on referential integrity rules.
     *
     * @param db A writeable database.
     */
    public final void deleteOrphanedRows(final SQLiteDatabase db) {
        // Equivalent of ON DELETE CASCADE foreign key rules
        // The sub-query matches on the first field in the select clause.
        db.execSQL(String.format(Locale.US,
                        "DELETE FROM %1$s WHERE %2$s NOT IN ("
                        + "SELECT %1$s.%2$s FROM %1$s, %3$s WHERE"
                        + " %1$s.%4$s = %3$s.%5$s"
                        + ")", "title_offer",  "asin",             "download",  "offer_asin",    "offer_asin"));
        // Each statement keeps a row only if its key is reached through the parent table in the
        // chain. The first statement deletes title_offer rows whose title has no offer matching a
        // download's offer_asin. This one deletes title rows with no title_offer row left, which
        // is why the order of these statements matters.
        db.execSQL(String.format(Locale.US,
                        "DELETE FROM %1$s WHERE %2$s NOT IN ("
                        + "SELECT %1$s.%2$s FROM %1$s, %3$s WHERE"
                        + " %1$s.%4$s = %3$s.%5$s"
                        + ")", "title",        "asin",             "title_offer",  "asin",           "asin"));
        // Keeps a season_offer row when any title references any offer of the same season. For
        // example, if season S has offers O1 and O2 and one title references O1, the subquery
        // yields S, so both the O1 and O2 rows survive.
        db.execSQL(String.format(Locale.US,
                        "DELETE FROM %1$s WHERE %2$s NOT IN ("
                        + "SELECT %1$s.%2$s FROM %1$s, %3$s WHERE"
                        + " %1$s.%4$s = %3$s.%5$s"
                        + ")", "season_offer", "season_asin",      "title",        "season_offer_asin", "season_offer_asin"));
        // Removes season rows whose season_asin no longer appears in season_offer after the
        // previous pass.
        db.execSQL(String.format(Locale.US,
                        "DELETE FROM %1$s WHERE %2$s NOT IN ("
                        + "SELECT %1$s.%2$s FROM %1$s, %3$s WHERE"
                        + " %1$s.%4$s = %3$s.%5$s"
                        + ")", "season",       "season_asin",      "season_offer", "season_asin", "season_asin"));
        // Keeps series_offer rows whose series is referenced by a season through any of that
        // series' offers. The matching works like the season_offer pass: one referenced offer
        // keeps all offers of the series.
        db.execSQL(String.format(Locale.US,
                        "DELETE FROM %1$s WHERE %2$s NOT IN ("
                        + "SELECT %1$s.%2$s FROM %1$s, %3$s WHERE"
                        + " %1$s.%4$s = %3$s.%5$s"
                        + ")", "series_offer", "series_asin",      "season",       "series_offer_asin", "series_offer_asin"));
        // Removes series rows left without any series_offer row, completing the chain from
        // download up to series.
        db.execSQL(String.format(Locale.US,
                        "DELETE FROM %1$s WHERE %2$s NOT IN ("
                        + "SELECT %1$s.%2$s FROM %1$s, %3$s WHERE"
                        + " %1$s.%4$s = %3$s.%5$s"
                        + ")", "series",       "series_asin",      "series_offer", "series_asin", "series_asin"));
        // drm rows hang directly off download: an asset id that no download row references is
        // deleted. This is independent of the title chain.
        db.execSQL(String.format(Locale.US,
                        "DELETE FROM %1$s WHERE %2$s NOT IN ("
                        + "SELECT %1$s.%2$s FROM %1$s, %3$s WHERE"
                        + " %1$s.%4$s = %3$s.%5$s"
                        + ")", "drm",          "drm_asset_id",     "download",     "drm_asset_id", "drm_asset_id"));
    }

    /**
     * Reads every persisted download and its metadata.
     *
     * @return A memory cache object holding the title mappings and the persisted downloads
     */
    public UserDownloadMemoryCache readAll() {
        // Requires initialize to have completed the latch before any table is read.
        this.mInitializationLatch.checkInitialized();
        /* Validation mappings from offer ASIN -> title ASIN */
        final Map<String, String> masterMappings = new HashMap<>();
        // The three tables share one map from offer id to title id. Because addMasterMappings
        // keeps the first value for a key, an offer id found in title_offer takes precedence over
        // the same id in season_offer or series_offer.
        this.addMasterMappings(masterMappings, "title_offer",        "offer_asin",        "asin");
        this.addMasterMappings(masterMappings, "season_offer",       "season_offer_asin", "season_asin");
        this.addMasterMappings(masterMappings, "series_offer",       "series_offer_asin", "series_asin");
        // Frozen copy used by every later section: season lookup, title lookup,
        // download-to-metadata joins and alias sets.
        final ImmutableMap<String, String> identifierMapping = ImmutableMap.copyOf(masterMappings);
        /* DRM mappings from asset ID -> DRM Info */
        final ImmutableMap<String, ParsedDataWithError<DrmRecord>> parsedDrmByAssetId;
        {
            // Each section opens its own readable database from the current helper and reads a
            // whole table with no filter.
            final SQLiteDatabase mDb = this.mDBOpenHelperSupplier.get().getReadableDatabase();
            final Cursor cursor = mDb.query("drm", null, null, null, null, null, null);
            final ImmutableMap.Builder<String, ParsedDataWithError<DrmRecord>> builder =
                    new ImmutableMap.Builder<>();
            while (cursor.moveToNext()) {
                // drm_asset_id is the key for the result map, so a null value throws here instead
                // of being inserted into the map.
                final String nonNullDrmAssetId = Preconditions.checkNotNull(
                        CursorUtils.getStringFromCursor(cursor, "drm_asset_id"),
                        "Primary key of drm table was null");
                ParsedDataWithError<DrmStoredRights> parsedDrmStoredRights;
                final List<String> errors = new ArrayList<>();
                {
                    final String licenseTypeNameInDB = CursorUtils.getStringFromCursor(cursor, "type");
                    // Stored type names are looked up in the license type name map. An unknown
                    // name is logged and treated as MISSING.
                    DrmStoredRights.LicenseType licenseType =
                            DrmStoredRights.LicenseType.NAME_MAP.get(licenseTypeNameInDB);

                    if (licenseType == null) {
                        DLog.logf("Unknown licenseType, LicenseType for "
                                + "licenseTypeString %s not found in map. returning MISSING license", licenseTypeNameInDB);
                        licenseType = DrmStoredRights.LicenseType.MISSING;
                    }
                    final long expiry = CursorUtils.getLongFromCursor(cursor, "expiry");
                    final long viewing = CursorUtils.getLongFromCursor(cursor, "view_hours");
                    // A null or empty type name means the row has no stored rights. The record
                    // becomes null with no error, even though licenseType was already set to
                    // MISSING above.
                    if (Strings.isNullOrEmpty(licenseTypeNameInDB)) {
                        parsedDrmStoredRights = new ParsedDataWithError<>(null);
                    } else {
                        // If constructing the rights throws, Throwables2.propagateIfWeakMode
                        // decides whether the exception escapes. If it does not, the row carries
                        // MISSING rights with expiry and viewing of -1 and a Bad data error
                        // string.
                        try {
                            parsedDrmStoredRights = new ParsedDataWithError<>(new DrmStoredRights(licenseType, expiry, viewing));
                        } catch (final RuntimeException e) {
                            Throwables2.propagateIfWeakMode(e);
                            parsedDrmStoredRights = new ParsedDataWithError<>(
                                    new DrmStoredRights(DrmStoredRights.LicenseType.MISSING, -1L, -1L),
                                    String.format(Locale.US,
                                            "Bad data: DrmStoredRights: licenseType=%s, expiry=%s, viewing=%s",
                                            licenseTypeNameInDB, expiry, viewing));
                        }
                    }
                }
                // Starts this row's error list with the errors from the stored-rights parse, so
                // later record errors are added to them.
                errors.addAll(parsedDrmStoredRights.errors);
                ParsedDataWithError<DrmRecord> parsedDrmRecord;
                // No Drm Stored Rights means that the Drm Record is empty.
                if (parsedDrmStoredRights.data == null) {
                    // No rights means no DrmRecord. The errors are still kept, so readAll reports
                    // them against any download that uses this asset id.
                    parsedDrmRecord = new ParsedDataWithError<>(null, errors);
                } else {
                    // Repeats the primary-key check before reading the record columns.
                    Preconditions.checkNotNull(CursorUtils.getStringFromCursor(cursor, "drm_asset_id"),
                            "Primary key of drm table was null");
                    final String drmScheme = CursorUtils.getStringFromCursor(cursor, "drm_scheme");
                    final String rendererScheme = CursorUtils.getStringFromCursor(cursor, "renderer_scheme");
                    final String offlineKeyId = CursorUtils.getStringFromCursor(cursor, "offline_keyid");
                    final String drmErrorCodeString = CursorUtils.getStringFromCursor(cursor, "error_code");
                    // Scheme strings are parsed back from what upsertDrmRecord wrote. An
                    // unparsable renderer scheme becomes null through orNull, which matters for
                    // the fallback below.
                    final DrmScheme drmSchemeObj = DrmScheme.fromSchemeString(drmScheme);
                    final RendererSchemeType rendererSchemeType =
                            RendererSchemeType.fromSchemeString(rendererScheme).orNull();
                    // Last refresh time in seconds; upsertDrmRecord writes 0 here when there is no
                    // record.
                    final long lastLicenseRefreshSecs = CursorUtils.getLongFromCursor(cursor, "last_refresh_sec");
                    try {
                        final DrmStoredRights nonNullStoredRights =
                                parsedDrmStoredRights.data;
                        final MediaErrorCode errorCode;
                        // A null error_code column maps to a null error code, not a lookup of
                        // null.
                        if (drmErrorCodeString==null) {
                            errorCode = null;
                        } else {
                            errorCode = mDownloadErrorUtils.fromErrorName(drmErrorCodeString);
                        }
                        // Built from the parsed rights and columns; an exception here goes to the
                        // catch below instead of failing the whole read.
                        final DrmRecord drmRecord = new DrmRecord(drmSchemeObj, rendererSchemeType, offlineKeyId, nonNullStoredRights, errorCode, lastLicenseRefreshSecs);
                        parsedDrmRecord = new ParsedDataWithError<>(drmRecord, errors);
                    } catch (final RuntimeException e) {
                        // The error text includes the offline key id only in masked form.
                        errors.add(String.format(Locale.US,
                                "Bad data: DrmRecord: drmScheme=%s, rendererScheme=%s, offlineKeyId=%s, error=%s, storedRights=%s",
                                drmScheme, rendererScheme, DLog.maskString(offlineKeyId), drmErrorCodeString,
                                parsedDrmStoredRights.data));
                        final DrmRecord existingRecord;
                        // A fallback record with missing rights and the BAD_DRM_RECORD error is
                        // made only when both schemes parsed. Otherwise the asset id maps to a
                        // null record.
                        if (drmSchemeObj==null || rendererSchemeType==null) {
                            existingRecord = null;
                        } else {
                            existingRecord = DrmRecord.forMissingRights(drmSchemeObj, rendererSchemeType, DownloadExecutionErrorCode.BAD_DRM_RECORD);
                        }
                        // Runs after the error text and fallback are prepared. If the exception is
                        // propagated, the whole readAll call ends here.
                        Throwables2.propagateIfWeakMode(e);
                        parsedDrmRecord = new ParsedDataWithError<>(existingRecord, errors);
                    }
                }
                // ImmutableMap.Builder.build() throws if the same asset id is added twice.
                builder.put(nonNullDrmAssetId, parsedDrmRecord);
            }
            cursor.close();
            // Map from asset id to parsed record plus errors. The download section below looks
            // entries up by each row's drm_asset_id.
            parsedDrmByAssetId = builder.build();
        }
        /* Series mappings from asin -> title */
        final ImmutableMap<String, String> seriesMetadataById;
        {
            // Series table read into a map from series asin to series title, used to name seasons.
            final SQLiteDatabase mDb = this.mDBOpenHelperSupplier.get().getReadableDatabase();
            final Cursor cursor = mDb.query("series", null, null, null, null, null, null);
            final ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<>();
            while (cursor.moveToNext()) {
                final String asin = CursorUtils.getStringFromCursor(cursor, "series_asin");
                final String title = CursorUtils.getStringFromCursor(cursor, "series_title");
                // ImmutableMap.Builder rejects null keys and values, so a series row with a null
                // asin or title throws here.
                builder.put(asin, title);
            }
            cursor.close();
            seriesMetadataById = builder.build();
        }
        /* Season mappings from asin -> season metadata */
        final ImmutableMap<String, UserDownloadMetadata.SeasonMetadata> seasonMetadataById;
        {
            final SQLiteDatabase mDb = this.mDBOpenHelperSupplier.get().getReadableDatabase();
            final Cursor cursor = mDb.query("season", null, null, null, null, null, null);
            final ImmutableMap.Builder<String, UserDownloadMetadata.SeasonMetadata> builder =
                    new ImmutableMap.Builder<>();
            while (cursor.moveToNext()) {
                // The season row holds a series offer id. identifierMapping turns it into the
                // series asin, and the series map gives the title; either step yields null when
                // absent.
                final String seriesOfferAsin = CursorUtils.getStringFromCursor(cursor, "series_offer_asin");
                final String seriesAsin = identifierMapping.get(seriesOfferAsin);
                final String seriesTitle = seriesMetadataById.get(seriesAsin);
                final UserDownloadMetadata.SeasonMetadataBuilder seasonBuilder =
                        new UserDownloadMetadata.SeasonMetadataBuilder();
                seasonBuilder.mSeasonTitleId = CursorUtils.getStringFromCursor(cursor, "season_asin");
                seasonBuilder.mSeasonTitle = CursorUtils.getStringFromCursor(cursor, "season_title");
                // Season number is read as an int column.
                seasonBuilder.mSeasonNumber = CursorUtils.getIntFromCursor(cursor, "season_number");
                seasonBuilder.mSeasonSynopsis =
                        Optional.fromNullable(CursorUtils.getStringFromCursor(cursor, "season_synopsis"));
                seasonBuilder.mSeasonImageUrl =
                        Optional.fromNullable(CursorUtils.getStringFromCursor(cursor, "season_image_url"));
                seasonBuilder.mSeasonImageUrl16x9 =
                        Optional.fromNullable(CursorUtils.getStringFromCursor(cursor, "season_image_url_16x9"));
                seasonBuilder.mSeasonHeroImageUrl =
                        Optional.fromNullable(CursorUtils.getStringFromCursor(cursor, "season_hero_image_url"));
                // Series asin and title come from the lookups above and may be null when the
                // mappings are missing.
                seasonBuilder.mSeriesTitleId = seriesAsin;
                seasonBuilder.mSeriesTitle = seriesTitle;
                final UserDownloadMetadata.SeasonMetadata seasonMetadata = seasonBuilder.build();
                // Keyed by the built metadata's season asin, which the title section reaches
                // through identifierMapping.
                builder.put(seasonMetadata.mSeasonAsin, seasonMetadata);
            }

            cursor.close();
            seasonMetadataById = builder.build();
        }
        /* Title mappings from asin -> title metadata */
        final ImmutableMap<String, UserDownloadMetadata> downloadMetadataById;
        {
            final SQLiteDatabase mDb = this.mDBOpenHelperSupplier.get().getReadableDatabase();
            // Title table read into a map from title asin to full metadata.
            final Cursor cursor = mDb.query("title", null, null, null, null, null, null);
            final ImmutableMap.Builder<String, UserDownloadMetadata> builder =
                new ImmutableMap.Builder<>();
            while (cursor.moveToNext()) {
                final String asin = CursorUtils.getStringFromCursor(cursor, "asin");

                final String seasonOfferAsin = CursorUtils.getStringFromCursor(cursor, "season_offer_asin");
                final ContentType contentType = ContentType.lookup(CursorUtils.getStringFromCursor(cursor, "contenttype"));
                final Optional<UserDownloadMetadata.SeasonMetadata> seasonMetadata;
                // A null season_offer_asin marks a title without season metadata. Otherwise the id
                // goes through identifierMapping and then the season map, and Optional.of throws
                // if either lookup gives null.
                if (seasonOfferAsin == null) {
                    seasonMetadata = Optional.absent();
                } else {
                    seasonMetadata = Optional.of(seasonMetadataById.get(
                            identifierMapping.get(seasonOfferAsin)));
                }
                // Directors are stored comma-joined and split back with trimming, so "A, B" reads
                // as [A, B]. An empty stored string reads back as a one-element list holding an
                // empty string, and a null column makes the splitter throw.
                final String directorString = CursorUtils.getStringFromCursor(cursor, "directors");
                final List<String> directors = Splitter.on(',').trimResults()
                        .splitToList(directorString);

                final UserDownloadMetadata.Builder metadataBuilder = new UserDownloadMetadata.Builder();
                metadataBuilder.setSeasonMetadata(seasonMetadata);
                metadataBuilder.mImageUrl = Optional.fromNullable(CursorUtils.getStringFromCursor(cursor, "image_url"));
                metadataBuilder.mImageUrl16x9 =
                        Optional.fromNullable(CursorUtils.getStringFromCursor(cursor, "image_url_16x9"));
                metadataBuilder.mHeroImageUrl =
                        Optional.fromNullable(CursorUtils.getStringFromCursor(cursor, "hero_image_url"));
                // Boolean columns are stored as integers; any nonzero value reads as true.
                metadataBuilder.mIsAdultContent = CursorUtils.getIntFromCursor(cursor, "is_adult_content") != 0;
                metadataBuilder.mEpisodeNumber = CursorUtils.getIntFromCursor(cursor, "episode_number");
                metadataBuilder.mTitle = CursorUtils.getStringFromCursor(cursor, "title");
                metadataBuilder.mContentType = contentType;
                metadataBuilder.mRuntime = CursorUtils.getLongFromCursor(cursor, "runtime");
                metadataBuilder.mCreditsStartTimeMillis = CursorUtils.getLongFromCursor(cursor, "credits_start_time");
                metadataBuilder.mReleaseDateEpochMicros = CursorUtils.getLongFromCursor(cursor, "release_date");
                // A null synopsis becomes an empty string.
                metadataBuilder.mSynopsis =
                        Optional.fromNullable(CursorUtils.getStringFromCursor(cursor, "synopsis")).or("");
                metadataBuilder.mAmazonRating = CursorUtils.getIntFromCursor(cursor, "amazon_rating");
                metadataBuilder.mAmazonRatingCount = CursorUtils.getIntFromCursor(cursor, "amazon_rating_count");
                metadataBuilder.mMPAARating = CursorUtils.getStringFromCursor(cursor, "mpaa_rating");
                metadataBuilder.mAmazonMaturityRating = CursorUtils.getStringFromCursor(cursor, "amr_rating");
                metadataBuilder.mDirectors = directors;
                metadataBuilder.mHasCaptions = CursorUtils.getIntFromCursor(cursor, "has_captions") != 0;

                // Keyed by the title asin, which downloads reach through identifierMapping from
                // their offer asin.
                builder.put(asin, metadataBuilder.build());
            }
            cursor.close();
            downloadMetadataById = builder.build();
        }
        /* DownloadDisplayMessage mappings */
        final ImmutableList<DownloadDisplayMessage> downloadDisplayMessages;
        {
            final SQLiteDatabase mDb = this.mDBOpenHelperSupplier.get().getReadableDatabase();
            // Every display message is read up front. Each download later picks its own messages
            // by offer id and user id.
            final Cursor cursor = mDb.query(
                    "download_display_messages", null, null, null, null, null, null);
            final ImmutableList.Builder<DownloadDisplayMessage> builder = ImmutableList.builder();
            while (cursor.moveToNext()) {
                final String titleId = CursorUtils.getStringFromCursor(cursor, "title_id");
                final String userId  = CursorUtils.getStringFromCursor(cursor, "user_id");
                // Optional columns become absent when null; the body, location and actions are
                // read as they are.
                final Optional<String> message_title = Optional.fromNullable(
                        CursorUtils.getStringFromCursor(cursor, "message_title"));
                final String message_body = CursorUtils.getStringFromCursor(cursor, "message_body");
                final String location = CursorUtils.getStringFromCursor(cursor, "location");
                final int actions = CursorUtils.getIntFromCursor(cursor, "actions");
                final Optional<String> reason = Optional.fromNullable(
                        CursorUtils.getStringFromCursor(cursor, "error_code_type"));
                final DownloadDisplayMessage downloadDisplayMessage =
                        new DownloadDisplayMessage(titleId, userId, message_title, message_body,
                                location, actions, reason);
                // Display messages are collected as a list, so rows that repeat the same values
                // all remain.
                builder.add(downloadDisplayMessage);
            }
            cursor.close();
            downloadDisplayMessages = builder.build();
        }
        /* Download mappings from offer asin -> parsed download */
        final ImmutableSet<UserDownload> downloadSet;
        {
            // The main pass reads each download row and joins it with the maps built above.
            final SQLiteDatabase database = this.mDBOpenHelperSupplier.get().getReadableDatabase();
            final Cursor cursor = database.query("download", null, null, null, null, null, null);
            final ImmutableSet.Builder<UserDownload> builder = ImmutableSet.builder();
            while (cursor.moveToNext()) {
                final String offerAsin = CursorUtils.getStringFromCursor(cursor, "offer_asin");
                final String ownerId   = CursorUtils.getStringFromCursor(cursor, "user_id");
                final UserDownloadType storedDownloadType = UserDownloadType.fromPersistenceName(
                    CursorUtils.getStringFromCursor(cursor, "download_type"));
                // Offer asin, then title asin, then metadata. The metadata may be null here; the
                // builder check below throws if it is.
                final String titleAsin = identifierMapping.get(offerAsin);
                final UserDownloadMetadata metadata = downloadMetadataById.get(titleAsin);
                final UserDownloadLocation storageType = UserDownloadLocation
                    .fromPersistenceName(CursorUtils.getStringFromCursor(cursor, "storage_path_type"));
                // java.io.File throws on a null path, so storage_path must be non-null for every
                // row.
                final File storagePath = new File(CursorUtils.getStringFromCursor(cursor, "storage_path"));
                final String relativePath = CursorUtils.getStringFromCursor(cursor, "relative_storage_path");

                final Optional<File> relativeStoragePath;
                // A File with a null parent is made as if only the child path were given, so the
                // relative path stays relative.
                if (relativePath != null) {
                    relativeStoragePath = Optional.<File>of(new File((String) null, relativePath));
                } else {
                    relativeStoragePath = Optional.absent();
                }

                // Keeps the messages whose title id equals this offer asin and whose user id
                // equals the user_id column. The filter's constructor throws if either is null.
                final DownloadDisplayMessageFilter filter =
                    new DownloadDisplayMessageFilter(offerAsin, ownerId);
                final ImmutableList<DownloadDisplayMessage> filteredMessages =
                    ImmutableList.copyOf(Iterables.filter(downloadDisplayMessages, filter));
                final Optional<String> nullableDrmAssetId =
                    Optional.fromNullable(CursorUtils.getStringFromCursor(cursor, "drm_asset_id"));
                final ParsedDataWithError<DrmRecord> parsedDrmRecord;
                final Optional<DrmRecord> nullableDrmRecord;
                final List<String> drmErrors;
                // Without an asset id there is no DRM record and no DRM errors to report.
                if (!nullableDrmAssetId.isPresent()) {
                    nullableDrmRecord = Optional.absent();
                    drmErrors = ImmutableList.<String>of();
                } else {
                    // A missing entry for a present asset id is a weak-state failure. The download
                    // then gets no record and no DRM errors.
                    parsedDrmRecord = parsedDrmByAssetId.get(nullableDrmAssetId.get());
                    Preconditions2.checkStateWeakly(parsedDrmRecord != null,
                            "DWNLD DB out of sync: expected DRM Info from valid DRM Asset ID. ASIN: %s", offerAsin);
                    nullableDrmRecord = Optional.fromNullable(parsedDrmRecord == null ? null : parsedDrmRecord.data);
                    drmErrors = parsedDrmRecord==null
                            ? ImmutableList.<String>of()
                            : parsedDrmRecord.errors;
                }
                final Optional<UserDownload> downloadOptional;
                // The stored state name is parsed before the branch; DELETED rows take the else
                // branch.
                final UserDownloadState persistedState =
                    UserDownloadState.fromPersistenceName(
                        CursorUtils.getStringFromCursor(cursor, "download_state"));
                if (UserDownloadState.DELETED != persistedState) {
                    // Normalizes the loaded state through the same map used for writing, so a
                    // stored QUEUED stays QUEUED and DELETE_REQUESTED stays DELETE_REQUESTED.
                    final UserDownloadState memoryState = STATE_TO_PERSIST.get(persistedState);
                    final String mediaQuality = CursorUtils.getStringFromCursor(cursor, "media_quality");
                    // An unknown or null stored quality defaults to LOW. ImmutableMap.containsKey
                    // returns false for null, so a null column is handled without an exception.
                    final MediaQuality mediaQualityEnumValue =
                        QUALITY_DESERIALIZER.containsKey(mediaQuality)
                            ? QUALITY_DESERIALIZER.get(mediaQuality)
                            : MediaQuality.LOW;
                    final AudioFormat audioFormat =
                            AudioFormat.fromString(CursorUtils.getStringFromCursor(cursor, "audio_format"));
                    // Audio track ids are stored as a JSON list by upsertDownloadEntry.
                    final ImmutableList<String> audioTrackIds =
                            DBUtils.convertJSONToList(CursorUtils.getStringFromCursor(cursor, "audio_track_ids"));
                    final String errorName = CursorUtils.getStringFromCursor(cursor, "download_error_code");
                    final Optional<MediaErrorCode> persistedErrorCode;
                    // The error name is resolved only when the column is non-null.
                    if (errorName!=null) {
                        persistedErrorCode = Optional.<MediaErrorCode>of(mDownloadErrorUtils.fromErrorName(errorName));
                    } else {
                        persistedErrorCode = Optional.absent();
                    }
                    final Optional<String> url = Optional.fromNullable(CursorUtils.getStringFromCursor(cursor, "manifest_url"));
                    final Optional<String> sessionId = Optional.fromNullable(CursorUtils.getStringFromCursor(cursor, "qos_session_id"));
                    // These columns may be NULL, so isNull is checked before reading the value,
                    // and a NULL gives an absent Optional.
                    final Optional<Long> actualRuntime =
                            !cursor.isNull(cursor.getColumnIndex("actual_runtime_ms")) ? Optional.of(cursor.getLong(cursor.getColumnIndex("actual_runtime_ms"))) : Optional.<Long>absent();
                    final int lastRetryTimeColumnIndex = cursor.getColumnIndex("last_retry_time_ms");
                    final Optional<Long> lastRetryAttemptTime =
                            !cursor.isNull(cursor.getColumnIndex("last_retry_time_ms")) ? Optional.of(cursor.getLong(lastRetryTimeColumnIndex)) : Optional.<Long>absent();
                    final int currentConsecutiveRetryAttemptColumnIndex = cursor.getColumnIndex("current_consecutive_retry_attempt");
                    final Optional<Integer> currentConsecutiveRetryAttempt =
                            !cursor.isNull(currentConsecutiveRetryAttemptColumnIndex) ? Optional.of(cursor.getInt(currentConsecutiveRetryAttemptColumnIndex)) : Optional.<Integer>absent();
                    // Read straight from the column.
                    final float percentDownloaded =
                        cursor.getFloat(cursor.getColumnIndex("percent_downloaded"));
                    final long fileSizeKb =
                        CursorUtils.getLongFromCursor(cursor, "file_size_kb");
                    final long queueTime =
                        CursorUtils.getLongFromCursor(cursor, "queue_time");
                    final int queuePriority =
                        CursorUtils.getIntFromCursor(cursor, "queue_priority");
                    // Both milestones are stored as numeric values and mapped back to
                    // ProgressMilestone.
                    final ProgressMilestone progressMilestone
                            = ProgressMilestone.fromNumericValue(CursorUtils.getIntFromCursor(cursor, "is_ready_to_watch"));
                    ProgressMilestone furthestMilestone
                            = ProgressMilestone.fromNumericValue(CursorUtils.getIntFromCursor(cursor, "furthest_milestone"));
                    // Smoke any invalid boundary conditions. The furthest milestone can never be lower than the
                    // progress milestone, it's a nonsense mapping. If it happens outside of theoretical corner
                    // cases like corrupt data, fail as early as possible. If it occurs in those highly
                    // theoretical corner cases, be forgiving and offer the strongest implied guarantee:
                    // that the furthest milestone was AT LEAST the current progress milestone.
                    if (furthestMilestone.getNumericValue() < progressMilestone.getNumericValue()) {
                        Preconditions2.failWeakly("DWNLD DB Invalid milestone values: progress = %s, furthest = %s",
                                progressMilestone, furthestMilestone);
                        // For example, a row stored with the furthest milestone below the progress
                        // milestone reads back with both equal to the progress milestone.
                        furthestMilestone = progressMilestone;
                    }
                    // Any nonzero value means completion has already been notified.
                    final boolean hasNotifiedCompletion =
                        CursorUtils.getIntFromCursor(cursor, "has_notified_completion") != 0;
                    final String owningAppPackageName =
                            CursorUtils.getStringFromCursor(cursor, "owning_app_package_name");

                    // A NULL owning_app_specific_id becomes an absent Optional.
                    final int owningAppSpecificColumnIndex = cursor.getColumnIndex("owning_app_specific_id");
                    final Optional<String> owningAppSpecificId =
                            !cursor.isNull(owningAppSpecificColumnIndex) ? Optional.of(cursor.getString(owningAppSpecificColumnIndex)) : Optional.<String>absent();

                    final DownloadVisibility downloadVisibility = DownloadVisibility.fromVisibilityString(CursorUtils.getStringFromCursor(cursor, "visibility"));

                    // These four durations are clamped to zero or more when the metrics object is
                    // built.
                    final long executionActiveDurationMs = CursorUtils.getLongFromCursor(cursor, "execution_active_duration_ms");
                    final long executionInactiveDurationMs = CursorUtils.getLongFromCursor(cursor, "execution_inactive_duration_ms");
                    final long executionDisabledDurationMs = CursorUtils.getLongFromCursor(cursor, "execution_disabled_duration_ms");
                    final long queuedDurationMs = CursorUtils.getLongFromCursor(cursor, "queued_duration_ms");

                    // NULL timestamps stay absent rather than becoming zero.
                    final int lastExecutionTimestampMsColumnIndex = cursor.getColumnIndex("execution_timestamp_ms");
                    final Optional<Long> lastExecutionTimestampMs =
                            !cursor.isNull(lastExecutionTimestampMsColumnIndex) ? Optional.of(cursor.getLong(lastExecutionTimestampMsColumnIndex)) : Optional.<Long>absent();

                    final int lastQueuedTimestampMsColumnIndex = cursor.getColumnIndex("queued_timestamp_ms");
                    final Optional<Long> lastQueuedTimestampMs =
                            !cursor.isNull(lastQueuedTimestampMsColumnIndex) ? Optional.of(cursor.getLong(lastQueuedTimestampMsColumnIndex)) : Optional.<Long>absent();

                    Preconditions.checkNotNull(cursor, "cursor");
                    final List<AudioTrackMetadata> emptyAudioTrackMetadataList = new ArrayList<>();
                    final int audioTrackMetadataColumnIndex = cursor.getColumnIndex("audio_track_metadata_json");
                    final String audioTrackMetadataJson;
                    // getColumnIndex returns -1 when this database has no metadata JSON column.
                    // That case is logged and treated as having no metadata.
                    if (audioTrackMetadataColumnIndex != -1) {
                        audioTrackMetadataJson = cursor.getString(audioTrackMetadataColumnIndex);
                    } else {
                        DLog.warnf("DWNLD DB table don't have column named audio_track_metadata_json");
                        audioTrackMetadataJson = null;
                    }
                    List<AudioTrackMetadata> audioTrackMetadataList;
                    // Null, empty or unparsable JSON each give an empty list. Parse failures are
                    // only logged.
                    if (!Strings.isNullOrEmpty(audioTrackMetadataJson)) {
                        try {
                            audioTrackMetadataList = this.mObjectMapper.readValue(audioTrackMetadataJson,
                                    this.mAudioTrackMetadataCollectionType);
                        } catch (final IOException ex) {
                            DLog.warnf("DWNLD DB %s", ex.getMessage());
                            audioTrackMetadataList = emptyAudioTrackMetadataList;
                        }
                    } else {
                        audioTrackMetadataList = emptyAudioTrackMetadataList;
                    }

                    // The store type string is converted with DownloadStoreType.fromString below.
                    final String downloadStoreType = CursorUtils.getStringFromCursor(cursor, "download_store_type");
                    // These eight error KPI counts are clamped to zero or more when the metrics
                    // object is built.
                    final int unexpectedErrorCountSinceBaseline = CursorUtils.getIntFromCursor(cursor, "num_unexpected_errors_since_last_baseline");
                    final int byDesignErrorCountSinceBaseline = CursorUtils.getIntFromCursor(cursor, "num_by_design_errors_since_last_baseline");
                    final int unexpectedErrorCountSinceMilestone = CursorUtils.getIntFromCursor(cursor, "num_unexpected_errors_since_completion");
                    final int byDesignErrorCountSinceMilestone = CursorUtils.getIntFromCursor(cursor, "num_by_design_errors_since_completion");
                    final int timesAvailableWithoutErrors = CursorUtils.getIntFromCursor(cursor, "num_times_available_without_errors");
                    final int timesUnavailableWithUnexpectedErrors = CursorUtils.getIntFromCursor(cursor, "num_times_unavailable_with_unexpected_errors");
                    final int timesUnavailableWithUnexpectedAndByDesignErrors = CursorUtils.getIntFromCursor(cursor, "num_times_unavailable_with_unexpected_and_by_design_errors");
                    final int timesUnavailableWithByDesignErrors = CursorUtils.getIntFromCursor(cursor, "num_times_unavailable_with_by_design_errors");

                    final DownloadStoreType storeType = DownloadStoreType.fromString(downloadStoreType);

                    final ImmutableSet<String> aliases;
                    {
                        final String titleId = offerAsin;
                        Preconditions.checkNotNull(titleId, "titleId");
                        Preconditions.checkNotNull(identifierMapping, "identifierMapping");
                        // The aliases are every offer id in identifierMapping, across title,
                        // season and series entries, that maps to the same title id as this offer.
                        // If offers O1 and O2 both map to title T, a download of O1 gets {O1, O2}.
                        // An offer with no mapping gets no aliases.
                        final String canonicalTitleId = identifierMapping.get(titleId);

                        if (canonicalTitleId == null) {
                            aliases = ImmutableSet.of();
                        } else {
                            final ImmutableSet.Builder<String> aliasBuilder = ImmutableSet.builder();
                            for (final Map.Entry<String, String> idMappingEntry : identifierMapping.entrySet()) {
                                if (canonicalTitleId.equals(idMappingEntry.getValue())) {
                                    aliasBuilder.add(idMappingEntry.getKey());
                                }
                            }
                            aliases = aliasBuilder.build();
                        }
                    }

                    final boolean isAutoDownload = CursorUtils.getIntFromCursor(cursor, "is_auto_download") != 0;
                    final boolean isFullyWatched = CursorUtils.getIntFromCursor(cursor, "is_fully_watched") != 0;

                    // The download key is built from the offer asin and the session-context map
                    // parsed from the session_context column; a NULL column passes null to the
                    // parser.
                    final UserDownload.Builder downloadBuilder =
                            UserDownload.newBuilder(offerAsin, DownloadSessionContextUtil.JSONToMap(
                                    Optional.fromNullable(CursorUtils.getStringFromCursor(cursor, "session_context"))
                                            .orNull()));
                    // Each checkNotNull here fails fast on a missing join or parse. For example,
                    // the metadata check throws when the offer has no title_offer or title row.
                    downloadBuilder.mDownloadType = Preconditions.checkNotNull(storedDownloadType, "downloadType");
                    downloadBuilder.mDownloadMetadata = Preconditions.checkNotNull(metadata, "downloadMetadata");
                    // Location type, absolute path and optional relative path are set together.
                    downloadBuilder.setStoragePath(storageType, storagePath, relativeStoragePath);
                    downloadBuilder.setDrmAssetId(nullableDrmAssetId);
                    downloadBuilder.setDrmRecord(nullableDrmRecord);
                    downloadBuilder.setState(memoryState);
                    downloadBuilder.mDownloadQuality = Preconditions.checkNotNull(mediaQualityEnumValue, "downloadQuality");
                    downloadBuilder.mAudioFormat = Preconditions.checkNotNull(audioFormat, "audioFormat");
                    downloadBuilder.mAudioTrackIds = Preconditions.checkNotNull(audioTrackIds, "audioTrackIds");
                    downloadBuilder.setPersistedErrorCode(persistedErrorCode);
                    downloadBuilder.setUrl(url);
                    downloadBuilder.setSessionId(sessionId);
                    downloadBuilder.mActualRuntime = actualRuntime;
                    downloadBuilder.setLastRetryTimeMillis(lastRetryAttemptTime);
                    // A stored retry attempt, when present, must be at least 1.
                    Preconditions.checkNotNull(currentConsecutiveRetryAttempt, "currentConsecutiveRetryAttempt");
                    if (currentConsecutiveRetryAttempt.isPresent()) {
                        Preconditions2.checkAtLeast(currentConsecutiveRetryAttempt.get(), 1,
                                "Retry attempt must be a positive integer!");
                    }
                    downloadBuilder.mCurrentConsecutiveRetryAttempt = currentConsecutiveRetryAttempt;
                    downloadBuilder.mProgressMilestone = Preconditions.checkNotNull(progressMilestone, "progressMilestone");
                    downloadBuilder.mFurthestMilestone = Preconditions.checkNotNull(furthestMilestone, "furthestMilestone");
                    downloadBuilder.mPercentage = percentDownloaded;
                    // The value from file_size_kb is stored as it is, and upsertDownloadEntry
                    // writes the same field back to file_size_kb, so the round trip keeps the
                    // number unchanged.
                    downloadBuilder.mFileSizeBytes = fileSizeKb;
                    downloadBuilder.mQueueTimeMs = queueTime;
                    downloadBuilder.mQueuePosition = queuePriority;
                    downloadBuilder.mHasNotifiedCompletion = hasNotifiedCompletion;
                    downloadBuilder.mOwningAppSpecificId =
                            Preconditions.checkNotNull(owningAppSpecificId, "owningAppSpecificId");
                    downloadBuilder.mVisibility = downloadVisibility;
                    // Negative stored durations are clamped, so -5 becomes 0. Absent timestamps
                    // pass through as absent Optionals.
                    downloadBuilder.mTimeToDownloadMetrics = new UserDownload.TimeToDownloadMetrics(
                            Math.max(executionActiveDurationMs, 0L),
                            Math.max(executionInactiveDurationMs, 0L),
                            Math.max(executionDisabledDurationMs, 0L),
                            Math.max(queuedDurationMs, 0L),
                            lastExecutionTimestampMs,
                            lastQueuedTimestampMs);
                    // Each stored count is clamped to zero or more in the same way.
                    final UserDownload.ErrorKPIMetrics errorKPIMetrics = new UserDownload.ErrorKPIMetrics(
                            Math.max(unexpectedErrorCountSinceBaseline, 0),
                            Math.max(byDesignErrorCountSinceBaseline, 0),
                            Math.max(unexpectedErrorCountSinceMilestone, 0),
                            Math.max(byDesignErrorCountSinceMilestone, 0),
                            Math.max(timesAvailableWithoutErrors, 0),
                            Math.max(timesUnavailableWithUnexpectedErrors, 0),
                            Math.max(timesUnavailableWithUnexpectedAndByDesignErrors, 0),
                            Math.max(timesUnavailableWithByDesignErrors, 0));
                    downloadBuilder.mErrorKPIMetrics = Preconditions.checkNotNull(errorKPIMetrics, "metrics");
                    // The parsed audio track list is copied into an ImmutableList before it is
                    // set.
                    downloadBuilder.setAudioTrackMetadataList(ImmutableList.copyOf(audioTrackMetadataList));
                    downloadBuilder.setDownloadStoreType(storeType);
                    downloadBuilder.mTitleAliasSet = Preconditions.checkNotNull(aliases, "titleAliasSet");
                    downloadBuilder.mOwningAppPackageName =
                            Preconditions.checkNotNull(owningAppPackageName, "packageName");
                    Preconditions.checkNotNull(filteredMessages, "downloadDisplayMessages");
                    // Messages are only attached when they all belong to this title and user
                    boolean messagesMatch = true;
                    // Messages were already filtered by offer asin and user_id. This loop
                    // re-checks each one against the key's asin and the account id from the
                    // session context. One mismatch is a weak failure and leaves the builder's
                    // messages unset.
                    for (final DownloadDisplayMessage message : filteredMessages) {
                        // The key's owner id holds the session-context JSON that
                        // upsertDownloadEntry writes to session_context, so it is parsed for the
                        // account id.
                        final PVDownloadSessionContext sessionContext = PVDownloadSessionContext.fromMap(
                                DownloadSessionContextUtil.JSONToMap(downloadBuilder.mDownloadKey.mOwnerId));
                        if (!Objects.equal(message.mTitleId, downloadBuilder.mDownloadKey.mAsin)
                                || !Objects.equal(message.mUserId, sessionContext.mAccountDirectedId)) {
                            Preconditions2.failWeakly("UserId and TitleId mismatch.");
                            messagesMatch = false;
                            break;
                        }
                    }
                    if (messagesMatch) {
                        downloadBuilder.mDownloadDisplayMessages = filteredMessages;
                    }
                    downloadBuilder.mIsAutoDownload = isAutoDownload;
                    downloadBuilder.mIsFullyWatched = isFullyWatched;
                    // Built before the DRM errors are reported, because each report needs the
                    // finished download.
                    final UserDownload drafted = downloadBuilder.build();
                    // Every DRM parse error for this download's asset id is reported as a
                    // non-minor failure, so its note is logged unsanitized.
                    for (final String pse : drmErrors) {
                        this.reportFailure(drafted, "drmReadError", pse, false);
                    }
                    downloadOptional = Optional.of(drafted);
                } else {
                    // A DELETED row is flagged as a weak failure and left out of the set.
                    Preconditions2.failWeakly("DWNLD DB out of sync: deleted title found when trying to read database from persistence. ASIN: %s", offerAsin);
                    downloadOptional = Optional.absent();
                }
                if (downloadOptional.isPresent()) {
                    builder.add(downloadOptional.get());
                }
            }

            cursor.close();
            downloadSet = builder.build();
        }
        // Returns the offer-to-title map together with the parsed downloads. ImmutableSet drops
        // any download equal to one already added.
        return new UserDownloadMemoryCache(identifierMapping, downloadSet);
    }

    /**
     * Reports a persistence failure caused by an exception.
     *
     * @param download The download to report the issue to.
     * @param methodName The method that threw the error being reported.
     * @param pse The error to be reported.
     */
    public final void reportFailure(final ImmutableSet<UserDownload> download, final String methodName,
            final RuntimeException pse) {
        // Used by the SQLException handlers in the upsert helpers.
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(methodName, "methodName");
        Preconditions.checkNotNull(pse, "exception");
        // Builds an error name such as upsertDrmRecord-SQLiteException and passes the exception
        // message as the note, marked minor so the note is sanitized in the log. A null exception
        // message makes the delegated overload throw on its note check.
        this.reportFailure(
            download,
            methodName + "-" + pse.getClass().getSimpleName(),
            pse.getMessage(),
            true);
    }

    /**
     * Updates the application storage with new download information.
     *
     * @param updatedDownload <em>Immutable</em> object containing the new information.
     * @param offerAsinLookups Container holding the ASIN for the download and its user-facing ASIN.
     */
    public void upsert(final UserDownload updatedDownload,
                       final ImmutableMap<ContentType, OfferIndex> offerAsinLookups) {
        // Requires initialize to have completed before any write.
        this.mInitializationLatch.checkInitialized();

        Preconditions.checkNotNull(updatedDownload, "updatedDownload");
        Preconditions.checkNotNull(offerAsinLookups, "offerAsinLookups");

        // Each step's result is combined into this flag. Later steps are skipped once it turns
        // false.
        boolean insertSuccess = true;
        // Each write step gets this database, so all the rows go into the same transaction.
        final SQLiteDatabase db = this.mDBOpenHelperSupplier.get().getWritableDatabase();

        try {
            // Group all database upserts as a single transaction
            db.beginTransaction();

            // Season metadata decides the path: episodes write series, season and episode rows,
            // and everything else is written as a movie.
            final UserDownloadMetadata md = updatedDownload.mDownloadMetadata;

            if (md.mSeasonMetadata.isPresent()) {
                // Writes series, series_offer, season, season_offer, title and title_offer rows
                // for the offer lookups that are present.
                insertSuccess &= this.upsertEpisodeMetadata(
                    updatedDownload,
                    db,
                    offerAsinLookups,
                    md,
                    md.mSeasonMetadata.get());
            } else {
                final ImmutableSet<UserDownload> download =
                        ImmutableSet.<UserDownload>of(updatedDownload);
                // Without a MOVIE entry in the lookups, no title rows are written and the flag
                // stays true.
                final OfferIndex titleOffer = offerAsinLookups.get(ContentType.MOVIE);
                if (titleOffer != null) {
                    // The && short-circuit writes the offers only if the title metadata row
                    // succeeded.
                    insertSuccess &=
                            this.upsertTitleMetadataEntry(download, db, titleOffer.mTitleId, md) &&
                            this.upsertTitleOffers(download, db, titleOffer);
                }
            }
            // The DRM row is written only when earlier steps succeeded and the download has an
            // asset id. A download without an asset id writes no DRM row.
            if (insertSuccess && updatedDownload.mDrmAssetId.isPresent()) {
                insertSuccess &= this.upsertDrmRecord(
                    ImmutableSet.<UserDownload>of(updatedDownload),
                    db,
                    updatedDownload.mDrmAssetId.get(),
                    updatedDownload.mDrmRecord);
            } else if (updatedDownload.mDrmAssetId.isPresent()) {
                insertSuccess = false;
            }
            // Display messages are written before the download row and only while every earlier
            // step has succeeded.
            if (insertSuccess) {
                insertSuccess = this.upsertDisplayMessageRecords(
                    ImmutableSet.<UserDownload>of(updatedDownload),
                    db,
                    updatedDownload.mDownloadDisplayMessages);
            }
            if (insertSuccess) {
                // The download row is written last, after the metadata, DRM and message rows.
                insertSuccess = this.upsertDownloadEntry(db, updatedDownload);
            }
            // A failed upsert is also a weak-state failure, on top of the per-step reports.
            Preconditions2.checkStateWeakly(insertSuccess,
                    "DWNLD DB Upsert failed for disk persistence for %s while upserting the download entry",
                    updatedDownload);
            // Commits only on full success. Otherwise endTransaction rolls back every row written
            // above, so a failed download row also discards the metadata written for it.
            if (insertSuccess) {
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes each message with replace-on-conflict and returns false at the first row that fails.
     * An empty list writes nothing and returns true. A SQLException is reported and returns false
     * unless Throwables2 propagates it.
     */
    public final boolean upsertDisplayMessageRecords(
            final ImmutableSet<UserDownload> download,
            final SQLiteDatabase db, final ImmutableList<DownloadDisplayMessage> downloadDisplayMessages) {
        try {
            for (final DownloadDisplayMessage downloadDisplayMessage
                        : downloadDisplayMessages) {
                final ContentValues values = new ContentValues();
                // Columns follow the names that readAll reads from download_display_messages.
                values.put("title_id", downloadDisplayMessage.mTitleId);
                values.put("user_id", downloadDisplayMessage.mUserId);
                values.put("location",
                        downloadDisplayMessage.mLocation.mLocationName);
                // Actions are stored in the form the message supplies for persistence; readAll
                // reads the column back as an int.
                values.put("actions",
                        downloadDisplayMessage.getActionsForPersistence());
                values.put("message_body", downloadDisplayMessage.mMessageBody);
                final Optional<String> messageTitle = downloadDisplayMessage.mMessageTitle;

                // Absent optional fields are written as explicit NULLs, which readAll turns back
                // into absent Optionals.
                if (messageTitle.isPresent()) {
                    values.put("message_title", messageTitle.get());
                } else {
                    values.putNull("message_title");
                }
                final Optional<String> reason = downloadDisplayMessage.mReason;

                if (reason.isPresent()) {
                    values.put("error_code_type", reason.get());
                } else {
                    values.putNull("error_code_type");
                }

                // insertWithOnConflict returns the new row id, or -1 on error, so any value of
                // zero or less counts as a failure.
                final long insertedRow = this.upsert(db, "download_display_messages", values);
                if (insertedRow <= 0) {
                    // Reported as non-minor, so the content values appear unsanitized in the
                    // logged message.
                    this.reportFailure(download, "upsertDisplayMessageRecords", contentValuesToString(values), false);
                    DLog.warnf("DWNLD DB Failed to upsert DownloadDisplayMessages for titleId: %s",
                            downloadDisplayMessage.mTitleId);
                    return false;
                }
            }
            return true;
        } catch (final SQLException pse) {
            this.reportFailure(download, "upsertDisplayMessageRecords", pse);
            Throwables2.propagateIfWeakMode(pse);
            return false;
        }
    }

    /**
     * Builds the full download row and writes it with replace-on-conflict. It returns false when
     * the insert reports no row id or when a SQLException is caught and not propagated.
     */
    public final boolean upsertDownloadEntry(final SQLiteDatabase db,
            final UserDownload updatedDownload) {
        try {
            final ContentValues values = new ContentValues();
            // Absent Optionals are put as null and stored as NULL, which readAll reads back as
            // absent.
            values.put("actual_runtime_ms", updatedDownload.mActualRuntime.orNull());
            values.put("last_retry_time_ms", updatedDownload.mLastRetryTime.orNull());
            values.put("offer_asin", updatedDownload.mDownloadKey.mAsin);
            values.put("audio_format", updatedDownload.mAudioFormat.name());
            values.put("audio_track_ids",
                    DBUtils.convertListToJSON(updatedDownload.mAudioTrackIds));
            // An absent retry attempt is stored as NULL, which readAll treats as absent; present
            // values were checked to be at least 1 on read.
            values.put("current_consecutive_retry_attempt", updatedDownload.mCurrentConsecutiveRetryAttempt.orNull());
            // The error code is stored by name, which mDownloadErrorUtils turns back into a code
            // in readAll.
            if (updatedDownload.mPersistedErrorCode.isPresent()) {
                values.put("download_error_code", updatedDownload.mPersistedErrorCode.get().getName());
            } else {
                values.putNull("download_error_code");
            }
            values.put("manifest_url", updatedDownload.mUrl.orNull());
            values.put("qos_session_id", updatedDownload.mSessionId.orNull());
            // The state passes through the persistence map, so DOWNLOADING writes QUEUED's
            // persistence name. DELETED has no entry, so a DELETED download throws a
            // NullPointerException here, which the SQLException handler does not catch.
            values.put("download_state",
                    STATE_TO_PERSIST.get(updatedDownload.mState).mPersistenceName);
            values.put("download_type", updatedDownload.mDownloadType.mPersistenceName);
            values.put("drm_asset_id", updatedDownload.mDrmAssetId.orNull());
            values.put("file_size_kb", updatedDownload.mFileSizeBytes);
            // The progress milestone goes into is_ready_to_watch as its numeric value, next to the
            // furthest milestone.
            values.put("is_ready_to_watch", updatedDownload.mProgressMilestone.getNumericValue());
            values.put("furthest_milestone", updatedDownload.mFurthestMilestone.getNumericValue());
            values.put("has_notified_completion",
                    updatedDownload.mHasNotifiedCompletion ? 1 : 0);
            // Stored using the fixed quality serializer, which readAll inverts with
            // QUALITY_DESERIALIZER.
            values.put("media_quality",
                    QUALITY_SERIALIZER.get(updatedDownload.mDownloadQuality));
            values.put("percent_downloaded", updatedDownload.getPercentage());
            values.put("queue_priority", updatedDownload.getQueuePosition());
            values.put("queue_time", updatedDownload.mQueueTimeMs);
            // Stored as an absolute path; readAll rebuilds the File from the same string.
            values.put("storage_path", updatedDownload.mStoragePath.getAbsolutePath());
            values.put("storage_path_type", updatedDownload.mUserDownloadLocation.mPersistenceName);

            // The relative path column is set only when present. Because the row is replaced on
            // conflict, an absent value does not keep an older stored path.
            if (updatedDownload.mRelativeStoragePath.isPresent()) {
                values.put("relative_storage_path", updatedDownload.mRelativeStoragePath.get().getPath());
            }

            values.put("user_id", updatedDownload.getUserId());
            values.put("owning_app_package_name", updatedDownload.mOwningAppPackageName);
            // As with the relative path, the specific id column is left out of the values when
            // absent.
            if (updatedDownload.mOwningAppSpecificId.isPresent()) {
                values.put("owning_app_specific_id", updatedDownload.mOwningAppSpecificId.get());
            }
            values.put("visibility", updatedDownload.mVisibility.mVisibility);

            // Durations are written as they are; readAll clamps negative values on the way back.
            final UserDownload.TimeToDownloadMetrics timeToDownloadMetrics = updatedDownload.mTimeToDownloadMetrics;
            values.put("execution_active_duration_ms", timeToDownloadMetrics.mExecutionActiveDurationMs);
            values.put("execution_inactive_duration_ms", timeToDownloadMetrics.mExecutionInactiveDurationMs);
            values.put("execution_disabled_duration_ms", timeToDownloadMetrics.mExecutionDisabledDurationMs);
            values.put("queued_duration_ms", timeToDownloadMetrics.mQueuedDurationMs);

            // Absent timestamps are written as explicit NULLs so readAll sees them as absent.
            if (timeToDownloadMetrics.mLastExecutionTimestampMs.isPresent()) {
                values.put("execution_timestamp_ms", timeToDownloadMetrics.mLastExecutionTimestampMs.get());
            } else {
                values.putNull("execution_timestamp_ms");
            }

            if (timeToDownloadMetrics.mLastQueuedTimestampMs.isPresent()) {
                values.put("queued_timestamp_ms", timeToDownloadMetrics.mLastQueuedTimestampMs.get());
            } else {
                values.putNull("queued_timestamp_ms");
            }

            final List<AudioTrackMetadata> audioTrackMetadataList = updatedDownload.mAudioTrackMetadataList;
            Preconditions.checkNotNull(values, "contentValues");
            Preconditions.checkNotNull(audioTrackMetadataList, "audioTrackMetadataList");
            // Metadata JSON is written only for a non-empty list. A serialization failure is
            // logged and the column is left out.
            if (audioTrackMetadataList.size() > 0) {
                try {
                    values.put("audio_track_metadata_json", this.mObjectMapper.writeValueAsString(audioTrackMetadataList));
                } catch (final IOException ex) {
                    DLog.warnf("DWNLD DB %s", ex.getMessage());
                }
            }

            // The store type is written with toString and read back through
            // DownloadStoreType.fromString.
            values.put("download_store_type", updatedDownload.mDownloadStoreType.toString());

            final UserDownload.ErrorKPIMetrics errorKPIMetrics = updatedDownload.mErrorKPIMetrics;
            // Each error KPI counter gets its own column, matching the names readAll reads.
            values.put("num_unexpected_errors_since_last_baseline", errorKPIMetrics.getUnexpectedErrorCountSinceBaseline());
            values.put("num_by_design_errors_since_last_baseline", errorKPIMetrics.getByDesignErrorCountSinceBaseline());
            values.put("num_unexpected_errors_since_completion", errorKPIMetrics.getUnexpectedErrorCountSinceMilestone());
            values.put("num_by_design_errors_since_completion", errorKPIMetrics.getByDesignErrorCountSinceMilestone());
            values.put("num_times_available_without_errors", errorKPIMetrics.getTimesAvailableWithoutErrors());
            values.put("num_times_unavailable_with_unexpected_errors", errorKPIMetrics.getTimesUnavailableWithUnexpectedErrors());
            values.put("num_times_unavailable_with_unexpected_and_by_design_errors", errorKPIMetrics.getTimesUnavailableWithUnexpectedAndByDesignErrors());
            values.put("num_times_unavailable_with_by_design_errors", errorKPIMetrics.getTimesUnavailableWithByDesignErrors());

            // Booleans are stored as 1 or 0.
            values.put("is_auto_download", updatedDownload.mIsAutoDownload ? 1 : 0);
            values.put("is_fully_watched", updatedDownload.mIsFullyWatched ? 1 : 0);

            // The owner id holds session-context JSON. Its profile id goes into profile_id, and
            // the raw string goes into session_context, which readAll parses back into the key.
            final PVDownloadSessionContext pvContext = PVDownloadSessionContext.fromMap(
                    DownloadSessionContextUtil.JSONToMap(updatedDownload.mDownloadKey.mOwnerId));
            values.put("profile_id", Optional.fromNullable(pvContext.mProfileDirectedId).orNull());
            values.put("session_context", updatedDownload.mDownloadKey.mOwnerId);

            // Replace-on-conflict makes this one call serve both insert and update of the download
            // row.
            final long downloadCount = this.upsert(db, "download", values);
            if (downloadCount <= 0) {
                // The single-download reporting overload is used directly here because there is no
                // set to loop over.
                this.reportFailure(updatedDownload, "upsertDownloadEntry", contentValuesToString(values), false);
                DLog.warnf(
                        "DWNLD DB Failed to insert value for download: %s", updatedDownload);
                return false;
            } else {
                return true;
            }
        } catch (final SQLException pse) {
            // The exception overload takes a set, so the download is wrapped in a single-element
            // ImmutableSet.
            this.reportFailure(
                ImmutableSet.of(updatedDownload),
                "upsertDownloadEntry",
                pse);
            Throwables2.propagateIfWeakMode(pse);
            return false;
        }
    }

    /**
     * Renders each pair as key=value followed by a comma and space, including after the last pair,
     * with values passed through DLog.sanitize. Pairs follow keySet() order, and an empty
     * ContentValues gives an empty string.
     */
    public static String contentValuesToString(final ContentValues values) {
        final Set<String> keys = values.keySet();
        final StringBuilder builder = new StringBuilder();
        for (final String key : keys) {
            builder.append(key).append("=").append(DLog.sanitize(values.get(key), 0))
                    .append(", ");
        }
        return builder.toString();
    }

    /**
     * Writes one drm row keyed by asset id. An absent record stores NULL columns and
     * last_refresh_sec 0, which readAll reads as a row with no type and so a null record. Failures
     * are reported and return false unless propagated.
     */
    public final boolean upsertDrmRecord(
            final ImmutableSet<UserDownload> download,
            final SQLiteDatabase db,
            final String rememberedDrmAssetId,
            final Optional<DrmRecord> rememberedDrmRecord) {
        try {
            final ContentValues values = new ContentValues();
            values.put("drm_asset_id", rememberedDrmAssetId);
            if (rememberedDrmRecord.isPresent()) {
                final DrmRecord drmRecord = rememberedDrmRecord.get();
                // The scheme is stored with name() and the renderer scheme with toString();
                // readAll parses both through their fromSchemeString methods.
                values.put("drm_scheme", drmRecord.mDrmScheme.name());
                values.put("renderer_scheme", drmRecord.mRendererSchemeType.toString());
                values.put("offline_keyid", drmRecord.mOfflineKeyId);
                // A null error code is stored as NULL, which readAll maps back to a null code.
                values.put("error_code",
                            drmRecord.mMediaErrorCode==null?null:drmRecord.mMediaErrorCode.getName());
                final DrmStoredRights storedRights = drmRecord.mDrmStoredRights;
                values.put("expiry", storedRights.mExpiryTimeInSeconds);
                // The license type's database name is the key that readAll looks up in the license
                // type name map.
                values.put("type", storedRights.mLicenseType.mNameInDB);
                values.put("view_hours", storedRights.mViewingHours);
                values.put("last_refresh_sec", drmRecord.mLastLicenseRefreshSecs);
            } else {
                values.putNull("drm_scheme");
                values.putNull("renderer_scheme");
                values.putNull("offline_keyid");
                values.putNull("error_code");
                values.putNull("expiry");
                values.putNull("type");
                values.putNull("view_hours");
                // Zero, not NULL, is written for the refresh time when there is no record.
                values.put("last_refresh_sec", 0L);
            }
            final long drmCount = this.upsert(db, "drm", values);
            if (drmCount <= 0) {
                this.reportFailure(download, "upsertDrmRecord", contentValuesToString(values), false);
                DLog.warnf(
                        "DWNLD DB Failed to upsert DrmStoredRights for drmAssetId: %s",
                        rememberedDrmAssetId);
                return false;
            } else {
                return true;
            }
        } catch (final SQLException pse) {
            this.reportFailure(download, "upsertDrmRecord", pse);
            Throwables2.propagateIfWeakMode(pse);
            return false;
        }
    }

    /**
     * Writes series, series offers, season, season offers, episode title and episode offers in
     * that order, each only while every earlier step has succeeded. A lookup type missing from
     * offerAsinLookups is skipped without changing the flag.
     */
    public final boolean upsertEpisodeMetadata(
            final UserDownload updatedDownload,
            final SQLiteDatabase db,
            final ImmutableMap<ContentType, OfferIndex> offerAsinLookups,
            final UserDownloadMetadata md,
            final UserDownloadMetadata.SeasonMetadata seasonMetadata) {
        final ImmutableSet<UserDownload> download =
                ImmutableSet.<UserDownload>of(updatedDownload);
        boolean insertSuccess = true;
        // The series row and its offers are written only when the lookups include a SERIES entry.
        final OfferIndex seriesOffer = offerAsinLookups.get(ContentType.SERIES);

        if (seriesOffer != null) {
            final String seriesAsin = seriesOffer.mTitleId;
            final String seriesName = seasonMetadata.mSeriesTitle;

            try {
                final ContentValues values = new ContentValues();
                values.put("series_asin", seriesAsin);
                values.put("series_title", seriesName);
                // Replace-on-conflict means an existing series row with the same key is replaced
                // rather than duplicated.
                final long noRowInserted = this.upsert(db, "series", values);

                if (noRowInserted <= 0) {
                    this.reportFailure(download, "upsertSeriesMetadata", contentValuesToString(values), false);
                    DLog.warnf("DWNLD DB Failed to upsert series metadata for download: %s",
                            seriesAsin);
                    insertSuccess = false;
                }
            } catch (final SQLException pse) {
                this.reportFailure(download, "upsertSeriesMetadata", pse);
                Throwables2.propagateIfWeakMode(pse);
                insertSuccess = false;
            }
            if (insertSuccess) {
                try {
                    // One series_offer row per offer id, stopping at the first failed insert.
                    for (final OfferId seriesOfferId : seriesOffer.mOffers) {
                        final ContentValues values = new ContentValues();
                        values.put("series_asin", seriesOffer.mTitleId);
                        values.put("series_offer_asin", seriesOfferId.mOfferId);
                        values.put("offer_format", seriesOfferId.mOfferFormat);
                        values.put("offer_type", seriesOfferId.mOfferType);
                        final long noRowInserted = this.upsert(db, "series_offer", values);
                        if (noRowInserted <= 0) {
                            this.reportFailure(download, "upsertSeriesOffers", contentValuesToString(values), false);
                            DLog.warnf(
                                    "DWNLD DB Failed to insert value for title %s (%s)",
                                    seriesOffer.mTitleId,
                                    seriesOfferId.mOfferId);
                            insertSuccess = false;
                            break;
                        }
                    }
                } catch (final SQLException pse) {
                    this.reportFailure(download, "upsertSeriesOffers", pse);
                    Throwables2.propagateIfWeakMode(pse);
                    insertSuccess = false;
                }
            }
        }
        // The season row and season offers depend on both a SEASON entry and success so far.
        final OfferIndex seasonOffer = offerAsinLookups.get(ContentType.SEASON);
        if (seasonOffer != null) {
            if (insertSuccess) {
                final String seasonAsin = seasonOffer.mTitleId;

                try {
                    final ContentValues values = new ContentValues();
                    values.put("season_asin", seasonAsin);
                    values.put("season_hero_image_url",
                                    seasonMetadata.mSeasonHeroImageUrl.orNull());
                    values.put("season_image_url",
                                    seasonMetadata.mSeasonImageUrl.orNull());
                    values.put("season_image_url_16x9",
                                    seasonMetadata.mSeasonImageUrl16x9.orNull());
                    values.put("season_number",
                                    seasonMetadata.getSeasonNumber());
                    values.put("season_synopsis",
                                    seasonMetadata.mSeasonSynopsis);
                    values.put("season_title",
                                    seasonMetadata.mSeasonTitle);
                    values.put("series_offer_asin",
                                    seasonMetadata.mSeriesAsin);

                    // Season columns match what readAll reads when building SeasonMetadata.
                    final long noRowInserted = this.upsert(db, "season", values);
                    if (noRowInserted <= 0) {
                        this.reportFailure(download, "upsertSeasonMetadata", contentValuesToString(values), false);
                        DLog.warnf(
                            "DWNLD DB Failed to upsert season metadata for download: %s",
                            seasonAsin);
                        insertSuccess = false;
                    }
                } catch (final SQLException pse) {
                    this.reportFailure(download, "upsertSeasonMetadata", pse);
                    Throwables2.propagateIfWeakMode(pse);
                    insertSuccess = false;
                }
            }
            if (insertSuccess) {
                try {
                    // One season_offer row per offer id, stopping at the first failed insert.
                    for (final OfferId seasonOfferId : seasonOffer.mOffers) {
                        final ContentValues values = new ContentValues();
                        values.put("season_asin", seasonOffer.mTitleId);
                        values.put("season_offer_asin", seasonOfferId.mOfferId);
                        values.put("offer_format", seasonOfferId.mOfferFormat);
                        values.put("offer_type", seasonOfferId.mOfferType);
                        final long noRowInserted = this.upsert(db, "season_offer", values);
                        if (noRowInserted <= 0) {
                            this.reportFailure(download, "upsertSeasonOffers", contentValuesToString(values), false);
                            DLog.warnf(
                                    "DWNLD DB Failed to insert value for title %s (%s)",
                                    seasonOffer.mTitleId,
                                    seasonOfferId.mOfferId);
                            insertSuccess = false;
                            break;
                        }
                    }
                } catch (final SQLException pse) {
                    this.reportFailure(download, "upsertSeasonOffers", pse);
                    Throwables2.propagateIfWeakMode(pse);
                    insertSuccess = false;
                }
            }
        }
        // The episode's title row and title offers are written last, and the offers only if the
        // title row succeeded.
        final OfferIndex episodeOffer = offerAsinLookups.get(ContentType.EPISODE);
        if (episodeOffer != null) {
            if (insertSuccess) {
                insertSuccess &= this.upsertTitleMetadataEntry(download, db, episodeOffer.mTitleId, md);
            }
            if (insertSuccess) {
                insertSuccess &= this.upsertTitleOffers(download, db, episodeOffer);
            }
        }
        return insertSuccess;
    }

    /**
     * Writes one title row with replace-on-conflict. It returns false when the insert gives no row
     * id or when a SQLException is caught and not propagated.
     */
    public final boolean upsertTitleMetadataEntry(
            final ImmutableSet<UserDownload> download,
            final SQLiteDatabase db,
            final String titleId,
            final UserDownloadMetadata downloadMetadata) {
        try {
            // Pull the Directors into a comma separated string
            final String directors = Joiner.on(',').join(downloadMetadata.mDirectors);
            final ContentValues titleMetadata = new ContentValues();
            titleMetadata.put("amazon_rating", downloadMetadata.getAmazonRating());
            titleMetadata.put("amazon_rating_count", downloadMetadata.getAmazonRatingCount());
            titleMetadata.put("asin", titleId);
            titleMetadata.put("contenttype", downloadMetadata.mContentType.name());
            titleMetadata.put("credits_start_time", downloadMetadata.mCreditsStartTimeMillis);
            titleMetadata.put("episode_number", downloadMetadata.getEpisodeNumber());
            titleMetadata.put("hero_image_url", downloadMetadata.mHeroImageUrl.orNull());
            titleMetadata.put("image_url", downloadMetadata.mImageUrl.orNull());
            titleMetadata.put("image_url_16x9", downloadMetadata.mImageUrl16x9.orNull());
            // Booleans are stored as 1 or 0; readAll treats any nonzero value as true.
            titleMetadata.put("is_adult_content", downloadMetadata.mIsAdultContent ? 1 : 0);
            titleMetadata.put("has_captions", downloadMetadata.mHasCaptions ? 1 : 0);
            titleMetadata.put("release_date", downloadMetadata.mReleaseDateEpochMicros);
            titleMetadata.put("runtime", downloadMetadata.mRuntime);
            titleMetadata.put("mpaa_rating", downloadMetadata.mMPAARating);
            titleMetadata.put("amr_rating", downloadMetadata.mAmazonMaturityRating);
            titleMetadata.put("directors", directors);

            // A movie stores NULL here, which readAll reads as having no season metadata.
            if (downloadMetadata.mSeasonMetadata.isPresent()) {
                titleMetadata.put("season_offer_asin", downloadMetadata.mSeasonMetadata.get().mSeasonAsin);
            } else {
                titleMetadata.putNull("season_offer_asin");
            }

            titleMetadata.put("synopsis", downloadMetadata.mSynopsis);
            titleMetadata.put("title", downloadMetadata.mTitle);
            // Replace-on-conflict writes the whole row, so omitted columns do not keep older
            // values.
            final long rowId = this.upsert(db, "title", titleMetadata);

            if (rowId <= 0) {
                DLog.warnf("DWNLD DB Failed to upsert title metadata for download: %s", titleId);
                this.reportFailure(download, "upsertTitleMetadataEntry", contentValuesToString(titleMetadata), false);
                return false;
            }
            return true;
        } catch (final SQLException pse) {
            this.reportFailure(download, "upsertTitleMetadataEntry", pse);
            Throwables2.propagateIfWeakMode(pse);
            return false;
        }
    }

    /**
     * Writes one title_offer row per offer. An empty offer list writes nothing and returns true.
     * It stops and returns false at the first failed insert.
     */
    public final boolean upsertTitleOffers(
            final ImmutableSet<UserDownload> download,
            final SQLiteDatabase db,
            final OfferIndex titleOffer) {
        try {
            for (final OfferId offer : titleOffer.mOffers) {
                final ContentValues values = new ContentValues();
                values.put("asin", titleOffer.mTitleId);
                values.put("offer_asin", offer.mOfferId);
                values.put("offer_format", offer.mOfferFormat);
                values.put("offer_type", offer.mOfferType);
                // Each offer row links an offer id to the title id. readAll loads these pairs into
                // identifierMapping and the orphan cleanup follows them.
                final long noRowInserted = this.upsert(db, "title_offer", values);
                if (noRowInserted <= 0) {
                    this.reportFailure(download, "upsertTitleOffers", contentValuesToString(values), false);
                    DLog.warnf("DWNLD DB Failed to insert value for title %s (%s)",
                            titleOffer.mTitleId, offer.mOfferId);
                    return false;
                }
            }
            return true;
        } catch (final SQLException pse) {
            this.reportFailure(download, "upsertTitleOffers", pse);
            Throwables2.propagateIfWeakMode(pse);
            return false;
        }
    }
    /**
     * Reports a database persistence failure.
     * @param download the download being failed.
     * @param errorMessage the error reason, without the method name.
     * @param note stringified note on the error symptoms.
     */
    public final void reportFailure(
        final ImmutableSet<UserDownload> download,
        final String errorMessage,
        final String note,
        final boolean isMinor) {
        // Reports once for each download in the set; an empty set reports nothing.
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(errorMessage, "errorMessage");
        Preconditions.checkNotNull(note, "note");
        for (final UserDownload downloadElement : download) {
            this.reportFailure(downloadElement, errorMessage, note, isMinor);
        }
    }

    /**
     * Reports a database persistence failure.
     * @param download the download being failed.
     * @param errorMessage the error reason, without the method name.
     * @param note stringified note on the error symptoms.
     */
    public final void reportFailure(
        final UserDownload download,
        final String errorMessage,
        final String note,
        final boolean isMinor) {
        // For example, errorMessage upsertDrmRecord gives the prefix
        // UserDownloadDiskPersistence-FAILURE-upsertDrmRecord. The log message adds the note,
        // sanitized only when isMinor, and the download text. The QoS string joins the prefix and
        // the raw note with a dash.
        final String qualifiedErrorMessage = "UserDownloadDiskPersistence-FAILURE-" + errorMessage;
        final String theMessage = qualifiedErrorMessage + "\n"
                + (isMinor ? DLog.sanitize(note, 0) : note) + "\n" + download.toString();
        final String theQos = qualifiedErrorMessage + "-" + note;
        final UserDownloadEventReporter eventReporter = this.mUserDownloadEventReporter;
        Preconditions.checkNotNull(download, "download");
        // Sends an ErrorCondition QoS event whose text includes the download's QoS note for the
        // current user.
        eventReporter.reportDownloadQos(download, "ErrorCondition",
                String.format(Locale.US, "Persistence failure, %s",
                        download.toQosNote(eventReporter.mMediaSystemSharedDependencies.getIdentityShim()
                                .getCurrentUser())),
                theQos, 0);
        // Increments the persistence-failure counter, tagged with the download's generic types
        // from the event reporter.
        final ValidatedCounterMetricBuilder metricBuilder =
                new ValidatedCounterMetricBuilder(DownloadMetrics.PERSISTENCE_FAILED, true);
        metricBuilder.addValueParameters(eventReporter.getGenericTypes(download));
        metricBuilder.report();
        // The full message is also logged at error level.
        DLog.errorf("DWNLD DB %s", theMessage);
    }

    /**
     * Shared insert helper for every table written here.
     */
    public final long upsert(final SQLiteDatabase db, final String tableName,
                        final ContentValues values) {
        Preconditions.checkNotNull(db, "db");
        Preconditions.checkNotNull(tableName, "tableName");
        Preconditions.checkNotNull(values, "values");
        // CONFLICT_REPLACE deletes any row that clashes on a unique or primary key and inserts the
        // new one. Columns not in values get their defaults, not their previous values. The return
        // is the new row id or -1 on error.
        return db.insertWithOnConflict(tableName, null, values,
                                       SQLiteDatabase.CONFLICT_REPLACE);
    }

    /*
     * Reads a table from the SQLiteDatabase and adds the mapping from the element in the
     * first column to the element in the second column. Duplicate keys are logged and skipped.
     */
    public final void addMasterMappings(
            final Map<String, String> map,
            final String tableName,
            final String firstColumn,
            final String secondColumn) {
        // Reads the whole table through the current helper and adds first-column to second-column
        // pairs to the caller's map.
        final SQLiteDatabase mDb = this.mDBOpenHelperSupplier.get().getReadableDatabase();
        final Cursor cursor = mDb.query(tableName, null, null, null, null, null, null);

        while (cursor.moveToNext()) {
            final String first = CursorUtils.getStringFromCursor(cursor, firstColumn);
            final String second = CursorUtils.getStringFromCursor(cursor, secondColumn);

            // The first value seen for a key wins. If title_offer maps O1 to T1 and a later
            // season_offer row maps O1 to S1, the map keeps T1 and the duplicate is only logged.
            if (!map.containsKey(first)) {
                map.put(first, second);
            } else {
                final String errorMessage =
                    "DWNLD DB duplicate key: %s in Table: %s ";
                DLog.errorf(errorMessage, first, tableName);
            }
        }

        cursor.close();
    }

    /**
     * Parsed data together with the problems found while parsing it.
     */
    public static class ParsedDataWithError<T> {
        /**
         * The parsed value, or null when there was nothing to parse or parsing failed without a
         * fallback.
         */
        public final T data;
        /**
         * Problems found while parsing. Null entries are dropped when the object is made, so the
         * list never contains null.
         */
        public final ImmutableList<String> errors;

        /**
         * Varargs form: passing only data gives an empty error list, and passing (rights, message)
         * gives a one-element list.
         */
        public ParsedDataWithError(final T data, final String... errors) {
            final List<String> errorList = Lists.newArrayList(errors);
            this.data = data;
            this.errors = ImmutableList.copyOf(Collections2.filter(errorList, Predicates.notNull()));
        }

        /**
         * List form, used when errors were collected step by step. The list must be non-null.
         */
        public ParsedDataWithError(final T data, final List<String> errors) {
            this.data = data;
            this.errors = ImmutableList.copyOf(Collections2.filter(errors, Predicates.notNull()));
        }
    }

    /**
     * Helper class that can apply a filter to a set of {@link DownloadDisplayMessage}s.
     */
    public static class DownloadDisplayMessageFilter implements Predicate<DownloadDisplayMessage> {
        // Constructor elements
        public final String mTitleId;
        /**
         * The user id compared against each message's user id.
         */
        public final String mUserId;

        /**
         * Both ids are required, so a download row with a null offer asin or user_id throws when
         * its filter is built.
         */
        public DownloadDisplayMessageFilter(final String titleId, final String userId) {
            this.mTitleId = Preconditions.checkNotNull(titleId, "titleId");
            this.mUserId = Preconditions.checkNotNull(userId, "userId");
        }

        @Override
        public boolean apply(final DownloadDisplayMessage input) {
            // A message matches only when both ids are equal. A message with a null id never
            // matches.
            return this.mTitleId.equals(input.mTitleId)
                    && this.mUserId.equals(input.mUserId);
        }
    }
}
