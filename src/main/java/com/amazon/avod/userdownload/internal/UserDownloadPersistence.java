package com.amazon.avod.userdownload.internal;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.ProfiledLock;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Preconditions2;
import com.amazon.avod.util.Throwables2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/*
 * Disk persistence layer for persisting UserDownloads objects.
 * This layer persists the objects to disk on a background thread.
 *
 * Thread Safety:
 * This class will ensure that serial write/delete/update operations to the database all occur on a single thread.
 * However, multiple write operations may be submitted in parallel.
 */
public class UserDownloadPersistence {
    
    /**
     * Lifecycle rule: a record enters persistence only as QUEUEING, is updated only after leaving
     * QUEUEING, and is removed only once DELETED.
     */
    public static final ImmutableSet<UserDownloadState> ADD_ALLOWED_STATES = ImmutableSet.of(UserDownloadState.QUEUEING);
    
    /**
     * This is derived from values(). A state added to the enum later is updatable unless it is
     * excluded here.
     */
    public static final ImmutableSet<UserDownloadState> UPDATE_ALLOWED_STATES = ImmutableSet.copyOf(
        Sets.difference(
                ImmutableSet.copyOf(UserDownloadState.values()),
                ImmutableSet.of(UserDownloadState.DELETED, UserDownloadState.QUEUEING)));
    
    public static final ImmutableSet<UserDownloadState> REMOVE_ALLOWED_STATES = ImmutableSet.of(UserDownloadState.DELETED);
    
    
    public final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    
    /**
     * Guards the memory cache. Disk writes are only queued while it is held and run later on the
     * persistence thread.
     */
    public final ProfiledLock mLock = new ProfiledLock(this, ProfiledLock.ThreadUsage.ANY);

    /**
     * This is not set by the constructor. Every lookup below dereferences it, so it must be
     * assigned before any of them run.
     */
    public UserDownloadMemoryCache mDownloadsMemoryCache;

    /*
     * Writes a new download record, with its offer lookups, to the disk persistence.
     */
    public final class InsertDiskPersistence implements Callable<UserDownload> {

        public final UserDownload mDownload;
        public final ImmutableMap<ContentType, OfferIndex> mOfferAsinLookups;

        public InsertDiskPersistence(final UserDownload download, final ImmutableMap<ContentType, OfferIndex> offerAsinLookups) {
            Preconditions.checkNotNull(download, "download");
            this.mDownload = download;

            Preconditions.checkNotNull(offerAsinLookups, "offerAsinLookups");
            this.mOfferAsinLookups = offerAsinLookups;

            // This is checked on the caller's thread when the task is built, so a wrong state
            // throws before anything is queued.
            Preconditions.checkState(download.mState == UserDownloadState.QUEUEING, "Records for new content may not be written from the %s state (%s)", download.mState, download);
        }

        @Override
        public UserDownload call() throws Exception {
            UserDownloadPersistence.this.mDiskPersistance.upsert(this.mDownload, this.mOfferAsinLookups);

            return this.mDownload;
        }
    }

    /*
     * Writes an updated download record to the disk persistence.
     */
    public final class UpdateDiskPersistence implements Callable<UserDownload> {

        public final UserDownload mDownload;

        public UpdateDiskPersistence(final UserDownload download) {
            this.mDownload = download;

            Preconditions.checkState(download.mState != UserDownloadState.DELETED, "Records for deleted content should never be written to disk persistence (%s)", download);
            Preconditions.checkState(download.mState != UserDownloadState.QUEUEING, "Records for new records must be added before an update can be applied (%s)", download);
        }

        @Override
        public UserDownload call() throws Exception {
            // Updates carry no offer lookups; those are supplied only when a record is first
            // inserted.
            UserDownloadPersistence.this.mDiskPersistance.upsert(this.mDownload, ImmutableMap.<ContentType, OfferIndex>of());

            return this.mDownload;
        }
    }

    /*
     * Deletes a download record, and its display messages if any, from the disk persistence.
     */
    public final class DeleteDiskPersistence implements Callable<UserDownload> {

