/*
 * Keeps the set of playback downloads in an in-memory cache and mirrors each change to a disk
 * store. Each mutating call checks the initialization latch and the download's state, takes mLock,
 * changes the memory cache at once, and then queues a disk task on a one-thread executor. Readers
 * therefore see a change before it is written, and disk writes run in the order they were
 * submitted. A record is added in QUEUEING, updated in any state other than QUEUEING or DELETED,
 * and removed in DELETED. Every read is served from the memory cache.
 */
package com.amazon.avod.userdownload.internal;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.ProfiledLock;
import com.amazon.avod.userdownload.PlaybackDownload;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Preconditions2;
import com.amazon.avod.util.Throwables2;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Locale;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;

public class PlaybackDownloadPersistence {

    /**
     * Every state except DELETED and QUEUEING. It is computed as the difference between all enum
     * values and those two, so a newly added enum constant is updatable by default.
     */
    public static final ImmutableSet<UserDownloadState> UPDATE_ALLOWED_STATES;
    static {
        final ImmutableSet<UserDownloadState> userDownloadStates = ImmutableSet.copyOf(UserDownloadState.values());
        UPDATE_ALLOWED_STATES =
                ImmutableSet.copyOf(Sets.difference(userDownloadStates, ImmutableSet.of(UserDownloadState.DELETED, UserDownloadState.QUEUEING)));
    }

    /**
     * add accepts only QUEUEING and remove accepts only DELETED, so a record enters and leaves
     * persistence through those two states.
     */
    public static final ImmutableSet<UserDownloadState> ADD_ALLOWED_STATES = Sets.immutableEnumSet(UserDownloadState.QUEUEING);
    public static final ImmutableSet<UserDownloadState> REMOVE_ALLOWED_STATES = Sets.immutableEnumSet(UserDownloadState.DELETED);

    public final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    /**
     * Held during each check-then-change sequence, so a presence check and the cache change that
     * follows it are not interleaved with another caller's change.
     */
    public final ProfiledLock mLock = new ProfiledLock(this, ProfiledLock.ThreadUsage.ANY);
    /**
     * Runs tasks on one thread only (set in the constructor), so disk tasks from add, update,
     * remove and updateDrmRecord run one at a time in submission order.
     */
    public final ListeningExecutorService mPersistanceExecutor;
    public final PlaybackDownloadDiskPersistence mDiskPersistance;
    /**
     * Not assigned by the constructor. Every public method dereferences it after the latch check,
     * so it must be set before those methods are called.
     */
    public PlaybackDownloadMemoryCache mDownloadsMemoryCache;

    public PlaybackDownloadPersistence(@Nonnull final StorageHelper storageHelper,
                               @Nonnull final PlaybackDownloadDiskPersistence diskPersistance) {

        final ExecutorBuilder builder = ExecutorBuilder.newBuilderFor(PlaybackDownloadPersistence.class);
        // A pool size of 1 is what orders the disk writes. With more threads, an update could
        // reach disk before the insert of the same record.
        builder.withFixedThreadPoolSize(1);
        builder.withProfilerTraceLevel(Profiler.TraceLevel.DEBUG);
        final ListeningExecutorService listeningExecutorService = MoreExecutors.listeningDecorator(builder.build());
        checkNotNull(storageHelper, "storageHelper");
        mDiskPersistance = checkNotNull(diskPersistance, "diskPersistance");
        mPersistanceExecutor = checkNotNull(listeningExecutorService, "persistanceExecutor");
    }

    /**
     * When queueing, add a download using all available metadata - this operation is necessary prior to being able to update the record.
     * @param download A download with a state arguments of {@link UserDownloadState#QUEUEING}
     * @return A future which will be marked as complete when the initial record has been written to disk.
     */
    @Nonnull
    public ListenableFuture<PlaybackDownload> add (@Nonnull final PlaybackDownload download) {

        mInitializationLatch.checkInitialized();
        checkNotNull(download, "download");
        // Throws IllegalStateException for any state but QUEUEING, whereas update only logs and
        // returns absent.
        checkState(ADD_ALLOWED_STATES.contains(download.getState()),
                "Cannot add a download record with state %s (%s)", download.getState(), download);

        final ProfiledLock.Key key = mLock.lock("add");
        try {
            // Checked while mLock is held, so no other locked caller can insert the same download
            // between this check and the cache insert below.
            checkState(!this.contains(download), "Cannot add an item that is already present in persistence: %s", download);

            // The cache changes before the disk write is queued, so contains and getAllDownloads
            // see the record while the returned future is still pending.
            mDownloadsMemoryCache.addAndResolve(download);
            // The future completes with the same download after the upsert runs on the persistence
            // thread, or fails if the upsert throws.
            return mPersistanceExecutor.submit(new InsertDiskPersistence(download));
        } finally {
            mLock.unlock(key);
        }
    }

