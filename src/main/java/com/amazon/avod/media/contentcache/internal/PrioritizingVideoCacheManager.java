/*
 * Holds the on-disk video cache's records and decides what the download work should do next. Cache
 * requests are trimmed to their first audio track, turned into new or updated records under a
 * single read/write lock, and stored, and then the download executor is told to refresh. The
 * manager registers itself as that executor's queue: getNextItem picks deletions, admitted queued
 * items, space to free or errored items to retry, and updateItem records progress, completion or
 * deletion. A one-thread scheduled executor repeatedly runs time-to-live checks and also runs
 * jittered deferred work and evictions found during queries. Eviction only marks records
 * DELETE_IMMEDIATELY; live content sessions held in the shared LiveCache are ended as their
 * records are evicted or cleared.
 */
package com.amazon.avod.media.contentcache.internal;

import android.content.Context;
import android.net.http.HttpResponseCache;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.content.urlvending.EPrivacyConsentData;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.download.Downloadable.DownloadableState;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.contentcache.CacheRecord;
import com.amazon.avod.media.contentcache.CacheRequest;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.contentcache.db.DBCachedContentPersistence;
import com.amazon.avod.media.contentcache.internal.admittance.AdmittancePolicy;
import com.amazon.avod.media.contentcache.internal.admittance.BackgroundCacheRequestAdmittancePolicy;
import com.amazon.avod.media.contentcache.internal.admittance.BooleanAndAdmittancePolicy;
import com.amazon.avod.media.contentcache.internal.admittance.DiskSpaceMonitoringAdmittancePolicy;
import com.amazon.avod.media.contentcache.internal.admittance.ForegroundApplicationAdmittancePolicy;
import com.amazon.avod.media.contentcache.internal.admittance.LiveCacheAdmittancePolicy;
import com.amazon.avod.media.contentcache.internal.admittance.RecordCountingAdmittancePolicy;
import com.amazon.avod.media.contentcache.internal.executor.DownloadExecutor;
import com.amazon.avod.media.contentcache.internal.queueing.DefaultQueueingPolicy;
import com.amazon.avod.media.contentcache.internal.retry.AttemptBasedRetryPolicy;
import com.amazon.avod.media.downloadservice.internal.DownloadServiceConfig;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.perf.DownloadMarkers;
import com.amazon.avod.perf.Extra;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.Profiler.TraceLevel;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.playback.perf.config.PlaybackPerfConfig;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.pmet.WhisperCacheMetrics;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;
import com.amazon.avod.qos.reporter.internal.StandaloneEventReporter;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Entry point for external calls to the cache. It queues cache requests, decides which records
 * are admitted, evicted or retried, and expires records whose time to live has passed.
 */
public class PrioritizingVideoCacheManager implements VideoCacheManager, DownloadQueue {

    /**
     * Guards every persistence read-modify-write in this class. Reentrancy is required:
     * getNextItem holds the write lock while calling itself, findErrored and updateItem, which all
     * take it again.
     */
    public final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
    public final CachedContentPersistence mPersistence;
    /**
     * Only its config is read, to decide whether unowned content may be cached.
     */
    public final DefaultQueueingPolicy mQueueingPolicy;
    /**
     * Asked once per queued item in getNextItem; the ordinal of its answer selects the branch
     * there.
     */
    public final AdmittancePolicy mAdmittancePolicy;
    /**
     * Only its config is read here, for the separate on-demand and live attempt limits used in
     * findErrored.
     */
    public final AttemptBasedRetryPolicy mRetryPolicy;
    public final CacheConfig mConfig;
    public final JitterCacheConfig mJitterCacheConfig;
    public final ContentStore mContentStore;
    public final StandaloneEventReporter mStandaloneEventReporter;
    public final ScheduledExecutorService mExecutor;
    /**
     * These five flags are read once in the constructor, so later changes to the underlying config
     * values have no effect on this instance.
     */
    public final boolean mIsRecordExpiryValidationEnabled;
    public final boolean mIsEPrivacyConsentValidationEnabled;
    public final boolean mShareOfflineKeyId;
    public final boolean mShouldAllowEvictionDuringPlayback;
    public final boolean mIsValidateRecordStateEnabled;
    public final PlaybackNativeLibrariesLoader mLibrariesLoader;
    /**
     * Source of the random jitter delay in scheduleDeferredExecution.
     */
    public final Random mRandom;
    /**
     * Measures the time since the last cache metrics report and also serves as the monitor that
     * serializes tryReportCacheMetrics.
     */
    public final Stopwatch mStopwatch;
    public final SmoothStreamingPlaybackConfig mSmoothStreamingPlaybackConfig;
    public final Context mAppContext;
    public final PlaybackPmetMetricReporter mPlaybackPmetMetricReporter;
    public final BaseDrmSystem mBaseDrmSystem;
    public final DownloadExecutor mDownloadExecutor;
    /**
     * Used only to format timestamps inside log lines and eviction notes.
     */
    public final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

    /**
     * True while a deferred execution is scheduled and not yet finished, so at most one is pending
     * at a time.
     */
    public final AtomicBoolean mCacheDelayedTaskSet = new AtomicBoolean(false);
    /**
     * Reschedules itself after each check, so on-demand expiry runs forever at the configured
     * frequency; the frequency is read again on every run. Because rescheduling comes after the
     * check, an exception thrown by the check ends the cycle.
     */
    public final Runnable mVodExpiredRecordCheckRunnable = new Runnable() {
        @Override
        public void run() {
            checkForExpiredRecords(ContentSessionType.CONTENT_CACHE);
            final long expirationCheckFrequencyMs = mConfig.mExpirationCheckFrequency.getValue().getTotalMilliseconds();
            mExecutor.schedule(this, expirationCheckFrequencyMs, TimeUnit.MILLISECONDS);
        }
    };
    /**
     * Same self-rescheduling loop for live records, using the live frequency; the constructor
     * starts it only when the periodic live expiry check is enabled.
     */
    public final Runnable mLiveExpiredRecordCheckRunnable = new Runnable() {
        @Override
        public void run() {
            checkForExpiredRecords(ContentSessionType.LIVE_CACHE);
            final long expirationCheckFrequencyMs = mConfig.mLiveExpirationCheckFrequency.getValue().getTotalMilliseconds();
            mExecutor.schedule(this, expirationCheckFrequencyMs, TimeUnit.MILLISECONDS);
        }
    };
    /**
     * Run by scheduleDeferredExecution after the jitter delay to wake the download executor.
     */
    public final Runnable mDelayCacheExecutionRunnable = new Runnable() {
        @Override
        public void run() {
            mDownloadExecutor.refreshCurrentTask();
            // Should be after executor.refreshCurrentTask() to make sure nobody resets
            // mCacheDelayedTaskSet before it has finished running.
            mCacheDelayedTaskSet.set(false);
        }
    };
    /**
     * Shared live session store; evict and clearLiveCache end its sessions.
     */
    public final LiveCache mLiveCache;

    /**
     * Key of the profiler trace for the current write-lock hold; set by acquireWriteLock and
     * cleared by releaseWriteLock.
     */
    @Nullable
    public TraceKey mWriteLockTraceKey = null;

    /**
     * Key of the profiler trace for a read-lock hold in queryFor; cleared by releaseReadLock.
     */
    @Nullable
    public TraceKey mReadLockTraceKey = null;