        public final UserDownload mUserDownload;

        public DeleteDiskPersistence(final UserDownload userDownload) {
            this.mUserDownload = userDownload;
        }

        @Override
        public UserDownload call() throws Exception {
            final UserDownloadDiskPersistence diskPersistance = UserDownloadPersistence.this.mDiskPersistance;
            diskPersistance.mInitializationLatch.checkInitialized();
            Preconditions.checkNotNull(this.mUserDownload, "download");

            final SQLiteDatabase database = diskPersistance.mDBOpenHelperSupplier.get().getWritableDatabase();
            try {
                database.beginTransaction();
                // Rows are matched on offer_asin = download ASIN and session_context = owner id. A
                // count of 0 means no row existed.
                boolean isDeleted = database.delete("download",
                        String.format(Locale.US, "%s=? AND %s=?", "offer_asin", "session_context"),
                        new String[] {this.mUserDownload.mDownloadKey.mAsin, this.mUserDownload.mDownloadKey.mOwnerId}) > 0;

                // When the download has no display messages, success depends only on the download
                // row.
                if (!this.mUserDownload.mDownloadDisplayMessages.isEmpty()) {
                    // Display messages are only deleted once the download row itself was deleted.
                    isDeleted = isDeleted && database.delete("download_display_messages",
                            String.format(Locale.US, "%s=? AND %s=?", "title_id", "user_id"),
                            new String[] {this.mUserDownload.mDownloadKey.mAsin, this.mUserDownload.getUserId()}) > 0;
                }

                // This runs inside the same transaction, so it is rolled back too when the
                // deletion is not marked successful.
                diskPersistance.deleteOrphanedRows(database);
                Preconditions2.checkStateWeakly(isDeleted, "DWNLD DB Deletion failed from disk persistence for %s",
                        this.mUserDownload);
                if (isDeleted) {
                    // Without this call, endTransaction rolls every change above back.
                    database.setTransactionSuccessful();
                } else {
                    diskPersistance.reportFailure(this.mUserDownload, "delete", "", false);
                }
            } catch (final SQLException e) {
                // The transaction is never marked successful on this path, so the finally block
                // rolls it back.
                diskPersistance.reportFailure(ImmutableSet.of(this.mUserDownload), "delete", e);
                Throwables2.propagateIfWeakMode(e);
            } finally {
                database.endTransaction();
            }
            return this.mUserDownload;
        }
    }

    /*
     * Callback used to update shared data (drm record of downloads sharing the same assetId)
     */
    public final class UpdateDrmRecordRunnable implements Runnable {

        public final ImmutableSet<UserDownload> mDownloads;
        public final String mDrmAssetId;
        public final DrmRecord mDrmRecord;

        public UpdateDrmRecordRunnable(final ImmutableSet<UserDownload> downloads,
                final String drmAssetId,
                final DrmRecord drmRecord) {
            Preconditions.checkNotNull(downloads, "download");
            this.mDownloads = downloads;
            Preconditions.checkNotNull(drmAssetId, "drmAssetId");
            this.mDrmAssetId = drmAssetId;
            Preconditions.checkNotNull(drmRecord, "drmRecord");
            this.mDrmRecord = drmRecord;
        }

        @Override
        public void run() {
            final UserDownloadDiskPersistence diskPersistance = UserDownloadPersistence.this.mDiskPersistance;
            Preconditions.checkNotNull(this.mDownloads, "download");
            Preconditions.checkNotNull(this.mDrmAssetId, "drmRecord");
            Preconditions.checkNotNull(this.mDrmRecord, "drmStoredRights");

            final SQLiteDatabase database = diskPersistance.mDBOpenHelperSupplier.get().getWritableDatabase();
            try {
                database.beginTransaction();
                // Every download sharing the asset id is written in one transaction; a failure
                // leaves none of them changed.
                final boolean isUpserted = diskPersistance.upsertDrmRecord(this.mDownloads, database, this.mDrmAssetId,
                        Optional.of(this.mDrmRecord));
                Preconditions2.checkStateWeakly(isUpserted,
                        "DWNLD DB Upsert failed for disk persistence for %s while updating drm info", this.mDrmAssetId);
                if (isUpserted) {
                    database.setTransactionSuccessful();
                }
            } finally {
                database.endTransaction();
            }
        }
    }
    