    public boolean contains(@Nonnull final PlaybackDownload userDownload) {
        mInitializationLatch.checkInitialized();

        checkNotNull(userDownload, "userDownload");

        final ProfiledLock.Key key = mLock.lock("contains");
        try {
            // The lookup map returns null for an unknown download, and wrapping that result in
            // Optional turns it into false.
            return Optional.fromNullable(mDownloadsMemoryCache.mDownloadsLookupMemoryCache.get(userDownload)).isPresent();
        } finally {
            mLock.unlock(key);
        }
    }

    /**
     * @return A set of all downloads that we track on disk.
     */
    @Nonnull
    public ImmutableSet<PlaybackDownload> getAllDownloads() {
        mInitializationLatch.checkInitialized();

        final ProfiledLock.Key key = mLock.lock("getAllDownloads");
        try {
            // Returns the cache's own set rather than a copy.
            return mDownloadsMemoryCache.mDownloadsMemoryCache;
        } finally {
            mLock.unlock(key);
        }
    }

    /**
     * @return Returns the future which will be marked as complete once the download compeletly is verified
     * to be removed.
     */
    @Nonnull
    public ListenableFuture<PlaybackDownload> remove (@Nonnull final PlaybackDownload download) {
        mInitializationLatch.checkInitialized();
        checkNotNull(download, "download");
        checkState(REMOVE_ALLOWED_STATES.contains(download.getState()),
                "Cannot remove a download record with state %s (%s)", download.getState(), download);

        final ProfiledLock.Key key = mLock.lock("remove");
        try {
            // Reads the lookup map directly instead of calling contains. The same rule applies: a
            // null result means the download is absent.
            checkState(Optional.fromNullable(mDownloadsMemoryCache.mDownloadsLookupMemoryCache.get(download)).isPresent(),
                    "Cannot remove an item that is not already in persistence: %s", download);

            // Removed from memory first, so readers stop seeing the record before the disk delete
            // has run.
            mDownloadsMemoryCache.remove(download);
            //Executor guarantees sequential persits.
            return mPersistanceExecutor.submit(new DeleteDiskPersistence(download));
        } finally {
            mLock.unlock(key);
        }
    }

    /**
     * Update a download which currently exists on disk.
     * @return Returns the download, or absent if its state does not allow an update.
     */
    @Nonnull
    public Optional<PlaybackDownload> update(@Nonnull final PlaybackDownload download) {

        mInitializationLatch.checkInitialized();
        checkNotNull(download, "download");

        // Example: a download still in QUEUEING or already DELETED logs an error and yields
        // absent, and nothing changes in memory or on disk.
        if (!UPDATE_ALLOWED_STATES.contains(download.getState())) {
            DLog.errorf("Cannot update a download record with state %s (%s)", download.getState(), download);
            return Optional.absent();
        }

        final ProfiledLock.Key key = mLock.lock("update");
        try {
            checkState(this.contains(download), "Cannot update an item that is not already in persistence: %s", download);

            // The memory cache is updated now. The future from the disk upsert below is dropped,
            // so the caller can neither wait for the write nor observe it failing.
            mDownloadsMemoryCache.update(download);
            //Executor guarantees sequential persits.
            mPersistanceExecutor.submit(new UpdateDiskPersistence(download));

        } finally {
            mLock.unlock(key);
        }

        // Returns the same instance that was passed in once it is queued for disk, not once it is
        // written.
        return Optional.of(download);
    }