    /**
     * Builds all collaborators itself apart from the injected platform objects, starts the expiry
     * loops and the download executor, and may install the HTTP response cache. Several
     * collaborators come from process-wide singletons.
     */
    public PrioritizingVideoCacheManager(@Nonnull final BaseDrmSystem baseDrmSystem,
                                         @Nonnull final Context appContext,
                                         @Nonnull final ContentSessionFactory contentSessionFactory,
                                         @Nonnull final FileSystem fileSystem,
                                         @Nonnull final ContentStore contentStore,
                                         @Nonnull final QoSEventManagerFactory qosEventManagerFactory,
                                         @Nonnull final ContentUrlFetcher contentUrlFetcher,
                                         @Nonnull final QosEventReporterFactory qosEventReporterFactory,
                                         @Nonnull final PlaybackNativeLibrariesLoader librariesLoader,
                                         @Nonnull final RendererSchemeController rendererSchemeController,
                                         @Nonnull final ClientCacheConfig clientCacheConfig) {
        final CacheConfig config = CacheConfig.INSTANCE;
        final JitterCacheConfig jitterCacheConfig = JitterCacheConfig.INSTANCE;
        final DBCachedContentPersistence persistence = new DBCachedContentPersistence(appContext);
        // A random UUID suffix gives each manager instance its own reporter name for eviction and
        // metrics events.
        final StandaloneEventReporter standaloneEventReporter = qosEventReporterFactory.newStandaloneEventReporter(String.format(
                Locale.US,
                "CacheEviction%s",
                UUID.randomUUID().toString()));
        final LiveCache liveCache = LiveCache.SingletonHolder.INSTANCE;
        // The executor shares the same LiveCache instance as this manager, so sessions it creates
        // are the ones evict and clearLiveCache end.
        final DownloadExecutor downloadExecutor = new DownloadExecutor(
                baseDrmSystem,
                contentStore,
                contentSessionFactory,
                "AIV.Player.VideoCacheManager_DownloadExecutor",
                qosEventManagerFactory,
                contentUrlFetcher,
                rendererSchemeController,
                liveCache);
        // A single thread runs the expiry loops, the deferred execution and the evictions
        // scheduled from validateRecordExpiry one at a time.
        final ScheduledExecutorBuilder executorBuilder =
                ScheduledExecutorBuilder.newBuilder("AIV.Player.VideoCacheManager_CacheExpiryExecutor");
        executorBuilder.withFixedThreadPoolSize(1);
        executorBuilder.withProfilerTraceLevel(TraceLevel.DEBUG);
        final SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig = SmoothStreamingPlaybackConfig.INSTANCE;
        final PlaybackPmetMetricReporter playbackPmetMetricReporter = PlaybackPmetMetricReporter.SingletonHolder.INSTANCE;

        mPersistence = persistence;
        mQueueingPolicy = new DefaultQueueingPolicy(config);
        // Five checks are combined into one policy: foreground state, record count, disk space,
        // background request jitter and live cache state. Each sees the same record passed to
        // canAdmit.
        mAdmittancePolicy = new BooleanAndAdmittancePolicy(
                ImmutableList.of(
                        new ForegroundApplicationAdmittancePolicy(appContext),
                        new RecordCountingAdmittancePolicy(config, persistence),
                        new DiskSpaceMonitoringAdmittancePolicy(
                                config,
                                persistence,
                                fileSystem,
                                clientCacheConfig),
                        new BackgroundCacheRequestAdmittancePolicy(jitterCacheConfig),
                        new LiveCacheAdmittancePolicy(liveCache)));
        mRetryPolicy = new AttemptBasedRetryPolicy(config);
        mConfig = config;
        mJitterCacheConfig = jitterCacheConfig;
        mContentStore = contentStore;
        mStandaloneEventReporter = standaloneEventReporter;
        mExecutor = executorBuilder.build();

        // A zero delay runs the first on-demand expiry check right away on the executor thread;
        // the runnable then keeps itself scheduled.
        mExecutor.schedule(mVodExpiredRecordCheckRunnable, 0, TimeUnit.MILLISECONDS);
        // The live loop is started only if enabled at construction; turning the flag on later does
        // not start it.
        if (mConfig.mIsLiveCachePeriodicExpiryCheckEnabled.getValue().booleanValue()) {
            mExecutor.schedule(mLiveExpiredRecordCheckRunnable, 0, TimeUnit.MILLISECONDS);
        }

        // Snapshot of the feature flags that queryFor and getNextItem consult on every call.
        mIsRecordExpiryValidationEnabled = mConfig.mIsRecordExpiryValidationEnabled.getValue().booleanValue();
        mIsEPrivacyConsentValidationEnabled = mConfig.mIsEPrivacyConsentValidationEnabled.getValue().booleanValue();
        mShareOfflineKeyId = mConfig.mShareOfflineKeyId.getValue().booleanValue();
        mShouldAllowEvictionDuringPlayback = mConfig.mShouldAllowEvictionDuringPlayback.getValue().booleanValue();
        mIsValidateRecordStateEnabled = mConfig.mIsValidateRecordStateEnabled.getValue().booleanValue();
        mLibrariesLoader = librariesLoader;
        mRandom = new Random();
        mStopwatch = Stopwatch.createUnstarted(Tickers.ANDROID_TICKER);
        mLiveCache = checkNotNull(liveCache, "liveCache");
        mSmoothStreamingPlaybackConfig = checkNotNull(smoothStreamingPlaybackConfig, "smoothStreamingPlaybackConfig");
        mAppContext = checkNotNull(appContext, "appContext");
        mPlaybackPmetMetricReporter = checkNotNull(playbackPmetMetricReporter, "playbackPmetMetricReporter");
        mBaseDrmSystem = checkNotNull(baseDrmSystem, "baseDrmSystem");

        mDownloadExecutor = checkNotNull(downloadExecutor, "downloadExecutor");
        // The manager is installed as the executor's queue before the executor is started, so the
        // executor has a queue from its first run.
        mDownloadExecutor.mDownloadQueue = this;
        mDownloadExecutor.startIfNotRunning();

        // Runs last because it reads mAppContext, which is assigned above.
        enableDownloadServiceHttpResponseCache();
    }

    @Override
    public void cacheTitle(@Nonnull final CacheRequest request) {
        final TraceKey mtk = Profiler.beginTrace(TraceLevel.CRITICAL, "PrioritizingVideoCacheManager.cacheTitle");

        // Work with a request trimmed to the first audio track
        final CacheRequest trimmedRequest = request.trimToFirstAudioTrack();

        // Lookup, update and store of the record happen as one step under the write lock, so
        // concurrent requests for the same spec cannot both create a record.
        acquireWriteLock();
        try {
            final WritableCacheRecord cacheRecord = prepareRecordForRequest(trimmedRequest);
            // Emits a perf marker only when perf logging is enabled and the record is already
            // completed and fully cached.
            triggerPerfLogging(cacheRecord);
            // The prepared record is not stored by prepareRecordForRequest; this put is what makes
            // a new or changed record visible to the executor.
            mPersistence.putRecord(cacheRecord);
        } finally {
            releaseWriteLock();
        }

        // The executor is refreshed after the lock is released so it sees the stored record.
        mDownloadExecutor.refreshCurrentTask();

        Profiler.endTrace(mtk);
    }