    public final UserDownloadDiskPersistence mDiskPersistance;
    
    /*
     * External consumers should use this executor when performing write/update/persistence operations to ensure that they are serialized on a single thread
     */
    public final ListeningExecutorService mPersistanceExecutor;
    
    public UserDownloadPersistence(final StorageHelper storageHelper,
    		final UserDownloadDiskPersistence diskPersistance) {

        // A single thread applies disk writes in submission order. Since submissions happen under
        // mLock, disk order follows memory cache order.
        final ThreadPoolExecutor persistanceExecutor =
                ExecutorBuilder.newBuilderFor(UserDownloadPersistence.class)
                .withFixedThreadPoolSize(1)
                .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                .build();

        Preconditions.checkNotNull(storageHelper, "storageHelper");

        this.mDiskPersistance = Preconditions.checkNotNull(diskPersistance, "diskPersistance");
        // The decorator lets submit return ListenableFutures to callers.
        this.mPersistanceExecutor = Preconditions.checkNotNull(MoreExecutors.listeningDecorator(persistanceExecutor), "persistanceExecutor");
    }
    
    /*
     * Writes the extended packageform download to the SQLite database.
     * The state of the download MUST be in an add allowed state prior to being added to persistence.
     *
     * @param download the object to add to persistence.
     * @return a future for the object written to persistence.
     */
    public ListenableFuture<UserDownload> add(
    		final UserDownload download,
    		final ImmutableMultimap<ContentType, OfferId> offerIdsForDownload) {
        this.mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(offerIdsForDownload, "offerAsinsForDownload");
        Preconditions.checkState(ADD_ALLOWED_STATES.contains(download.mState), "Cannot add a download record with state %s (%s)", download.mState, download);

        final ProfiledLock.Key lockKey = this.mLock.lock("add");
        try {
            Preconditions.checkState(!contains(download), "Cannot add an item that is already present in persistence: %s", download);

            // The memory cache changes synchronously, so reads see the new download before its
            // disk write has run.
            final ImmutableMap<ContentType, OfferIndex> offerIndices = this.mDownloadsMemoryCache.addAndResolve(download, offerIdsForDownload);

            // The returned future completes when the disk insert finishes; add itself does not
            // wait for it.
            return this.mPersistanceExecutor.submit(new InsertDiskPersistence(download, offerIndices));
        } finally {
            this.mLock.unlock(lockKey);
        }
    }
    
    /*
     * Checks if this underlying storage contains the {@link UserDownload}.
     *
     * @param userDownload to check in underlying storage
     * @return true if present
     */
    public boolean contains(final UserDownload userDownload) {
        this.mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(userDownload, "userDownload");

        final ProfiledLock.Key lockKey = this.mLock.lock("contains");
        try {
            return Optional.fromNullable(this.mDownloadsMemoryCache.mDownloadsLookupMemoryCache.get(userDownload)).isPresent();
        } finally {
            this.mLock.unlock(lockKey);
        }
    }
    
    /*
     * Checks whether the two provided titleIds are considered to be of the same content
     * (and therefore would be mapped to the same UserDownload object): they are equal,
     * or both are known and map to the same master ASIN.
     */
    public boolean isAliasTitleIdentifier(final String asin1, final String asin2) {
        Preconditions.checkNotNull(asin1, "titleId1");
        Preconditions.checkNotNull(asin2, "titleId2");
        // Equal ids match even if the cache does not know them. Otherwise both must be in the
        // master map: "A" and "B" both mapping to "M" gives true, but if "B" is absent the result
        // is false.
        return asin1.equals(asin2)
                || (this.mDownloadsMemoryCache.mMasterAsinMemoryCache.containsKey(asin1)
                        && this.mDownloadsMemoryCache.mMasterAsinMemoryCache.containsKey(asin2)
                        && this.mDownloadsMemoryCache.mMasterAsinMemoryCache.get(asin1)
                                .equals(this.mDownloadsMemoryCache.mMasterAsinMemoryCache.get(asin2)));
    }
    