    /**
     * Updates all those downloads which has provided assetId and nothing else for associated DRMrecord.
     *
     * @param drmAssetId   Drm asset Id for which drmRecord is to update.
     * @param newDrmRecord The drm record which is to be applied to the downloads
     */
    public void updateDrmRecord(@Nonnull final String drmAssetId, @Nonnull final DrmRecord newDrmRecord) {

        // Arguments are validated before the latch, so an empty or null asset id fails with
        // IllegalArgumentException even before initialization.
        checkArgument(!Strings.isNullOrEmpty(drmAssetId), "null or empty drmAsset id");
        checkNotNull(newDrmRecord, "newDrmRecord");
        mInitializationLatch.checkInitialized();

        final ProfiledLock.Key key = mLock.lock("updateDrmRecord");
        try {

            //Get all downloads have same drmAssetId is what we passed, then apply this newly created one.
            final ImmutableSet.Builder<PlaybackDownload> setBuilder = new ImmutableSet.Builder<>();

            // Calls getAllDownloads, which takes mLock itself, while this method already holds
            // mLock.
            for (final PlaybackDownload download : getAllDownloads()) {
                final Optional<String> existingDrmAssetId = download.getDrmAssetId();
                // Only downloads whose DRM asset id is present and equal to the argument are
                // changed; downloads without one are skipped. Any existing DrmRecord on a match is
                // replaced.
                if (existingDrmAssetId.isPresent() && (existingDrmAssetId.get().equals(drmAssetId))) {
                    //The assumption is that we should always be overwriting.
                    final PlaybackDownload.Builder downloadBuilder = PlaybackDownload.newBuilder(download);
                    downloadBuilder.setDrmRecord(Optional.of(newDrmRecord));
                    final PlaybackDownload updatedDownload = downloadBuilder.build();
                    // Each match is replaced in the cache inside the loop, while the disk write
                    // for all matches is a single task queued after the loop.
                    mDownloadsMemoryCache.update(updatedDownload);
                    setBuilder.add(updatedDownload);
                }
            }

            final ImmutableSet<PlaybackDownload> updatedDownloads = setBuilder.build();
            // With no matching download nothing is queued, so no database transaction is opened.
            if (updatedDownloads.isEmpty()) {
                return;
            }

            // The submit result is discarded, so a failure inside the runnable is held only by
            // that unused future.
            mPersistanceExecutor.submit(new UpdateDrmRecordRunnable(ImmutableSet.copyOf(updatedDownloads), drmAssetId, newDrmRecord));
        } finally {
            mLock.unlock(key);
        }
    }