    /**
     * Treats the list as the complete set of wanted titles: every listed request is queued or
     * updated, and every other persisted record is tombstoned. An empty list therefore tombstones
     * every record not already tombstoned or marked for deletion.
     */
    @Override
    public void cacheTitleList(@Nonnull final ImmutableList<CacheRequest> requests) {
        final TraceKey mtk = Profiler.beginTrace(TraceLevel.CRITICAL, "PrioritizingVideoCacheManager.cacheTitleList");

        // Trimming happens before the lock is taken so the set of requested specs matches the
        // trimmed specs stored in records.
        final ImmutableList.Builder<CacheRequest> trimmedRequestsBuilder = new ImmutableList.Builder<>();
        for (final CacheRequest request : requests) {
            trimmedRequestsBuilder.add(request.trimToFirstAudioTrack());
        }
        final ImmutableList<CacheRequest> trimmedRequests = trimmedRequestsBuilder.build();

        final ImmutableList<WritableCacheRecord> updatedRecords;
        acquireWriteLock();
        try {
            // Filled with the specs of the prepared records rather than the requests, because new
            // records get a changed duration and quality; comparing against persisted specs needs
            // those same values.
            final Set<VideoSpecification> requestedSpecs = new HashSet<>();
            final ImmutableList.Builder<WritableCacheRecord> recordsToUpdateBuilder = new ImmutableList.Builder<>();

            for (final CacheRequest request : trimmedRequests) {
                final WritableCacheRecord cacheRecord = prepareRecordForRequest(request);
                recordsToUpdateBuilder.add(cacheRecord);
                requestedSpecs.add(cacheRecord.mSpecification);
            }

            // Records that are no longer requested get tombstoned; db writes are deferred into a single batch
            final List<WritableCacheRecord> persistedRecords = mPersistence.getAllRecords();
            // Example: persisted A, B, C and requested A, D gives prepared A and D, then B and C
            // tombstoned, a built list of A, D, B, C, and a stored batch of C, B, D, A.
            for (final WritableCacheRecord record : persistedRecords) {
                if (!requestedSpecs.contains(record.mSpecification)) {
                    final DownloadableState currentState = record.mState;

                    // Records already tombstoned or marked for immediate deletion keep their state
                    // and are not rewritten; a record marked for deletion is never weakened back
                    // to tombstoned.
                    if (currentState != DownloadableState.TOMBSTONED && currentState != DownloadableState.DELETE_IMMEDIATELY) {
                        logRecordUpdate(record, DownloadableState.TOMBSTONED);
                        record.mState = DownloadableState.TOMBSTONED;

                        recordsToUpdateBuilder.add(record);
                    }
                }
            }
            updatedRecords = recordsToUpdateBuilder.build();
            // Nothing is written and the executor is not refreshed when no record was prepared or
            // changed.
            if (!updatedRecords.isEmpty()) {
                // Records are written in reverse order
                mPersistence.putRecordBatch(updatedRecords.reverse());
            }
        } finally {
            releaseWriteLock();
        }

        if (!updatedRecords.isEmpty()) {
            mDownloadExecutor.refreshCurrentTask();
        }

        Profiler.endTrace(mtk);
    }