    /*
     * Gets all downloads in persistence.
     * Provides the caller with an ImmutableSet which contains a snapshot of all UserDownloads
     * in persistence at the point in time when this object was returned.
     *
     * @return all UserDownload for this user.
     */
    public ImmutableSet<UserDownload> getAllDownloads() {
        this.mInitializationLatch.checkInitialized();
        final ProfiledLock.Key lockKey = this.mLock.lock("getAllDownloads");
        try {
            // The set is returned without copying. Being an ImmutableSet, it cannot change under
            // the caller.
            return this.mDownloadsMemoryCache.mDownloadsMemoryCache;
        } finally {
            this.mLock.unlock(lockKey);
        }
    }
    
    /*
     * Gets all downloads in persistence matching the given {@link Predicate}.
     * Provides the caller with an ImmutableSet which contains a snapshot of all UserDownloads
     * in persistence at the point in time when this object was returned.
     *
     * @param filter restricts which downloads are returned
     * @return subset of all UserDownload for this user.
     */
    public ImmutableSet<UserDownload> getAllDownloads(final Predicate<UserDownload> filter) {
        this.mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(filter, "filter");

        // The trace label uses the filter's simple class name, which is empty for anonymous
        // classes.
        final TraceKey trace = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "%s:getAllDownloads:%s",
                                                   UserDownloadPersistence.class.getSimpleName(), filter.getClass().getSimpleName());

