package com.amazon.avod.media.contentcache.internal;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Internal implementation of a live cache.
 */
public class LiveCache {

    /**
     * Maps titleId to cached live sessions, oldest first.<br/>
     * <br/>
     * Live content sessions leave the cache if:<br/>
     * - App code explicitly pops an entry<br/>
     * - TTL expires for an entry; the session is then ended<br/>
     * - The cache is full when a new session is added; the oldest session is then ended
     */
    public final LinkedHashMap<String, ContentSession> mCachedSessions;

    /** ScheduledExecutorService for time to live feature. */
    public final ScheduledExecutorService mExecutor;

    /**
     * Maps titleId to the pending eviction task scheduled when its session was cached.
     */
    public final Map<String, ScheduledFuture> mPendingEvictionTasks;

    /** Mutual exclusion object for non thread safe operation */
    public final Object mMutex;

    public final CacheConfig mCacheConfig;
    public final boolean mIsTimeToLiveEvictionEnabled;

    /** Timespan object for time to live eviction */
    public final TimeSpan mTimeToLive;

    /** The title ID currently being prepared or being played back */
    public String mPreparedTitleId;

    /**
     * Returns the current occupancy of this cache.
     */
    public int getCurrentCacheSize() {
        // LinkedHashMap is not thread safe, so even a size read goes through mMutex.
        synchronized(mMutex) {
            return mCachedSessions.size();
        }
    }

    /**
     * Evicts and ends the cached session of a title once its time to live expires.
     */
    public final class EvictionTask implements Runnable {

        public final String mTitleId;

        /**
         * Instantiates new eviction task for the provided titleId
         *
         * @param titleId {@code String} representing titleID associated with this eviction task.
         */
        public EvictionTask(final String titleId) {
            Preconditions.checkNotNull(titleId, "titleId");
            mTitleId = titleId;
        }

        @Override
        public void run() {
            ContentSession cachedSession = null;
            // This runs on the executor thread. It takes the same mutex as addToCache and
            // popFromCache so it cannot interleave with them.
            synchronized (mMutex) {
                logLiveCacheOperation("timeToLive expired executing eviction task", mTitleId);
                cachedSession = mCachedSessions.get(mTitleId);
                if (null != cachedSession) {
                    mCachedSessions.remove(mTitleId);
                    logLiveCacheOperation("popFromCache success", mTitleId);
                }
                if (null != cachedSession) {
                    // The session is ended while the mutex is still held, so no caller can pop it
                    // between its removal and its end.
                    cachedSession.end(false);
                }
                // The entry is removed even when no session was found, for example after the title
                // was popped.
                mPendingEvictionTasks.remove(mTitleId);
            }
        }
    }

    /**
     * Constructs a new LiveCache. <br/>
     * <br/>
     * TTL eviction and the maximum size
     * ({@link CacheConfig#getMaxCachedLiveContentSessionCount()}) come from {@link CacheConfig}.
     * When the cache is full, the oldest content session is removed.
     */
    private LiveCache() {
        final CacheConfig cacheConfig = CacheConfig.INSTANCE;

        final ScheduledExecutorBuilder builder =
                ScheduledExecutorBuilder.newBuilderFor(LiveCache.class);
        builder.withProfilerTraceLevel(Profiler.TraceLevel.VERBOSE);
        // A single thread runs all eviction tasks, one at a time.
        builder.withFixedThreadPoolSize(1);
        final ScheduledThreadPoolExecutor executor = builder.build();

        mPreparedTitleId = null;

        mCacheConfig = Preconditions.checkNotNull(cacheConfig, "cacheConfig");
        mExecutor = Preconditions.checkNotNull(executor, "executor");
        mPendingEvictionTasks = new HashMap<String, ScheduledFuture>();
        // Both TTL settings are read once here. Later config changes do not affect this singleton.
        mIsTimeToLiveEvictionEnabled = mCacheConfig.mIsTimeToLiveEvictionEnabled.getValue();
        // Time to live for live content session marked for eviction
        mTimeToLive = mCacheConfig.mLiveSessionTimeToLive.getValue();
        // Insertion order makes the first entry the oldest. addToCache rejects a title that is
        // already cached, so an entry never moves.
        mCachedSessions = new LinkedHashMap<String, ContentSession>();
        mMutex = new Object();

    }

    /**
     * Singleton object.
     */
    public static final class SingletonHolder {

        /**
         * The instance is created on first access to INSTANCE, and JVM class initialization makes
         * that creation thread safe.
         */
        public static final LiveCache INSTANCE = new LiveCache();

        private SingletonHolder() {}
    }