    /**
     * Removes every record and then all content-cache content in one write-locked step; live
     * sessions are left alone and are handled by clearLiveCache.
     */
    @Override
    public void clearCache() {
        // Reports metrics even if the interval has not elapsed, so the record count and size are
        // captured before they are wiped.
        tryReportCacheMetrics(true);

        acquireWriteLock();
        try {
            DLog.logf("Evicting all records and content from the cache.");
            final List<WritableCacheRecord> records = mPersistence.getAllRecords();
            for (final WritableCacheRecord record : records) {
                mPersistence.deleteRecord(record);
            }
            // The refresh happens while the records are already gone, so the executor cannot pick
            // one of them up again.
            mDownloadExecutor.refreshCurrentTask();
            mContentStore.deleteAllContent(ContentSessionType.CONTENT_CACHE, null);
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Works only on the LiveCache under its own mutex and does not take mLock. Each cached session
     * is ended with true and the map is emptied. The prepared title is dropped only when andUnlock
     * is set, and pending time-to-live eviction tasks are cancelled with interruption only when
     * that eviction mode is enabled.
     */
    @Override
    public void clearLiveCache(final boolean andUnlock) {
        final LiveCache liveCache = mLiveCache;
        synchronized (liveCache.mMutex) {
            DLog.logf("LiveCache: clearCache unlock: %s", andUnlock);
            for (final Map.Entry<String, ContentSession> entry : liveCache.mCachedSessions.entrySet()) {
                liveCache.logLiveCacheOperation("clearCache ending session", entry.getKey());
                entry.getValue().end(true);
            }
            if (andUnlock) {
                liveCache.logLiveCacheOperation("clearCache unlocking prepared title", liveCache.mPreparedTitleId);
                liveCache.mPreparedTitleId = null;
            }
            liveCache.mCachedSessions.clear();
            if (liveCache.mIsTimeToLiveEvictionEnabled) {
                for (final ScheduledFuture<?> future : liveCache.mPendingEvictionTasks.values()) {
                    future.cancel(true);
                }
                liveCache.mPendingEvictionTasks.clear();
            }
        }
    }

    /**
     * Evicts records of the given session type whose download time is older than now minus the
     * time to live. For example, a 24-hour time to live checked at 12:00 evicts everything
     * downloaded before 12:00 the day before. The first pass does not look at the aux cache key,
     * so records that have one are also evicted once they are older than the standard time to
     * live. No lock is held here; evict takes the write lock for each record.
     */
    public void checkForExpiredRecords(@Nonnull final ContentSessionType sessionType) {
        checkNotNull(sessionType, "sessionType");

        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Formatted only for the eviction note; the cutoff itself is computed from the calendar
        // below.
        final String currentTime = mDateFormat.format(calendar.getTime());
        // Any type other than CONTENT_CACHE uses the live time to live.
        final TimeSpan timeToLive = (sessionType == ContentSessionType.CONTENT_CACHE ?
                mConfig.mTimeToLive.getValue() :
                mConfig.mLiveTimeToLive.getValue());

        calendar.setTimeInMillis(calendar.getTimeInMillis() - timeToLive.getTotalMilliseconds());

        final List<WritableCacheRecord> expiredContentRecords = mPersistence.getAllRecordsOfTypeDownloadedBefore(
                calendar.getTime(), sessionType);

        for (final WritableCacheRecord expiredContentRecord : expiredContentRecords) {
            final AudioVideoUrls avUrls = expiredContentRecord.mAudioVideoUrls;
            // Records without urls are still evicted; their note shows the literal text null as
            // the encode id.
            final String encodeId = avUrls != null ? String.valueOf(avUrls.mEncodeId) : "null";
            final String note = String.format(Locale.US, "encodeId: %s, Download time: %s, Current time: %s", encodeId,
                    mDateFormat.format(expiredContentRecord.mDownloadTime), currentTime);
            DLog.logf("TTL %s reached. Record getting evicted %s", timeToLive, note);

            evict(
                    expiredContentRecord.mSpecification,
                    WhisperCacheMetrics.CacheEviction.TTL_EXPIRE,
                    note);
        }

        // Only on-demand records get a second pass with the separate time to live for records
        // whose urls carry a non-empty aux cache key.
        if (sessionType == ContentSessionType.CONTENT_CACHE) {
            final Calendar calendar1 = Calendar.getInstance();
            calendar1.setTime(new Date());
            final String currentTime1 = mDateFormat.format(calendar1.getTime());
            final TimeSpan auxTtl = mConfig.mTimeToLiveForAuxillaryEnabledContents.getValue();
            calendar1.setTimeInMillis(calendar1.getTimeInMillis() - auxTtl.getTotalMilliseconds());

            final List<WritableCacheRecord> auxExpiredRecords = mPersistence.getAllRecordsOfTypeDownloadedBefore(
                    calendar1.getTime(), sessionType);

            for (final WritableCacheRecord record : auxExpiredRecords) {
                final AudioVideoUrls audioVideoUrls = record.mAudioVideoUrls;
                // Records without urls or with an empty aux key are skipped in this pass; only the
                // first pass above can evict them.
                if (audioVideoUrls != null && !Strings.isNullOrEmpty(audioVideoUrls.mAuxCacheKey)) {
                    final String encodeId = String.valueOf(record.mAudioVideoUrls.mEncodeId);

                    final String note = String.format(Locale.US, "EncodeId: %s, Download time: %s, Current time: %s", encodeId,
                            mDateFormat.format(record.mDownloadTime), currentTime1);
                    DLog.logf("TTL %s reached. Record getting evicted %s", auxTtl, note);

                    evict(
                            record.mSpecification,
                            WhisperCacheMetrics.CacheEviction.TTL_EXPIRE,
                            note);
                }
            }
        }
    }

    /**
     * Marks every record for the trimmed spec, across all start times, as DELETE_IMMEDIATELY and
     * ends any live session for them. The executor then performs the deletion. A QoS event and an
     * eviction timer metric are reported even when no record matched.
     */
    @Override
    public void evict(@Nonnull final VideoSpecification multiSpec,
                      @Nonnull final WhisperCacheMetrics.CacheEviction evictionReason,
                      @Nullable final String note) {
        checkNotNull(multiSpec, "multiSpec");
        checkNotNull(evictionReason, "evictionReason");

        // Records are stored under single-track specs, so a multi-track spec has to be trimmed the
        // same way to match them.
        final VideoSpecification spec = multiSpec.trimToFirstAudioTrack();
        Date earliestDownload = null;

        acquireWriteLock();
        try {
            // Ignoring the start time gathers every time window cached for this title and track,
            // so all of them are evicted together.
            final List<WritableCacheRecord> records = mPersistence.getRecordsIgnoringStartTime(spec);
            for (final WritableCacheRecord record : records) {
                // A live record's session is popped from the LiveCache and ended here, so playback
                // data for an evicted title is not kept alive.
                if (record.getSessionType() == ContentSessionType.LIVE_CACHE) {
                    // End the live content session of a record that is being evicted
                    final ContentSession contentSession = mLiveCache.popFromCache(record.mSpecification.mTitleId);
                    if (contentSession != null) {
                        DLog.logf("LiveCache terminating content session as the record is being evicted %s", record);
                        contentSession.end(true);
                    }
                }

                // The loop keeps the earliest non-null download time. A null time is kept only
                // while nothing earlier has been seen: for times null, 10:00, 09:00 the value goes
                // null, 10:00, 09:00; for 10:00, null it stays 10:00.
                final Date recordDownloadTime = record.mDownloadTime;
                // Store the earliest download date for the records
                if (earliestDownload == null || recordDownloadTime != null && earliestDownload.after(recordDownloadTime)) {
                    earliestDownload = recordDownloadTime;
                }

                // The record is deleted later by the download executor
                record.mState = DownloadableState.DELETE_IMMEDIATELY;
                // Storing the record at once means getNextItem can hand it out as a deletion after
                // the refresh below.
                mPersistence.putRecord(record);
            }
        } finally {
            releaseWriteLock();
        }

        mDownloadExecutor.refreshCurrentTask();

        final MetricsBuilder metricsBuilder = mStandaloneEventReporter.createMetricsBuilder();
        metricsBuilder.titleId = multiSpec.mTitleId;
        metricsBuilder.eventSubtype = evictionReason.mQosString;
        metricsBuilder.note = note;
        mStandaloneEventReporter.reportMetric(QOSEventName.WhisperCache.name(), metricsBuilder);

        // Minutes between now and the earliest download, or 0 when no record had a download time;
        // abs keeps the value positive even if the stored time is later than now. A record
        // downloaded 90 minutes ago gives 90.
        long evictionTime = 0;
        if (earliestDownload != null) {
            final Date currentDate = new Date();
            evictionTime = TimeUnit.MILLISECONDS.toMinutes(Math.abs(currentDate.getTime() - earliestDownload.getTime()));
        }

        mPlaybackPmetMetricReporter.reportCacheEvictionTimerMetric(evictionReason, evictionTime);
    }

    /**
     * Returns the best cached record for the spec's title, track and start time, or null. The read
     * lock lets queries run alongside each other while excluding writers. Null is also returned
     * for an expired record, a record whose ePrivacy consent differs from the request, or, when
     * state validation is on and requested, a record that is neither COMPLETED nor QUEUED.
     */
    @Override
    @Nullable
    public CacheRecord queryFor(@Nonnull final VideoSpecification videoSpecification, final boolean shouldValidateRecordState) {
        checkNotNull(videoSpecification, "VideoSpecification");
        WritableCacheRecord cacheRecord = null;
        final TraceKey tk = Profiler.beginTrace(TraceLevel.CRITICAL, "PrioritizingVideoCacheManager.queryFor");

        if (videoSpecification.mAudioTrackIds.size() > 1) {
            DLog.warnf("Trimming %s to one track.", videoSpecification);
        }

        // Only the first audio track is used for the lookup, matching how cacheTitle and evict
        // store and find records.
        final VideoSpecification spec = videoSpecification.trimToFirstAudioTrack();
        mLock.readLock().lock();
        mReadLockTraceKey = Profiler.beginTrace(TraceLevel.CRITICAL, "PrioritizingVideoCacheManager.readLock");
        try {
            // Fetch all records associated with the ASIN and language combination
            final List<WritableCacheRecord> records = mPersistence.getRecordsIgnoringStartTime(spec);
            // First search for a cached record that starts at the same time as our request
            final TimeSpan startTime = spec.mStartTime;
            // A record that begins exactly at the start time wins at once. Otherwise the last
            // record whose window [start, start + duration) contains the start time wins, else the
            // first record. With R1 [0,10), R2 [5,15) and R3 [20,30), a query at 7 picks R2 and a
            // query at 40 picks R1.
            for (final WritableCacheRecord record : records) {
                // Check if there is a record which begins with the time being queried.
                if (record.beginsAtTimestamp(startTime)) {
                    cacheRecord = record;
                    break;
                }

                final TimeSpan recordStartTime = record.mSpecification.mStartTime;
                final TimeSpan recordEndTime = TimeSpan.add(recordStartTime, record.mSpecification.mDuration);
                final Range<TimeSpan> neededRange = Range.closedOpen(recordStartTime, recordEndTime);

                // The cacheRecord == null test makes the first record the fallback when no window
                // contains the start time.
                if (neededRange.contains(startTime) || cacheRecord == null) {
                    // If there is no matching record then the first record found will be given.
                    cacheRecord = record;
                }
            }

            if (cacheRecord != null) {
                // Fills in urls, download time and possibly the offline key id from sibling
                // records on the in-memory object only; nothing is written back to persistence
                // here.
                resolveRecordUrlAndOfflineKeyId(cacheRecord, records, mShareOfflineKeyId);

                // validateRecordExpiry also schedules an eviction for an expired record, so a null
                // result here is followed by cleanup on the executor thread.
                if ((mIsRecordExpiryValidationEnabled && validateRecordExpiry(cacheRecord)) ||
                        (mIsEPrivacyConsentValidationEnabled && !(validateEPrivacyConsent(cacheRecord, spec)))) {
                    // If the cached record exists past its life then return null.
                    cacheRecord = null;
                } else if (mIsValidateRecordStateEnabled && shouldValidateRecordState) {
                    final DownloadableState state = checkNotNull(cacheRecord, "record").mState;
                    // QUEUED still passes because it covers records that completed earlier and
                    // were set back to QUEUED by a later request.
                    if (state != DownloadableState.COMPLETED && state != DownloadableState.QUEUED) {
                        cacheRecord = null;
                    }
                }
            }
        } finally {
            // Releases the read lock and ends the lock trace even when the lookup throws.
            releaseReadLock();
            Profiler.endTrace(tk);
        }
        return cacheRecord;
    }

    // Installs the platform HttpResponseCache for the download service when it is enabled and OkHttp is not used
    private void enableDownloadServiceHttpResponseCache() {
        // Installs the platform HttpResponseCache only when the response cache is enabled and the
        // other HTTP stack is not selected in the config.
        final DownloadServiceConfig downloadServiceConfig = DownloadServiceConfig.INSTANCE;
        if (downloadServiceConfig.isHttpResponseCacheEnabled()
                && !downloadServiceConfig.isOkHttpForDownloadServiceEnabled()) {
            try {
                // The cache directory is under the app's cache dir, so the system may clear it
                // when storage is low.
                final File httpCacheDir = new File(mAppContext.getCacheDir(), "DownloadServiceHttpResponseCache");
                final long httpCacheSize = DataUnit.MEGABYTES.toBytes(downloadServiceConfig.getHttpResponseCacheSizeMB());
                // HttpResponseCache.install sets the process-wide default response cache, so it
                // also applies to other HttpURLConnection users in the process.
                HttpResponseCache.install(httpCacheDir, httpCacheSize);
                DLog.logf("PrioritizingVideoCacheManager HttpResponseCache successfully installed at: %s maxSizeBytes: %s",
                        httpCacheDir, httpCacheSize);
            } catch(final IOException ioexception) {
                // A failed install is only logged; construction of the manager continues without
                // the response cache.
                DLog.warnf("PrioritizingVideoCacheManager HttpResponseCache installation failed: %s", ioexception);
            }
        }
    }

    /**
     * Fills in missing audio/video urls and, if requested, a missing offline key id from other records.
     *
     * @param accreditedRecord the record being resolved
     * @param allRecords all records available for a particular VideoSpecification
     * @param shouldShareOfflineKeyId whether the offline key id may be taken from another record
     * @return the resolved record
     */
    public static WritableCacheRecord resolveRecordUrlAndOfflineKeyId(final WritableCacheRecord accreditedRecord, final List<WritableCacheRecord> allRecords,
                                                                      final boolean shouldShareOfflineKeyId) {
        // If audioVideoUrls is null and another record has them, share them with accreditedRecord
        if (accreditedRecord.mAudioVideoUrls == null) {
            // The urls and their download time are copied together from the first sibling that has
            // urls, so time-to-live checks measure the age of the content those urls refer to. If
            // no sibling has urls, nothing changes.
            for (final WritableCacheRecord record : allRecords) {
                if (record.mAudioVideoUrls != null) {
                    accreditedRecord.mAudioVideoUrls = record.mAudioVideoUrls;
                    accreditedRecord.mDownloadTime = record.mDownloadTime;
                    break;
                }
            }
        }

        // Take the first available offline key id from another record
        if (shouldShareOfflineKeyId && accreditedRecord.mOfflineKeyId == null) {
            // Runs only when sharing is enabled and the key id is missing; the first sibling with
            // a non-null key id supplies it.
            for (final WritableCacheRecord record : allRecords) {
                if (record.mOfflineKeyId != null) {
                    accreditedRecord.mOfflineKeyId = record.mOfflineKeyId;
                    break;
                }
            }
        }

        // The same object that was passed in, changed in place.
        return accreditedRecord;
    }

    /**
     * Called by getNextItem when no record is QUEUED, while its write lock is held. The
     * highest-priority errored record is either queued again with one more attempt or made
     * NOT_DOWNLOADABLE, and then selection starts over. Each round either raises an attempt count
     * or moves a record out of ERRORED, so the recursion ends.
     */
    public final Downloadable findErrored() {
        DLog.logf("PrioritizingVideoCacheManager - Empty queue.");
        //If nothing is available, see if there's anything we should retry.
        final WritableCacheRecord erroredItem = mPersistence.getRecordByState(DownloadableState.ERRORED,
                CachedContentPersistence.PriorityOrder.MAX);
        // Returning null tells the caller there is no work at all.
        if (erroredItem == null) {
            //Nothing left to do.
            return null;
        } else {
            // Live and on-demand records have separate attempt limits.
            final int maxNumberOfTries = erroredItem.getSessionType() == ContentSessionType.LIVE_CACHE
                    ? mRetryPolicy.mConfig.getLiveMaxNumberOfTries()
                    : mRetryPolicy.mConfig.getMaxNumberOfTries();
            // With a limit of 3, a record at 2 attempts is queued again as attempt 3, and a record
            // at 3 attempts becomes NOT_DOWNLOADABLE.
            if (erroredItem.getNumberOfAttempts() < maxNumberOfTries) {
                erroredItem.mAttempts++;
                erroredItem.mState = DownloadableState.QUEUED;
                mPersistence.putRecord(erroredItem);
            } else {
                // Goes through updateItem for logging and the metrics check; with no session and
                // an absent key, only the state changes, and a tombstoned record would be left as
                // it is.
                updateItem(erroredItem, DownloadableState.NOT_DOWNLOADABLE, null, Optional.<String>absent(), null, 0);
            }

            // The recursive call sees the record just queued again, or moves on to the next
            // errored record.
            return getNextItem();
        }
    }

    /**
     * Picks the next piece of work under the write lock, in this order: a record marked for
     * deletion, then the highest-priority QUEUED record if admitted, and otherwise an errored
     * record to retry. A null result means there is nothing to do now, for example when the queued
     * item is deferred or not admitted.
     */
    public Downloadable getNextItem() {
        acquireWriteLock();
        try {
            Downloadable result = null;
            // Records marked for deletion are only handed out while DRM playback is inactive,
            // unless eviction during playback is allowed by config
            if (mShouldAllowEvictionDuringPlayback || !mBaseDrmSystem.isPlaybackActive()) {
                // Deletions come before downloads so evicted content is removed before new content
                // is fetched.
                result = mPersistence.getRecordByState(DownloadableState.DELETE_IMMEDIATELY, CachedContentPersistence.PriorityOrder.MAX);

                if (result != null) {
                    return result;
                }
            }

            final WritableCacheRecord item = mPersistence.getRecordByState(DownloadableState.QUEUED, CachedContentPersistence.PriorityOrder.MAX);
            // No queued work is left, so retries of errored records are considered.
            if (item == null) {
                return findErrored();
            }

            // The admittance result is handled by its ordinal
            final int admitResult = mAdmittancePolicy.canAdmit(item).ordinal();
            // Ordinal 0 admits the item; ordinals 2 and 3 try to free space; ordinal 4 defers; any
            // other ordinal, including 1, leaves the result null.
            switch (admitResult) {
                case 0:
                    // If the urls or the offline key are missing, try to get them from the database first
                    if (item.mAudioVideoUrls == null || item.mOfflineKeyId == null) {
                        // Admitted items are given urls and a key id from sibling records in
                        // memory, so the download may start without fetching them again.
                        final List<WritableCacheRecord> records = mPersistence.getRecordsIgnoringStartTime(item.mSpecification);
                        resolveRecordUrlAndOfflineKeyId(item, records, mShareOfflineKeyId);
                    }
                    result = item;
                    break;
                case 2:
                case 3:
                    // The lowest-priority tombstoned record is handed out instead of the queued
                    // item, so space is freed before the download. The queued item stays QUEUED
                    // for a later call.
                    final WritableCacheRecord tombstonedRecord = mPersistence.getRecordByState(DownloadableState.TOMBSTONED, CachedContentPersistence.PriorityOrder.MIN);
                    if (tombstonedRecord != null) {
                        // A record that has no download time is still handed out, but no eviction
                        // timer is reported for it.
                        if (tombstonedRecord.mDownloadTime != null) {
                            final Date currentDate = new Date();
                            // Minutes from download to now, reported as a cache-full eviction;
                            // downloaded three hours ago gives 180.
                            long evictionTime = tombstonedRecord.mDownloadTime.getTime();
                            evictionTime = currentDate.getTime() - evictionTime;
                            evictionTime = TimeUnit.MILLISECONDS.toMinutes(evictionTime);
                            mPlaybackPmetMetricReporter.reportCacheEvictionTimerMetric(WhisperCacheMetrics.CacheEviction.CACHE_FULL, evictionTime);
                        }
                        result = tombstonedRecord;
                    } else {
                        // With no tombstoned record, the lowest-priority completed record is a
                        // candidate for replacement.
                        final WritableCacheRecord lowestPriorityRecord = mPersistence.getRecordByState(DownloadableState.COMPLETED, CachedContentPersistence.PriorityOrder.MIN);
                        // Ties replace the completed record too. With a queued priority of 5, a
                        // completed record at 3 or 5 is tombstoned, while one at 7 is kept and the
                        // result stays null.
                        if (lowestPriorityRecord != null && item.getPriority() >= lowestPriorityRecord.getPriority()) {
                            // Mark the lowest priority record as tombstoned and look for the
                            // next item again, which will then find the tombstoned record.
                            updateItem(
                                    lowestPriorityRecord,
                                    DownloadableState.TOMBSTONED,
                                    null,
                                    Optional.fromNullable(lowestPriorityRecord.mOfflineKeyId),
                                    null,
                                    0);
                            // The recursive call normally finds the record just tombstoned; each
                            // round tombstones one completed record, so the COMPLETED set shrinks
                            // until the loop stops.
                            result = getNextItem();
                        }
                    }
                    break;
                // Schedules at most one jittered wake-up; the item stays QUEUED and the result
                // stays null.
                case 4:
                    scheduleDeferredExecution();
                    break;
                default:
                    break;
            }
            return result;
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Builds or updates the record for one request without storing it; callers hold the write lock
     * and store the result. The state is QUEUED, NOT_DOWNLOADABLE, or COMPLETED for an existing
     * record that needs no new download.
     */
    public final WritableCacheRecord prepareRecordForRequest(@Nonnull final CacheRequest request) {
        final VideoSpecification videoSpec = request.mVideoSpec;
        final boolean shouldBlockUnownedContent =
                mQueueingPolicy.mConfig.mShouldBlockCachingOfUnownedContent.getValue().booleanValue();
        // Unowned content other than trailers is not downloadable while blocking is enabled
        final boolean isDownloadable = !shouldBlockUnownedContent
                || request.mVideoSpec.isTrailer()
                || request.mIsEntitledToWatch;
        // Blocking applies only to unowned non-trailers: with blocking on, a trailer or an
        // entitled request is still queued.
        DownloadableState newState = isDownloadable ? DownloadableState.QUEUED : DownloadableState.NOT_DOWNLOADABLE;

        final WritableCacheRecord existingRecord;
        // For live content the first record found ignoring start time is reused, so requests with
        // any start time update the same record.
        if (ContentType.isLive(videoSpec.mContentType)) {
            final List<WritableCacheRecord> records = mPersistence.getRecordsIgnoringStartTime(videoSpec);
            existingRecord = records.isEmpty() ? null : records.get(0);
        } else {
            existingRecord = mPersistence.getRecordForSpec(videoSpec);
        }

        if (existingRecord != null) {
            // A completed, licensable on-demand record stays COMPLETED. A completed record that
            // was not licensable and is now entitled, any record not yet COMPLETED, and live cache
            // records when caching of live sessions is enabled all take the state computed above.
            final boolean becameLicensable = !existingRecord.mIsLicensable && request.mIsEntitledToWatch;
            final boolean needsDownload = existingRecord.mState != DownloadableState.COMPLETED
                    || (existingRecord.getSessionType() == ContentSessionType.LIVE_CACHE
                    && mConfig.mShouldCacheLiveContentSessions.getValue().booleanValue());
            if (!becameLicensable && !needsDownload) {
                newState = DownloadableState.COMPLETED;
            }

            // Licensability, sources, priority and deferrability always follow the latest request.
            existingRecord.mIsLicensable = request.mIsEntitledToWatch;
            existingRecord.mLatestSource = request.mSource;
            existingRecord.mAllSources.add(request.mSource);
            existingRecord.setPriority(request.getPriority());
            existingRecord.mIsDeferrable = request.mIsDeferrable;
            // A record marked for immediate deletion keeps that state, so a new request cannot
            // cancel an eviction already under way.
            if (existingRecord.mState != DownloadableState.DELETE_IMMEDIATELY) {
                existingRecord.mState = newState;
            }
            existingRecord.mPlaybackEnvelope = videoSpec.mPlaybackEnvelope;
            // Urls are replaced only when the request carries them, so urls already known survive
            // a request without any.
            if (videoSpec.mAudioVideoUrls != null) {
                existingRecord.mAudioVideoUrls = videoSpec.mAudioVideoUrls;
            }
            return existingRecord;
        }

        // New live-stream records get zero duration and a start time of TimeSpan.MAX_VALUE; other
        // records keep the requested start time and take the configured cache duration.
        final TimeSpan cacheDuration;
        TimeSpan cacheStartTime = null;
        if (videoSpec.isLiveStream()) {
            cacheDuration = TimeSpan.ZERO;
            cacheStartTime = TimeSpan.MAX_VALUE;
        } else {
            cacheDuration = mConfig.mSmoothStreamingPlaybackConfig.mCacheDurationForWhisperCache.getValue();
        }

        final VideoSpecification.Builder specBuilder = new VideoSpecification.Builder(videoSpec);
        specBuilder.mDuration = cacheDuration;
        if (cacheStartTime != null) {
            specBuilder.mStartTime = cacheStartTime;
        }

        // Cap the quality of non-live content at the configured quality to cache
        MediaQuality mediaQuality = videoSpec.mMediaQuality;
        // The comparison follows MediaQuality's declaration order: a non-live request at or past
        // the configured quality is lowered to that quality.
        if (!videoSpec.isLiveStream() && mediaQuality.compareTo(mConfig.mQualityToCache.getValue()) >= 0) {
            mediaQuality = mConfig.mQualityToCache.getValue();
        }
        // HIGHEST is always stored as HIGH, for live streams too; a request for HIGHEST with a
        // HIGH cap ends as HIGH either way.
        specBuilder.mMediaQuality = mediaQuality == MediaQuality.HIGHEST ? MediaQuality.HIGH : mediaQuality;

        final VideoSpecification newSpec = specBuilder.build();
        DLog.logf("Creating new cache record for %s", newSpec);

        // mInitialSource is set only here, so it keeps the source of the first request, while
        // mLatestSource changes on each later request.
        final WritableCacheRecord newRecord = new WritableCacheRecord(newSpec, request.mVideoOptions.mSessionContext);
        newRecord.mInitialSource = request.mSource;
        newRecord.mAllSources.add(request.mSource);
        newRecord.mIsLicensable = request.mIsEntitledToWatch;
        newRecord.mLatestSource = request.mSource;
        newRecord.setPriority(request.getPriority());
        newRecord.mState = newState;
        newRecord.mIsDeferrable = request.mIsDeferrable;
        newRecord.mPlaybackEnvelope = newSpec.mPlaybackEnvelope;
        if (newSpec.mAudioVideoUrls != null) {
            newRecord.mAudioVideoUrls = newSpec.mAudioVideoUrls;
        }
        return newRecord;
    }

    public final void scheduleDeferredExecution() {
        // Only the caller that flips the flag from false to true schedules a run; others return
        // until the runnable clears it.
        if (!mCacheDelayedTaskSet.compareAndSet(false, true)) {
            return;
        }

        // Delay the background cache request by a random number of minutes so that requests
        // from many devices are spread out instead of hitting the server at the same time.
        final TimeSpan maxDelayForRequest = mJitterCacheConfig.mMaxDelayDurationForBackgroundCacheRequests.getValue();
        // nextInt returns 0 up to the configured whole minutes minus one, so a 30-minute maximum
        // gives a delay of 0 to 29 minutes; the maximum must be at least one minute, since nextInt
        // rejects a bound of zero.
        final int delayInMinutes = mRandom.nextInt(maxDelayForRequest.getTotalMinutes());
        final TimeSpan delay = TimeSpan.fromMinutes(delayInMinutes);
        // An absolute time in nanoseconds, now plus the delay, stored for the background request
        // admittance check.
        final TimeSpan nextExecution =
                new TimeSpan(TimeSpan.now().mTimeNanoSeconds + delay.mTimeNanoSeconds);

        mJitterCacheConfig.mNextScheduledExecution = nextExecution;
        // The background request count starts again from zero for the next window.
        mJitterCacheConfig.setBackgroundCacheRequestCount(0);

        DLog.logf("Deferring this cache request to avoid heavy loading on the server side. Next execution in: %s minutes",
                delayInMinutes);

        // After the delay the runnable refreshes the executor and clears the flag.
        mExecutor.schedule(mDelayCacheExecutionRunnable, delayInMinutes, TimeUnit.MINUTES);
    }

    /**
     * Applies a state change reported for a downloadable to its stored record. DELETED removes or
     * resets the record's siblings; a tombstoned record is left unchanged; otherwise the urls, end
     * time, size, key id and optionally duration are updated before the new state is stored.
     * Nothing happens if no record matches the exact spec.
     */
    public void updateItem(@Nonnull final Downloadable item,
                           @Nonnull final DownloadableState newState,
                           @Nullable final ContentSession contentSession,
                           @Nonnull final Optional<String> optionalOfflineKeyId,
                           @Nullable final TimeSpan duration,
                           final long sizeUpdateInKilobytes) {

        checkNotNull(item, "item");
        checkNotNull(optionalOfflineKeyId, "optionalOfflineKeyId");

        // Called before the lock is taken; it is rate-limited and may do nothing.
        tryReportCacheMetrics(false);
        acquireWriteLock();

        try {
            final VideoSpecification spec = item.getSpecification();
            WritableCacheRecord record = mPersistence.getRecordForSpec(spec);
            if (record == null) {
                // No record exists for this item anymore
                return;
            }

            // Deletion bypasses the tombstone check below and acts on every record sharing the
            // spec.
            if (newState == DownloadableState.DELETED) {
                logRecordUpdate(record, newState);
                deleteCacheRecord(record);
                return;
            }

            //If the item has been tombstoned during a current download, silently leave as is and don't change from tombstoned.
            if (record.mState == DownloadableState.TOMBSTONED) {
                // Leaving a tombstoned record alone keeps it available for getNextItem to hand out
                // as space to free.
                return;
            }

            // Session data updates only the record fields that depend on progress.
            if (contentSession != null) {
                // A record without urls yet gets the current time as its download time
                if (record.mAudioVideoUrls == null) {
                    // The download time is set only when the record had no urls yet, so later
                    // updates do not reset its age.
                    record.mDownloadTime = new Date();
                }
                record.mAudioVideoUrls = contentSession.getContext().mAudioVideoUrls;

                // The end time never moves before the record's start. With start 10 s and last
                // available 40 s the end is 40 s; with last available 5 s it stays 10 s.
                TimeSpan endTime = record.mSpecification.mStartTime;
                final TimeSpan cacheEndTime = contentSession.getLastAvailableTime();
                if (endTime.compareTo(cacheEndTime) < 0) {
                    endTime = cacheEndTime;
                }

                record.setEndTime(endTime);
                // If its live content, disk size will all be 0.
                if (contentSession.getContext().mSessionType == ContentSessionType.LIVE_CACHE) {
                    // Live records always count as zero kilobytes on disk.
                    record.mFilesizeKb = 0;
                } else if (mConfig.mUseCacheDirectoryFileSize.getValue().booleanValue()) {
                    // In directory size mode the reported value is a delta: 1200 KB stored plus an
                    // update of 300 gives 1500.
                    record.mFilesizeKb = sizeUpdateInKilobytes + record.mFilesizeKb;
                } else {
                    // Otherwise the size is recomputed from the session: 500,000,000 needed minus
                    // 200,000,000 remaining gives 300,000,000 bytes cached, then converted to
                    // kilobytes.
                    final long totalCachedContentInBytes = contentSession.getTotalNeededSizeInBytes() - contentSession.getRemainingNeededSizeInBytes();

                    final long totalCachedContentInKiloBytes = (long) DataUnit.BYTES.toKiloBytes(totalCachedContentInBytes);
                    record.mFilesizeKb = totalCachedContentInKiloBytes;
                }
            }

            // An absent key id leaves any stored key id in place.
            if (optionalOfflineKeyId.isPresent()) {
                record.mOfflineKeyId = optionalOfflineKeyId.get();
            }

            // The spec's duration is replaced only when a duration is given and heuristic
            // durations are enabled.
            if (null != duration &&
                    mSmoothStreamingPlaybackConfig.mShouldGetDurationToCacheFromHeuristics.getValue().booleanValue()) {
                final VideoSpecification.Builder specBuilder = new VideoSpecification.Builder(record.mSpecification);
                specBuilder.mDuration = duration;
                record.mSpecification = checkNotNull(specBuilder.build(), "videoSpecification");
            }

            // Only log after the update so WritableCacheRecord#toString has accurate state.
            logRecordUpdate(record, newState);

            // The state is set after logging so the log shows the old and new state.
            record.mState = newState;
            if (newState == DownloadableState.COMPLETED) {
                triggerPerfLogging(record);
            }

            // Stored even when only the state changed, so the executor sees the change on its next
            // lookup.
            mPersistence.putRecord(record);
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Pauses or resumes the download executor. The call blocks on native library initialization
     * while the write lock is held; if the libraries failed to load, nothing changes.
     */
    @Override
    public void setCachingIsEnabled(final boolean shouldEnableCaching) {
        acquireWriteLock();
        try {
            final boolean librariesAreLoaded = mLibrariesLoader.waitForInitialization();

            if (librariesAreLoaded) {
                final DownloadExecutor downloadExecutor = mDownloadExecutor;
                // The compare-and-set succeeds only when the flag really flips, so repeated calls
                // with the same value neither log nor refresh.
                if (downloadExecutor.mDownloadIsEnabled.compareAndSet(!shouldEnableCaching, shouldEnableCaching)) {
                    DLog.logf("%s %s", shouldEnableCaching ? "Resuming" : "Pausing", DownloadExecutor.class.getSimpleName());
                    downloadExecutor.refreshCurrentTask();
                }
            }
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Resolves a DELETED report for every record of the spec across start times. Records
     * tombstoned or marked for immediate deletion are removed; every other record is set back to
     * QUEUED with no cached range and zero size, so it is downloaded again.
     */
    public final void deleteCacheRecord(@Nonnull final WritableCacheRecord record) {
        // Throws IllegalStateException unless the calling thread holds the write lock, because the
        // reads and writes below must not interleave with other changes.
        checkState(mLock.isWriteLockedByCurrentThread());

        final List<WritableCacheRecord> records = mPersistence.getRecordsIgnoringStartTime(record.mSpecification);
        for (final WritableCacheRecord entry : records) {
            final DownloadableState state = entry.mState;
            if (state == DownloadableState.TOMBSTONED || state == DownloadableState.DELETE_IMMEDIATELY) {
                mPersistence.deleteRecord(entry);
            } else {
                // Mark entry to be redownloaded
                entry.mState = DownloadableState.QUEUED;

                // Setting the end time to the start time marks the record as having nothing
                // cached.
                entry.setEndTime(entry.mSpecification.mStartTime);
                entry.mFilesizeKb = 0;
                mPersistence.putRecord(entry);
            }
        }
    }

    /**
     * The tries shown are the record's attempts against mConfig's on-demand limit.
     */
    public final void logRecordUpdate(@Nonnull final WritableCacheRecord record,
                                      @Nonnull final DownloadableState nextState) {
        DLog.logf("Updating %s from %s to %s (tries: %d/%d)",
                record.mSpecification, record.mState, nextState,
                record.getNumberOfAttempts(), mConfig.getMaxNumberOfTries()
        );
    }

    public final void acquireWriteLock() {
        mLock.writeLock().lock();
        // The trace starts only after the lock is held, so it measures how long the lock is held,
        // not the wait.
        mWriteLockTraceKey = Profiler.beginTrace(TraceLevel.CRITICAL, "PrioritizingVideoCacheManager.writeLock");
    }

    public final void releaseWriteLock() {
        // On a nested hold the innermost release ends the trace and clears the key; outer releases
        // then only unlock.
        if (mWriteLockTraceKey != null) {
            Profiler.endTrace(mWriteLockTraceKey);
            mWriteLockTraceKey = null;
        }
        // Must be paired with acquireWriteLock on the same thread; ReentrantReadWriteLock throws
        // if the caller does not hold the lock.
        mLock.writeLock().unlock();
    }

    /**
     * Pairs with the read-lock acquisition and trace start in queryFor; the trace is ended while
     * the lock is still held.
     */
    public final void releaseReadLock() {
        if (mReadLockTraceKey != null) {
            Profiler.endTrace(mReadLockTraceKey);
            mReadLockTraceKey = null;
        }
        mLock.readLock().unlock();
    }

    @Nonnull
    @Override
    public LiveCache getLiveCache() {
        return mLiveCache;
    }

    /**
     * Emits the perf marker only when playback perf is enabled and the record is COMPLETED and
     * FULLY_CACHED; other states produce nothing.
     */
    public final void triggerPerfLogging(@Nonnull final WritableCacheRecord record) {
        if (!PlaybackPerfConfig.SingletonHolder.INSTANCE.mIsPlaybackPerfEnabled.getValue().booleanValue()) {
            return;
        }

        if (record.mState == DownloadableState.COMPLETED && record.getCacheState() == CacheRecord.RecordState.FULLY_CACHED) {
            final String information = String.format(Locale.US,
                    "ASIN: %s | DownloadableState: %s | CachedState: %s | StartTime: %s",
                    record.mSpecification.mTitleId,
                    record.mState,
                    record.getCacheState(),
                    record.mSpecification.mStartTime);
            Profiler.trigger(DownloadMarkers.PLAYBACK_PERF_WRITABLE_CACHE_RECORD_STATE, new Extra(information));
        }
    }

    /**
     * Reports the record count and cache size at most once per configured interval unless
     * ignoreTimer is set. The first call starts the stopwatch and reports at once. With a
     * 300-second interval, a call after 120 seconds returns and one after 310 seconds reports and
     * restarts the timer.
     */
    public final void tryReportCacheMetrics(final boolean ignoreTimer) {
        // Synchronizing on the stopwatch keeps concurrent callers from both passing the interval
        // check and reporting twice.
        synchronized (mStopwatch) {
            if (!mStopwatch.isRunning()) {
                // Start off the metrics first.
                mStopwatch.start();
            } else if (!ignoreTimer && mStopwatch.elapsed(TimeUnit.SECONDS) < mConfig.mTimeIntervalToReportCacheMetrics.getValue().getTotalSeconds()) {
                return;
            }

            // Persistence is read here without mLock, because updateItem calls this method before
            // taking the lock.
            final int totalRecords = mPersistence.getTotalRecords();
            final long totalCacheFileSize = mPersistence.getTotalCacheFilesizeKb();

            final String cacheMetricNote = String.format(Locale.US,
                    "Number_of_titles : %d, Cache_file_size_in_kB : %d%n",
                    totalRecords,
                    totalCacheFileSize);
            final MetricsBuilder metricsBuilder = mStandaloneEventReporter.createMetricsBuilder();
            metricsBuilder.eventSubtype = "CacheMetricsReport";
            metricsBuilder.note = cacheMetricNote;
            mStandaloneEventReporter.reportMetric(QOSEventName.WhisperCache.name(), metricsBuilder);
            mPlaybackPmetMetricReporter.reportCacheStatusTimerMetric(WhisperCacheMetrics.CacheStatus.RECORD_COUNT, totalRecords);
            // Disk size goes to the timer metric in megabytes while the QoS note above keeps
            // kilobytes.
            mPlaybackPmetMetricReporter.reportCacheStatusTimerMetric(WhisperCacheMetrics.CacheStatus.SIZE_ON_DISK, (long) DataUnit.KILOBYTES.toMegaBytes(totalCacheFileSize));

            // Restart the timer for next period.
            mStopwatch.reset();
            // Restarting only after a report means skipped calls do not reset the interval.
            mStopwatch.start();
        }
    }

    /**
     * Returns true when the record's download time is older than its time to live, and then
     * schedules its eviction. A record without a download time never counts as expired.
     */
    public boolean validateRecordExpiry(@Nonnull final WritableCacheRecord record) {
        checkNotNull(record, "record");
        boolean isExpired = false;

        final Date downloadDate = record.mDownloadTime;
        final AudioVideoUrls avUrls = record.mAudioVideoUrls;
        // The aux time to live applies only when the urls carry a non-empty aux cache key and the
        // config enables it; live records use the live time to live even with a key.
        final boolean hasAuxCacheKey = avUrls != null && !Strings.isNullOrEmpty(avUrls.mAuxCacheKey) &&
                mConfig.shouldUseAuxCacheTTL();

        if (null != downloadDate) {
            final TimeSpan timeToLive;
            if (record.getSessionType() == ContentSessionType.LIVE_CACHE) {
                timeToLive  = mConfig.mLiveTimeToLive.getValue();
            } else if (hasAuxCacheKey) {
                timeToLive = mConfig.mTimeToLiveForAuxillaryEnabledContents.getValue();
            } else {
                timeToLive = mConfig.mTimeToLive.getValue();
            }

            final Calendar calendar = Calendar.getInstance();

            calendar.setTime(new Date());
            final String currentTime = mDateFormat.format(calendar.getTime());
            calendar.setTimeInMillis(calendar.getTimeInMillis() - timeToLive.getTotalMilliseconds());

            // Expired when downloaded before now minus the time to live: with a 2-hour time to
            // live checked at 15:00, a download at 12:30 is expired and one at 13:30 is not.
            final long downloadTime = downloadDate.getTime();
            final long expirationTime = calendar.getTimeInMillis();

            if (downloadTime < expirationTime) {
                final String encodeId = avUrls != null ? String.valueOf(avUrls.mEncodeId) : "null";
                final String note = String.format(Locale.US, "EncodeId: %s, Download time: %s, Current time: %s", encodeId,
                        mDateFormat.format(record.mDownloadTime), currentTime);

                // Eviction runs on the executor thread instead of here because queryFor calls this
                // while holding the read lock, and ReentrantReadWriteLock cannot upgrade a read
                // hold to the write lock that evict takes.
                mExecutor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        DLog.logf("TTL %s reached. Record getting evicted %s", timeToLive, note);
                        evict(
                                record.mSpecification,
                                WhisperCacheMetrics.CacheEviction.TTL_EXPIRE,
                                note);
                    }
                }, 0, TimeUnit.MILLISECONDS);
                // The caller gets true at once, so it can drop the record before the eviction has
                // run.
                isExpired = true;
            }
        }
        return isExpired;
    }

    /**
     * Returns false when the request's ePrivacy consent differs from the consent stored with the
     * record in the AVL string, the GVL string or the GDPR flag. Both consent objects are
     * dereferenced directly, so neither may be null.
     */
    public boolean validateEPrivacyConsent(@Nonnull final WritableCacheRecord record,
                                           @Nonnull final VideoSpecification spec) {
        checkNotNull(record, "record");
        checkNotNull(record, "spec");
        boolean validationSucceeded = true;

        final EPrivacyConsentData specConsentData = spec.mEPrivacyConsent;
        final EPrivacyConsentData recordConsentData = record.mSpecification.mEPrivacyConsent;

        // Null strings count as empty, so a null AVL on one side and an empty AVL on the other are
        // equal.
        final String consentDataAvl = (specConsentData.mEPrivacyConsentAVL == null) ? "" : specConsentData.mEPrivacyConsentAVL;
        final String consentDataGvl = (specConsentData.mEPrivacyConsentGVL == null) ? "" : specConsentData.mEPrivacyConsentGVL;

        final String recordConsentDataAvl = (recordConsentData.mEPrivacyConsentAVL == null) ? "" : recordConsentData.mEPrivacyConsentAVL;
        final String recordConsentDataGvl = (recordConsentData.mEPrivacyConsentGVL == null) ? "" : recordConsentData.mEPrivacyConsentGVL;

        // Any single mismatch is enough: matching strings with a different GDPR flag still fail.
        if (!consentDataAvl.equals(recordConsentDataAvl) ||
                !consentDataGvl.equals(recordConsentDataGvl) ||
                (specConsentData.mIsGDPREnabled != recordConsentData.mIsGDPREnabled)) {
            validationSucceeded = false;
        }
        return validationSucceeded;
    }
}