    /**
     * @param filter a set of filters to include.
     * @return A set of filtered download records.
     */
    @Nonnull
    public ImmutableSet<PlaybackDownload> getAllDownloads(@Nonnull final Predicate<PlaybackDownload> filter) {
        mInitializationLatch.checkInitialized();
        checkNotNull(filter, "filter");

        // The trace name includes the filter's class name, so each filter type shows up separately
        // in profiling.
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "%s:getAllDownloads:%s",
                PlaybackDownloadPersistence.class.getSimpleName(), filter.getClass().getSimpleName());
        try {
            // Takes no lock itself because getAllDownloads() locks. Sets.filter returns a live
            // view, so copying it here evaluates the predicate once, before returning.
            return ImmutableSet.copyOf(Sets.filter(getAllDownloads(), filter));
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Get that download(s) associated with the given asin.
     */
    @Nonnull
    public ImmutableSet<PlaybackDownload> getAllDownloads(@Nonnull final String asin) {
        mInitializationLatch.checkInitialized();

        final ProfiledLock.Key key = mLock.lock("getAllDownloads:asin");
        try {
            final ImmutableSet.Builder<PlaybackDownload> foundDownloadsBuilder = new ImmutableSet.Builder<>();
            for (final PlaybackDownload download : getAllDownloads()) {
                final String downloadAsin = download.getAsin();
                // asin is checked inside the loop, so a null asin throws only when at least one
                // download exists; with an empty cache the method returns an empty set. A download
                // whose own asin is null also throws.
                checkNotNull(asin, "titleId1");
                checkNotNull(downloadAsin, "titleId2");
                if (asin.equals(downloadAsin)) {
                    foundDownloadsBuilder.add(download);
                }
            }

            return foundDownloadsBuilder.build();
        } finally {
            mLock.unlock(key);
        }
    }

    // Relies on the single-threaded persistence executor so that downloads are persisted in order.
    public final class InsertDiskPersistence implements Callable<PlaybackDownload> {
        public final PlaybackDownload mDownload;

        public InsertDiskPersistence (@Nonnull final PlaybackDownload download) {
            checkNotNull(download, "download");

            mDownload = download;

            // Repeats add's precondition, so this task cannot be built for a record in any state
            // but QUEUEING.
            checkState(download.getState() == UserDownloadState.QUEUEING,
                    "Records for new content may not be written from the %s state (%s)", download.getState(), download);
        }

        @Override
        public PlaybackDownload call() throws Exception {
            // Insert and update both call upsert. They differ only in the state checks each
            // constructor makes.
            mDiskPersistance.upsert(mDownload);
            return mDownload;
        }
    }

    /** Submitted to the persistence executor
     * via {@link PlaybackDownloadPersistence#update(PlaybackDownload)} */
    public final class UpdateDiskPersistence implements Callable<PlaybackDownload> {
        public final PlaybackDownload mDownload;

        public UpdateDiskPersistence (@Nonnull final PlaybackDownload download) {
            mDownload = download;

            // Together, these two checks accept exactly the states in UPDATE_ALLOWED_STATES.
            checkState(download.getState() != UserDownloadState.DELETED,
                    "Records for deleted content should never be written to disk persistence (%s)", download);

            checkState(download.getState() != UserDownloadState.QUEUEING,
                    "Records for new records must be added before an update can be applied (%s)", download);
        }

        @Nonnull
        @Override
        public PlaybackDownload call() throws Exception {
            mDiskPersistance.upsert(mDownload);
            return mDownload;
        }
    }

    /** Submitted to the persistence executor
     * via {@link PlaybackDownloadPersistence#remove(PlaybackDownload)} */
    public final class DeleteDiskPersistence implements Callable<PlaybackDownload> {
        public final PlaybackDownload mUserDownload;

        public DeleteDiskPersistence (@Nonnull final PlaybackDownload download) {
            mUserDownload = download;
        }

        @Nonnull
        @Override
        public PlaybackDownload call() throws Exception {
            // Runs on the persistence thread, so the disk layer's latch is checked when the task
            // executes, not when it is created.
            mDiskPersistance.mInitializationLatch.checkInitialized();
            checkNotNull(mUserDownload, "download");

            final SQLiteDatabase database = mDiskPersistance.mDBOpenHelperSupplier.get().getWritableDatabase();
            try {
                database.beginTransaction();
                final String whereClause = String.format(Locale.US, "%s=? AND %s=?", "offer_asin", "session_context");
                // Rows are matched on the pair of asin and session context. deleted is true when
                // at least one row matched, and false when no row had both values.
                final boolean deleted = database.delete("playback_download", whereClause,
                        new String[] {mUserDownload.getAsin(), mUserDownload.getSessionContext()}) > 0;
                // Clean up rows that no longer belong to any download
                mDiskPersistance.deleteOrphanedRows(database);
                Preconditions2.checkStateWeakly(deleted, "DWNLD_SDK DB Deletion failed from disk persistence for %s",
                        mUserDownload);
                // Commits only after a real delete. Otherwise the failure is reported and
                // endTransaction rolls back, which also undoes the orphan cleanup done in the same
                // transaction.
                if (deleted) {
                    database.setTransactionSuccessful();
                } else {
                    mDiskPersistance.reportFailure(mUserDownload, "delete", "", false);
                }
            } catch (final SQLException e) {
                // The SQL error is reported with its exception and then handed to
                // Throwables2.propagateIfWeakMode. If that call does not rethrow, the method still
                // returns the download.
                mDiskPersistance.reportFailure(ImmutableSet.of(mUserDownload), "delete", e);
                Throwables2.propagateIfWeakMode(e);
            } finally {
                // Always ends the transaction, which rolls back unless it was marked successful.
                database.endTransaction();
            }
            // The returned download does not tell the caller whether a row was actually deleted.
            return mUserDownload;
        }
    }

    public final class UpdateDrmRecordRunnable implements Runnable {
        public final ImmutableSet<PlaybackDownload> mDownloads;
        public final String mDrmAssetId;
        public final DrmRecord mDrmRecord;

        public UpdateDrmRecordRunnable(@Nonnull final ImmutableSet<PlaybackDownload> downloads,
                @Nonnull final String drmAssetId,  @Nonnull final DrmRecord drmRecord) {
            mDownloads = checkNotNull(downloads, "download");
            mDrmAssetId = checkNotNull(drmAssetId, "drmAssetId");
            mDrmRecord = checkNotNull(drmRecord, "drmRecord");
        }

        @Override
        public void run() {
            checkNotNull(mDownloads, "download");
            checkNotNull(mDrmAssetId, "drmRecord");
            checkNotNull(mDrmRecord, "drmStoredRights");

            final SQLiteDatabase database = mDiskPersistance.mDBOpenHelperSupplier.get().getWritableDatabase();
            try {
                database.beginTransaction();
                // One transaction covers the DRM write for every matched download.
                final boolean upserted = mDiskPersistance.upsertDrmRecord(mDownloads, database, mDrmAssetId,
                        Optional.of(mDrmRecord));
                Preconditions2.checkStateWeakly(upserted,
                        "DWNLD_SDK DB Upsert failed for disk persistence for %s while updating drm info", mDrmAssetId);
                // Commits only when upsertDrmRecord reports success; otherwise endTransaction
                // rolls back. There is no catch, so an SQLException leaves run and is held by the
                // discarded future.
                if (upserted) {
                    database.setTransactionSuccessful();
                }
            } finally {
                database.endTransaction();
            }
        }
    }
}