    /**
     * Returns false without storing the session when its title is prepared or playing, or already
     * cached. The caller then still owns newSession.
     */
    public boolean addToCache(final String titleId, final ContentSession newSession) {
        synchronized (mMutex) {
            Preconditions.checkNotNull(titleId, "titleId");
            Preconditions.checkNotNull(newSession, "newSession");

            // Reject content session if given titleId is already prepared or playing
            if (titleId.equals(mPreparedTitleId)) {
                logLiveCacheOperation("addToCache rejecting new session as it's already prepared/" +
                                      "playing", titleId);
                return false;
            }
            ContentSession cachedSession = mCachedSessions.get(titleId);
            if (null != cachedSession) {
                logLiveCacheOperation("addToCache rejecting new session as a cached session" +
                                      " already exists", titleId);
                return false;
            }
            // Remove oldest cached content session from live cache if maximum cache size is reached
            if (mCachedSessions.size() >= mCacheConfig.getMaxCachedLiveContentSessionCount()) {
                final Map.Entry<String, ContentSession> oldest =
                        mCachedSessions.entrySet().iterator().next();
                if (null != oldest) {
                    logLiveCacheOperation("addToCache max size reached terminating oldest cached " +
                                          "session", oldest.getKey());
                    //terminate oldest cached session
                    oldest.getValue().end(false);
                    mCachedSessions.remove(oldest.getKey());
                    //Cancel pending eviction task of the removed session
                    cancelPendingEvictionTask(oldest.getKey());
                }
            }
            mCachedSessions.put(titleId, newSession);
            logLiveCacheOperation("addToCache success", titleId);
            // Schedules eviction task after time out
            if (mIsTimeToLiveEvictionEnabled) {
                // The delay is whole seconds, 60 by default.
                final ScheduledFuture futureResult =
                        mExecutor.schedule(
                                new EvictionTask(titleId),
                                mTimeToLive.getTotalSeconds(),
                                TimeUnit.SECONDS);
                // The future is kept so that popFromCache or a size eviction can cancel it.
                mPendingEvictionTasks.put(titleId, futureResult);
            }
            return true;
        }
    }

    /**
     * Returns null when nothing is cached for the title. A returned session is off the map and its
     * eviction is cancelled, so the cache no longer ends it and the caller owns it.
     */
    public ContentSession popFromCache(final String titleId) {
        synchronized (mMutex) {
            Preconditions.checkNotNull(titleId, "titleId");
            logLiveCacheOperation("popFromCache requested", titleId);
            ContentSession cachedSession = mCachedSessions.get(titleId);
            if (null != cachedSession) {
                logLiveCacheOperation("popFromCache success", titleId);
                mCachedSessions.remove(titleId);
            }
            // Cancel pending eviction task if any left
            cancelPendingEvictionTask(titleId);
            return cachedSession;
        }
    }

    /**
     * Responsible for canceling of any pending eviction task assigned against the given title Id if
     * any found.
     */
    public final void cancelPendingEvictionTask(final String titleId) {
        Preconditions.checkNotNull(titleId, "titleId");
        // Callers must hold mMutex, since both maps are only touched under it; otherwise this
        // throws IllegalStateException.
        Preconditions.checkState(Thread.holdsLock(mMutex));

        // No futures are stored when TTL eviction is disabled, so there is nothing to cancel.
        if (mIsTimeToLiveEvictionEnabled) {
            final ScheduledFuture evictionTaskFuture = mPendingEvictionTasks.remove(titleId);
            if (null != evictionTaskFuture) {
                evictionTaskFuture.cancel(true);
            }
        }
    }

    /**
     * Helper method to print debug log for decision point in Live Cache logic
     *
     * @param decision Log related description
     * @param titleId The titleId the operation concerns
     */
    public final void logLiveCacheOperation(final String decision, final String titleId) {
        // The size is read without locking. Every caller in this class invokes this method while
        // holding mMutex.
        DLog.logf("LiveCache: %s titleId: %s CacheSize: %s",
                decision, titleId, mCachedSessions.size());
    }

    /**
     * Called whenever a potential livestream is prepared.
     *
     * @param preparedTitleId Title Id associated with live content session
     */
    public void notifyPlaybackPrepared(final String preparedTitleId) {
        synchronized (mMutex) {
            Preconditions.checkNotNull(preparedTitleId, "preparedTitleId");
            logLiveCacheOperation("notifyPlaybackPrepared", preparedTitleId);
            // Only one title is tracked; a new call replaces the previous one. addToCache rejects
            // sessions for this title.
            mPreparedTitleId = preparedTitleId;
        }
    }

    /**
     * Called whenever playback of a potential livestream terminates.
     */
    public void notifyPlaybackTerminated() {
        synchronized (mMutex) {
            // mPreparedTitleId may already be null here and is logged as null.
            logLiveCacheOperation("notifyPlaybackTerminated", mPreparedTitleId);
            // No title is prepared or playing anymore
            mPreparedTitleId = null;
        }
    }

}