        try {
            // Sets.filter yields a view; copying applies the filter once and gives the
            // ImmutableSet return type.
            return ImmutableSet.copyOf(Sets.filter(getAllDownloads(), filter));
        }
        finally {
            Profiler.endTrace(trace);
        }
    }
    
    /*
     * Gets all downloads in persistence matching the given ASIN/titleId.
     * Provides the caller with an ImmutableSet which contains a snapshot of all UserDownloads
     * in persistence at the point in time when this object was returned, corresponding to
     * the given ASIN.
     *
     * @param asin the titleId to match
     * @return subset of all UserDownload for this user.
     */
    public ImmutableSet<UserDownload> getAllDownloads(final String asin) {
        // asin is not null-checked here. A null asin throws only when at least one download
        // exists, through isAliasTitleIdentifier.
        this.mInitializationLatch.checkInitialized();

        final ProfiledLock.Key lockKey = this.mLock.lock("getAllDownloads:asin");
        try {
            final ImmutableSet.Builder<UserDownload> builder = new ImmutableSet.Builder<UserDownload>();

            for (final UserDownload download : getAllDownloads()) {
                // Alias matching also returns downloads stored under a different ASIN that shares
                // the same master ASIN.
                if (isAliasTitleIdentifier(asin, download.mDownloadKey.mAsin)) {
                    builder.add(download);
                }
            }

            return builder.build();
        } finally {
            this.mLock.unlock(lockKey);
        }

    }
    
    /*
     * Get the version or the given download which is present in persistence.
     * @param userDownload the download which we are looking for in persistence.
     * @return the object which exists in persistence which matches userDownload.
     */
    public Optional<UserDownload> getPersistedDownload(final UserDownload userDownload) {
        this.mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(userDownload, "download");

        final ProfiledLock.Key lockKey = this.mLock.lock("getPersistedDownload");
        try {
            return Optional.fromNullable(this.mDownloadsMemoryCache.mDownloadsLookupMemoryCache.get(userDownload));
        } finally {
            this.mLock.unlock(lockKey);
        }
    }
    
    /*
     * Deletes the extended packageform download from the SQLite database.
     *
     * @param download deleted from persistence.
     */
    public ListenableFuture<UserDownload> remove(final UserDownload download) {
        this.mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkState(REMOVE_ALLOWED_STATES.contains(download.mState), "Cannot remove a download record with state %s (%s)", download.mState, download);

        final ProfiledLock.Key lockKey = this.mLock.lock("remove");
        try {
            Preconditions.checkState(Optional.fromNullable(this.mDownloadsMemoryCache.mDownloadsLookupMemoryCache.get(download)).isPresent(), "Cannot remove an item that is not already in persistence: %s", download);

            // Removed from memory first, so reads stop seeing it while the disk delete is still
            // queued.
            this.mDownloadsMemoryCache.remove(download);

            return this.mPersistanceExecutor.submit(new DeleteDiskPersistence(download));
        } finally {
            this.mLock.unlock(lockKey);
        }
    }
    
    /*
     * Updates the mutable fields of the given download record in persistence.
     *
     * @param download download to update in persistence.
     */
    public Optional<UserDownload> update(final UserDownload download) {
        this.mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(download, "download");

        // Unlike add and remove, a disallowed state is logged and reported as absent rather than
        // thrown.
        if (!UPDATE_ALLOWED_STATES.contains(download.mState)) {
            DLog.errorf("Cannot update a download record with state %s (%s)", download.mState, download);
            return Optional.absent();
        }

        final ProfiledLock.Key lockKey = this.mLock.lock("update");
        try {
            Preconditions.checkState(contains(download), "Cannot update an item that is not already in persistence: %s", download);

            this.mDownloadsMemoryCache.update(download);

            // The future is dropped, so disk write failures never reach the caller of update.
            this.mPersistanceExecutor.submit(new UpdateDiskPersistence(download));
        } finally {
            this.mLock.unlock(lockKey);
        }

        // The caller's own object is returned once the memory cache holds it, not after the disk
        // write.
        return Optional.<UserDownload>of(download);
    }
    
    /*
     * Update the drm record of all downloads sharing the same assetId.
     * The disk write is executed asynchronously.
     *
     * @param drmAssetId The drm asset id we want to update.
     * @param newDrmRecord the new drm record
     */
    public void updateDrmRecord(final String drmAssetId, final DrmRecord newDrmRecord) {
        // Arguments are validated before the initialization check, so bad arguments fail even
        // before initialization.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(drmAssetId), "null or empty drmAsset id");
        Preconditions.checkNotNull(newDrmRecord, "newDrmRecord");

        this.mInitializationLatch.checkInitialized();

        final ProfiledLock.Key lockKey = this.mLock.lock("updateDrmRecord");
        try {
            final ImmutableSet.Builder<UserDownload> builder = new ImmutableSet.Builder<UserDownload>();
            for (final UserDownload download : getAllDownloads()) {
                final Optional<String> downloadDrmAssetId = download.mDrmAssetId;

                // Downloads without a DRM asset id are never touched.
                if (downloadDrmAssetId.isPresent() && downloadDrmAssetId.get().equals(drmAssetId)) {
                    DLog.devf("DWNLD Updating DRM record for download %s from %s to %s", download, download.mDrmRecord.orNull(), newDrmRecord);

                    // A new copy carries the record, and the memory cache is updated per download
                    // while the lock is held.
                    final UserDownload newDownload = UserDownload.newBuilder(download).setDrmRecord(Optional.<DrmRecord>of(newDrmRecord)).build();
                    this.mDownloadsMemoryCache.update(newDownload);
                    builder.add(newDownload);
                }
            }

            final ImmutableSet<UserDownload> downloadsForAssetId = builder.build();
            // No disk task is queued when no download uses this asset id.
            if (!downloadsForAssetId.isEmpty()) {
                this.mPersistanceExecutor.submit(new UpdateDrmRecordRunnable(downloadsForAssetId, drmAssetId, newDrmRecord));
            }
        } finally {
            this.mLock.unlock(lockKey);
        }
    }
}
