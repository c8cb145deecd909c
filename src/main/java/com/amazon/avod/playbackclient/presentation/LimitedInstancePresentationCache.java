/*
 * Keeps a bounded, insertion-ordered map of prepared video presentations so that a later playback
 * request can reuse one that was prepared in advance. Pre-init requests, playback requests and
 * destroy requests are each queued as tasks on one single-thread worker executor, and every task
 * here that reads or changes the map runs there, so map access happens one task at a time.
 * prepareVideo is the shared core: it checks connectivity, then reuses or destroys a matching
 * entry, evicts the oldest unconsumed entry when the map is full, and creates and starts preparing
 * a new presentation. getPresentation then marks the entry consumed and hands it out. When the
 * config flag allows it, a second single-thread executor turns the media system's video cache off
 * while a pre-init is queued, and back on when a presentation reports prepared or errored.
 */
package com.amazon.avod.playbackclient.presentation;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.DaggerMediaSystem_MediaSystemComponent;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.UserWatchSessionIdManager;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.media.playback.VideoPresentationFactory;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.qahooks.PlaybackQAMetric;
import com.amazon.avod.qahooks.QALog;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.ProfiledRunnable;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Limits the size of the cache; once the maximum size is reached, the oldest cached presentations are evicted first.
 */
public class LimitedInstancePresentationCache implements PresentationCache {
    /**
     * Plain LinkedHashMap in insertion order, so iterating values() starts with the oldest entry,
     * which eviction relies on. It is not synchronized; the tasks here touch it only from the
     * single worker thread in mExecutor. Re-putting an existing key replaces the bundle but keeps
     * the key's original position.
     */
    public final LinkedHashMap<PresentationKey, PresentationBundle> mCachedPresentations;
    /**
     * Upper bound checked in prepareVideo before a new entry is added. It is always at least 1,
     * which the constructor enforces.
     */
    public final int mMaxCacheSize;
    public final boolean mPreferContentIdForVideoSpecMatch;
    public final boolean mShouldDisableWhisperCacheDuringPreinit;
    public final boolean mShouldUseCachedNetworkInfo;
    /**
     * Largest allowed gap, in nanoseconds, between the cached and requested start times for a
     * cached presentation to still be reused.
     */
    public final long mSpecStartTimeMatchThresholdNanos;
    public final MediaSystem mMediaSystem;
    public final UserWatchSessionIdManager mUserWatchSessionIdManager;
    /**
     * Memoized, so the factory is resolved once, on the first get(), which blocks until the media
     * system has finished initializing. In practice that first call happens on the worker thread
     * inside prepareVideo.
     */
    public final Supplier<VideoPresentationFactory> mVideoPresentationFactorySupplier;
    /**
     * Separate single-thread executor, so video-cache toggles run in submission order and never
     * wait behind a slow prepare on mExecutor.
     */
    public final ExecutorService mCacheToggleExecutor;
    /**
     * Worker with a fixed pool size of 1. Prepare, get and destroy tasks run strictly in the order
     * they were submitted.
     */
    public final ExecutorService mExecutor;
    /**
     * Holds only the most recent pre-init task, so the next pre-init request can cancel it if it
     * has not started yet. getPresentation and destroy tasks are never stored here.
     */
    public final AtomicReference<Future<?>> mLastSubmittedPrepareVideoFuture;
    public final NetworkConnectionManager mNetworkConnectionManager;

    /**
     * Wires in the process-wide singletons and reads every config value once. Config changes made
     * after construction are not seen by this instance.
     */
    public LimitedInstancePresentationCache(final int maxCacheSize) {
        ExecutorBuilder playbackWorkerExecutorBuilder = ExecutorBuilder.newBuilderFor(LimitedInstancePresentationCache.class);
        playbackWorkerExecutorBuilder.withFixedThreadPoolSize(1);
        ThreadPoolExecutor playbackWorkerExecutorService = playbackWorkerExecutorBuilder.build();
        ExecutorBuilder cacheToggleExecutorBuilder = ExecutorBuilder.newBuilderFor(LimitedInstancePresentationCache.class, "WhisperCacheToggle");
        cacheToggleExecutorBuilder.withFixedThreadPoolSize(1);
        ThreadPoolExecutor cacheToggleExecutor = cacheToggleExecutorBuilder.build();
        Supplier<VideoPresentationFactory> videoPresentationFactorySupplier = Suppliers.memoize(new VideoPresentationFactorySupplier());
        AtomicReference<Future<?>> lastSubmittedPrepareVideoFuture = new AtomicReference<Future<?>>(null);
        NetworkConnectionManager networkConnectionManager = NetworkConnectionManager.SingletonHolder.sInstance;
        UserWatchSessionIdManager userWatchSessionIdManager = UserWatchSessionIdManager.SingletonHolder.sInstance;
        MediaSystem mediaSystem = MediaSystem.Holder.sInstance;

        PresentationCacheConfig presentationCacheConfig = PresentationCacheConfig.SingletonHolder.INSTANCE;

        Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mNetworkConnectionManager = networkConnectionManager;
        Preconditions.checkNotNull(videoPresentationFactorySupplier, "videoPresentationFactorySupplier");
        mVideoPresentationFactorySupplier = videoPresentationFactorySupplier;
        Preconditions.checkNotNull(playbackWorkerExecutorService, "executor");
        mExecutor = playbackWorkerExecutorService;
        Preconditions.checkNotNull(cacheToggleExecutor, "cacheToggleExecutor");
        mCacheToggleExecutor = cacheToggleExecutor;
        Preconditions.checkNotNull(lastSubmittedPrepareVideoFuture, "lastSubmittedPrepareVideoFuture");
        mLastSubmittedPrepareVideoFuture = lastSubmittedPrepareVideoFuture;
        Preconditions.checkNotNull(mediaSystem, "mediaSystem");
        mMediaSystem = mediaSystem;
        Preconditions.checkNotNull(userWatchSessionIdManager, "userWatchSessionIdManager");
        mUserWatchSessionIdManager = userWatchSessionIdManager;
        // A size of zero or less throws IllegalArgumentException. Zero would make the map always
        // "full" in prepareVideo, so no presentation could ever be cached.
        Preconditions.checkArgument(maxCacheSize > 0, "maxCacheSize <= 0");
        mMaxCacheSize = maxCacheSize;

        mCachedPresentations = new LinkedHashMap<>();

        Preconditions.checkNotNull(presentationCacheConfig, "presentationCacheConfig");
        mPreferContentIdForVideoSpecMatch = presentationCacheConfig.mPreferContentIdForVideoSpecMatch
                .getValue();

        mShouldDisableWhisperCacheDuringPreinit = presentationCacheConfig.mShouldDisableWhisperCacheDuringPreinit.getValue();

        // The config TimeSpan is stored in nanoseconds so it can be compared directly with the
        // start-time difference computed in prepareVideo.
        mSpecStartTimeMatchThresholdNanos = presentationCacheConfig.mSpecStartTimeMatchThreshold.getValue().mTimeNanoSeconds;

        mShouldUseCachedNetworkInfo = presentationCacheConfig.mShouldUseCachedNetworkInfo.getValue();
    }

    /**
     * Coarse lookup key built from a VideoSpecification. Fields such as start time, URL and
     * storage path are left out, so specs that differ only in those share one slot. prepareVideo
     * then does the finer check that decides whether the cached entry can be reused or must be
     * replaced.
     */
    public static class PresentationKey {
        public final String mTitleId;
        public final String mMimeType;
        public final MediaQuality mMediaQuality;
        public final ContentType mContentType;
        public final AudioFormat mAudioFormat;
        public final ImmutableList<String> mAudioTrackIds;
        public final boolean mIsEmbedded;
        public final boolean mIsConcurrentPlaybackSupported;

        public PresentationKey(final VideoSpecification videoSpecification) {
            Preconditions.checkNotNull(videoSpecification, "videoSpecification");
            mTitleId = videoSpecification.mTitleId;
            mMimeType = videoSpecification.mMimeType;
            mMediaQuality = videoSpecification.mMediaQuality;
            mContentType = videoSpecification.mContentType;
            mAudioFormat = videoSpecification.mAudioFormat;
            mAudioTrackIds = videoSpecification.mAudioTrackIds;
            mIsEmbedded = videoSpecification.mIsEmbedded;
            mIsConcurrentPlaybackSupported = videoSpecification.mIsConcurrentPlaybackSupported;
        }

        /**
         * Audio track lists match when either list contains all of the other's ids. For example,
         * [en, fr] equals [en], so a narrower request finds the wider cached entry.
         */
        @Override
        public boolean equals(final Object other) {
            if (other == this) {
                return true;
            }
            if (!(other instanceof PresentationKey)) {
                return false;
            }
            final PresentationKey that = (PresentationKey)other;
            return com.google.common.base.Objects.equal(mTitleId, that.mTitleId)
                    && com.google.common.base.Objects.equal(mMimeType, that.mMimeType)
                    && com.google.common.base.Objects.equal(mMediaQuality, that.mMediaQuality)
                    && com.google.common.base.Objects.equal(mContentType, that.mContentType)
                    && com.google.common.base.Objects.equal(mAudioFormat, that.mAudioFormat)
                    && (mAudioTrackIds.containsAll(that.mAudioTrackIds) || that.mAudioTrackIds.containsAll(mAudioTrackIds))
                    && com.google.common.base.Objects.equal(mIsEmbedded, that.mIsEmbedded)
                    && com.google.common.base.Objects.equal(mIsConcurrentPlaybackSupported, that.mIsConcurrentPlaybackSupported);
        }

        /**
         * Audio track ids are deliberately left out of the hash. Keys that equals treats as the
         * same through a subset, such as [en] and [en, fr], must land in the same bucket, and
         * hashing the lists would split them.
         */
        @Override
        public int hashCode() {
            return Arrays.hashCode(new Object[]{
                mTitleId, mMimeType, mMediaQuality, mContentType, mAudioFormat, mIsEmbedded, mIsConcurrentPlaybackSupported
            });
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(PresentationKey.class)
                    .add("titleId", mTitleId)
                    .add("mimeType", mMimeType)
                    .add("mediaQuality", mMediaQuality)
                    .add("contentType", mContentType)
                    .add("audio", mAudioFormat)
                    .add("audioTrackIds", mAudioTrackIds)
                    .add("isEmbedded", mIsEmbedded)
                    .add("isConcurrentPlaybackSupported", mIsConcurrentPlaybackSupported)
                    .toString();
        }
    }

    /**
     * Map value pairing a cached presentation with the exact spec and storage path it was prepared
     * for. prepareVideo compares these against each new request.
     */
    public static class PresentationBundle {
        public final CachedVideoPresentation mCachedPresentation;
        public final VideoSpecification mCachedSpec;
        /**
         * Set to true by getPresentation when it hands the presentation out. Unforced eviction
         * skips consumed entries so that active playback is not interrupted.
         */
        public boolean mCachedPresentationIsConsumed = false;
        /**
         * Not null-checked. A null path means the presentation was prepared without downloaded
         * content, and two null paths count as matching in prepareVideo.
         */
        public final File mCachedStoragePath;

        public PresentationBundle(final CachedVideoPresentation cachedPresentation,
                                  final VideoSpecification cachedSpec,
                                  final File cachedStoragePath) {
            Preconditions.checkNotNull(cachedPresentation, "cachedPresentation");
            mCachedPresentation = cachedPresentation;
            Preconditions.checkNotNull(cachedSpec, "cachedSpec");
            mCachedSpec = cachedSpec;
            mCachedStoragePath = cachedStoragePath;
        }
    }

    /**
     * Destroys the presentation associated with the specified {@link VideoSpecification}. If no presentation is associated with the specification, it is
     * a no-op.
     *
     * @param videoSpecification
     *  Associated with the presentation that needs to be destroyed.
     * @param launchingNextEpisode
     *  Set to true when we are just launching the next/prev episode and destroying the current playback.
     */
    @Override
    public void destroyPresentationAsync(final VideoSpecification videoSpecification, final boolean launchingNextEpisode) {
        // Runs on the worker thread, so the destroy happens only after every prepare or get task
        // submitted before it has finished.
        class DestroyPlaybackTask implements Runnable {
            @Override
            public void run() {
                destroyPresentationInternal(videoSpecification, launchingNextEpisode);
            }
        }

        mExecutor.execute(new ProfiledRunnable(new DestroyPlaybackTask(), Profiler.TraceLevel.DEBUG, "%s:destroyPlayback",
                LimitedInstancePresentationCache.class.getSimpleName()));
    }

    /**
     * Looks up the entry by the spec's key, terminates its presentation, then removes it from the
     * map. A spec with no entry is only logged. The caller is expected to be on the worker thread,
     * because the map is unsynchronized.
     */
    public final void destroyPresentationInternal(final VideoSpecification videoSpecification, boolean launchingNextEpisode) {
        final PresentationBundle presentationBundle = mCachedPresentations.get(new PresentationKey(videoSpecification));
        if (presentationBundle == null) {
            DLog.warnf("PresentationCache: DestroyPresentation np-op, no cached presentation found for %s.", videoSpecification);
            return;
        }
        DLog.logf("PresentationCache: Destroying playback for spec: %s, storagePath: %s",
                presentationBundle.mCachedSpec,
                presentationBundle.mCachedStoragePath);

        // Terminates before removing, so the presentation is shut down even though it stays
        // reachable through the map until the next line.
        presentationBundle.mCachedPresentation.mPresentation.terminate(launchingNextEpisode);
        mCachedPresentations.remove(new PresentationKey(videoSpecification));
    }

    /**
     * Removes the oldest {@link CachedVideoPresentation} from the cache to make room for a new presentation.
     *
     * @param forceClearCache
     *  If false, we look for an object where the cached video presentation is not consumed yet so we don't interrupt playback.
     *  If true, we attempt to evict a video presentation even if that may interrupt the playback.
     * @return
     *  Whether or not a cache item was actually removed from the cache.
     */
    public final boolean evictOldestPresentation(final boolean forceClearCache) {
        // Walks entries oldest first. Unless forced, it destroys the first unconsumed one. For
        // example, with A consumed and B not, an unforced call removes B, while a forced call
        // removes A.
        for (final PresentationBundle presentationBundle : mCachedPresentations.values()) {
            if (!forceClearCache && presentationBundle.mCachedPresentationIsConsumed) {
                continue;
            }

            DLog.warnf("PresentationCache: Destroying prepared presentation "
                    + "(consumed=%s) for spec: %s and storagePath: %s, because cache is full (size=%s).",
                    presentationBundle.mCachedPresentationIsConsumed,
                    presentationBundle.mCachedSpec,
                    presentationBundle.mCachedStoragePath,
                    mCachedPresentations.size());
            // This removes an entry from the map while the loop is iterating over it. That is safe
            // only because the method returns immediately after, without advancing the iterator.
            destroyPresentationInternal(presentationBundle.mCachedSpec, /* isLaunchingNextEpisode */ false);
            return true;
        }

        // Reached when the map is empty, or when every entry is consumed and the call is not
        // forced.
        return false;
    }

    public static class VideoPresentationFactorySupplier implements Supplier<VideoPresentationFactory> {
        public final MediaSystem mMediaSystem = MediaSystem.Holder.sInstance;

        /**
         * The private constructor means only this class creates it, for wrapping in
         * Suppliers.memoize in the cache's constructor.
         */
        private VideoPresentationFactorySupplier() {}

        @Override
        public VideoPresentationFactory get() {
            mMediaSystem.mInitializationLatch.waitOnInitializationUninterruptibly();
            final MediaSystem mediaSystem = mMediaSystem;
            mediaSystem.mInitializationLatch.waitOnInitializationUninterruptibly();
            final DaggerMediaSystem_MediaSystemComponent mediaSystemComponent =
                    (DaggerMediaSystem_MediaSystemComponent) mediaSystem.mMediaSystemComponent;
            final VideoPresentationFactory videoPresentationFactory = mediaSystemComponent.mediaModule_Dagger
                    .provideVideoPresentationFactory(mediaSystemComponent.firstMatchVideoPresentationFactoryProvider.get());
            Objects.requireNonNull(videoPresentationFactory, "Cannot return null from a non-@Nullable @Provides method");
            return videoPresentationFactory;
        }
    }

    /**
     * Gets an {@link CachedVideoPresentation} for a video.
     *
     * @param videoSpec
     *  The spec for the presentation needed. If this matches the spec for a cached presentation then the cached presentation will be returned.
     * @param videoOptions
     *  The options for playback.
     * @param downloadStoragePath
     *  The storage path of downloaded content, if any.
     * @param presentationEventListener
     *  The listener interested in receiving callbacks as events occur for the underlying video presentation.
     * @throws PrepareFailedException
     *  If the prepareVideo call fails for any reason.
     */
    @Override
    public CachedVideoPresentation getPresentation(final VideoSpecification videoSpec,
                                                    final VideoOptions videoOptions,
                                                    final File downloadStoragePath,
                                                    final VideoPresentationEventListener presentationEventListener) throws PrepareFailedException {
        // The arguments are checked on the caller's thread, so a null spec or options fails right
        // away instead of inside the worker task.
        Preconditions.checkNotNull(videoSpec, "videoSpec");
        Preconditions.checkNotNull(videoOptions, "videoOptions");

        // The whole prepare-and-vend step runs as one task on the worker thread. It therefore sees
        // the map only after any earlier pre-init for the same spec has either created an entry or
        // been cancelled.
        final Future<CachedVideoPresentation> future = mExecutor.submit(
                new Callable<CachedVideoPresentation>() {
                    @Override
                    public CachedVideoPresentation call() throws Exception {
                        // Called as a non-pre-init request. A cached entry that is consumed or
                        // mismatched is destroyed and rebuilt, and an unconsumed match is left in
                        // place. So after a normal return, an entry exists for this key.
                        prepareVideo(LimitedInstancePresentationCache.this,
                                downloadStoragePath,
                                videoSpec,
                                videoOptions,
                                presentationEventListener,
                                false /* isPreInit */);

                        CachedVideoPresentation cachedVideoPresentation = null;
                        // Looked up again after prepareVideo, so that it picks up whichever bundle
                        // prepareVideo kept or created.
                        PresentationBundle presentationBundle = mCachedPresentations.get(new PresentationKey(videoSpec));

                        // Weak check: it reports the problem and does not throw, which lets the
                        // branch below handle it.
                        Preconditions2.checkStateWeakly(!presentationBundle.mCachedPresentationIsConsumed,
                                "PresentationCache: CachedVideoPresentation %s being used more than once!",
                                presentationBundle.mCachedPresentation);

                        if (presentationBundle.mCachedPresentationIsConsumed) {
                            // This should never happen but if it does, let's fail and give the client a fresh (non-cached) presentation.
                            destroyPresentationInternal(videoSpec, /* isLaunchingNextEpisode */ false);
                            cachedVideoPresentation = getPresentation(videoSpec, videoOptions, downloadStoragePath, null);
                        } else {
                            DLog.logf("PresentationCache: Marking presentation spec: %s and storagePath: %s as consumed and vending it.",
                                    presentationBundle.mCachedSpec,
                                    presentationBundle.mCachedStoragePath);

                            // Marking the entry consumed means a later request for the same spec
                            // rebuilds the presentation rather than handing out this one a second
                            // time. It also shields this entry from unforced eviction.
                            presentationBundle.mCachedPresentationIsConsumed = true;
                            cachedVideoPresentation = presentationBundle.mCachedPresentation;
                        }
                        return cachedVideoPresentation;
                    }
                });

        try {
            // Waits for the worker task even if the calling thread is interrupted, so the caller
            // always gets either a presentation or an exception.
            return Uninterruptibles.getUninterruptibly(future);
        } catch (ExecutionException e) {
            // A PrepareFailedException from prepareVideo, for example no data connection or cache
            // full, is rethrown unchanged. Any other failure is wrapped in a RuntimeException that
            // keeps the cause.
            final Throwable underlyingException = e.getCause();
            if (underlyingException instanceof PrepareFailedException) {
                throw (PrepareFailedException) underlyingException;
            }
            throw new RuntimeException("PresentationCache: Exception occurred when trying to get presentation", e.getCause());
        }
    }

    @Override
    public void onPresentationPreparedOrErrored(VideoSpecification videoSpecification) {
        toggleCaching(true);
    }

    /**
     * Prepares the video presentation.
     *
     * @param videoSpec
     *  The spec for the presentation to prepare.
     * @param videoOptions
     *  The options for playback.
     * @param downloadStoragePath
     *  The storage path of downloaded content, if any.
     * @param presentationEventListener
     *  The listener interested in receiving callbacks as events occur for the underlying video presentation.
     */
    @Override
    public void preparePresentationAsync(final VideoSpecification videoSpec,
                                        final VideoOptions videoOptions,
                                        final File downloadStoragePath,
                                        final VideoPresentationEventListener presentationEventListener) {
        Preconditions.checkNotNull(videoSpec, "videoSpec");
        Preconditions.checkNotNull(videoOptions, "videoOptions");

        // Pre-init failures are counted and logged, not rethrown, because no caller is waiting on
        // this task's result.
        class PrepareVideoTask implements Runnable {
            @Override
            public void run() {
                try {
                    prepareVideo(LimitedInstancePresentationCache.this,
                            downloadStoragePath,
                            videoSpec,
                            videoOptions,
                            presentationEventListener,
                            true /* isPreInit */);
                } catch (final PrepareFailedException e) {
                    // The counter name carries the error code, so each failure reason is counted
                    // separately.
                    Profiler.incrementCounter("PreinitFailure-" + e.mError.mErrorCode.getName());
                    DLog.exceptionf(e, "Failed to pre-init");
                }
            }
        }

        // Submitted before the previous pre-init is cancelled, so the newest request is always
        // queued even while an older one is running.
        final Future<?> submittedPrepareVideoFuture = mExecutor.submit(new ProfiledRunnable(new PrepareVideoTask(),
                Profiler.TraceLevel.DEBUG, "%s:preparePresentation", LimitedInstancePresentationCache.class.getSimpleName()));

        // Cancel the previously submitted prepare task, if it has not started yet, to avoid unnecessary prepareVideo calls.
        Future<?> cancelledFuture = mLastSubmittedPrepareVideoFuture.getAndSet(submittedPrepareVideoFuture);
        // The cancel does not interrupt, so only a task still waiting in the queue is dropped, and
        // one that is already running finishes. For example, if A, B and C are requested while the
        // worker is busy, A and B are cancelled and only C prepares.
        if (cancelledFuture != null) {
            cancelledFuture.cancel(false);
        }

        // The video cache stays off from here until onPresentationPreparedOrErrored turns it back
        // on.
        toggleCaching(false);
    }

    /**
     * Prepares the video and throws a {@link PrepareFailedException} exception if the prepareVideo call fails for
     * any reason.
     */
    public static void prepareVideo(final LimitedInstancePresentationCache limitedInstancePresentationCache,
                             final File downloadStoragePath,
                             final VideoSpecification videoSpec,
                             final VideoOptions videoOptions,
                             final VideoPresentationEventListener presentationEventListener,
                             final boolean isPreInit) throws PrepareFailedException {
        Preconditions.checkNotNull(videoSpec, "spec");
        Preconditions.checkNotNull(videoOptions, "options");

        // Connectivity is checked only when neither a URL nor a downloaded copy is available. A
        // request with either one goes ahead even while offline.
        if (Strings.isNullOrEmpty(videoSpec.mUrl)
                && downloadStoragePath == null) {
            // Since we are not relying on a url or locally downloaded manifest, we can check whether we have a data connection. We want to avoid even
            // trying to prepare playback without having a connection available.
            final boolean hasConnection = limitedInstancePresentationCache.mShouldUseCachedNetworkInfo
                    ? limitedInstancePresentationCache.mNetworkConnectionManager.hasDataConnection()
                    : limitedInstancePresentationCache.mNetworkConnectionManager.getNetworkInfoSync().hasFullNetworkAccess();
            if (!hasConnection) {
                DLog.warnf("PresentationCache: Ignoring the call to prepare playback for: %s because there is no connection available.",
                        videoSpec);
                QALog.NO_OP_QALOG
                        .addMetric(PlaybackQAMetric.ERROR_CODE, "No data connection")
                        .send();
                // Thrown before the map is touched, so an existing cached entry survives a failed
                // offline request.
                throw new PrepareFailedException(PrepareFailedException.Error.PLAYBACK_UNAVAILABLE_NO_DATA_CONNECTION);
            }
        }

        // The key is coarse, so a non-null bundle here may still have been prepared for a
        // different start time, URL or storage path. The checks below decide whether it can be
        // reused.
        PresentationBundle presentationBundle = limitedInstancePresentationCache.mCachedPresentations.get(new PresentationKey(videoSpec));

        boolean isVideoSpecMatching = false;
        boolean isStartTimeMatchingWithinThreshold = false;
        boolean isCachedPresentationErrored = false;
        boolean isStoragePathMatching = false;
        boolean isCachedPresentationConsumed = false;

        if (presentationBundle != null) {
            // Depending on config, spec matching uses content ids, or full spec equality that
            // ignores start time. Start time is always judged separately, against the threshold.
            isVideoSpecMatching = limitedInstancePresentationCache.mPreferContentIdForVideoSpecMatch
                    ? isVideoSpecMatchingForCacheUsingContentId(presentationBundle.mCachedSpec, videoSpec)
                    : presentationBundle.mCachedSpec.equalsIgnoringStartTime(videoSpec);
            final TimeSpan cachedStartTime = presentationBundle.mCachedSpec.mStartTime;
            final TimeSpan requestedStartTime = videoSpec.mStartTime;
            // For example, with a 5 s threshold, a cached start of 0 s and a requested start of 3
            // s give a difference of 3e9 ns, which is within 5e9 ns, so the entry can be reused. A
            // requested start of 7 s is rejected.
            final long absTimeDiff = Math.abs(cachedStartTime.mTimeNanoSeconds - requestedStartTime.mTimeNanoSeconds);
            isStartTimeMatchingWithinThreshold = absTimeDiff <= limitedInstancePresentationCache.mSpecStartTimeMatchThresholdNanos;
            final CachedVideoPresentation cachedVideoPresentation = presentationBundle.mCachedPresentation;
            // The presentation's state is read under its own mutex, because the presentation can
            // change that state on another thread.
            synchronized (cachedVideoPresentation.mMutex) {
                isCachedPresentationErrored =
                        cachedVideoPresentation.mPresentationState == CachedVideoPresentation.PresentationState.ERRORED;
            }
            isStoragePathMatching = Objects.equals(downloadStoragePath, presentationBundle.mCachedStoragePath);
            isCachedPresentationConsumed = presentationBundle.mCachedPresentationIsConsumed;

            // An entry is reused only if the spec and start time match, the presentation has not
            // errored, the storage path is the same and the entry is unconsumed. Any single
            // failure leads to a rebuild.
            if (!isVideoSpecMatching
                        || !isStartTimeMatchingWithinThreshold
                        || isCachedPresentationErrored
                        || !isStoragePathMatching
                        || isCachedPresentationConsumed) {
                // If a pre-init finds a consumed entry, that entry is not terminated here. The put
                // at the end of this method replaces it in the map, and whatever holds the
                // consumed presentation keeps playing it.
                if (!isPreInit || !isCachedPresentationConsumed) { // During pre-init, a presentation already marked as consumed is not destroyed.
                    // Log and destroy the existing presentation as this does not match our criteria.
                    DLog.warnf("PresentationCache: Destroying prepared presentation because of mismatch: "
                                    + "isVideoSpecMatching: %s, "
                                    + "startTimesMatchWithinThreshold: %s cachedStartTime: %s, requestedStartTime: %s, "
                                    + "isCachedPresentationErrored: %s, "
                                    + "isStoragePathMatching: %s, cachedStoragePath: %s, requestedStoragePath: %s, "
                                    + "isCachedPresentationConsumed: %s, "
                                    + "cachedSpec: %s, requestedSpec: %s",
                            isVideoSpecMatching,
                            isStartTimeMatchingWithinThreshold,
                            presentationBundle.mCachedSpec.mStartTime,
                            videoSpec.mStartTime,
                            isCachedPresentationErrored,
                            isStoragePathMatching,
                            presentationBundle.mCachedStoragePath,
                            downloadStoragePath,
                            isCachedPresentationConsumed,
                            presentationBundle.mCachedSpec,
                            videoSpec);
                    limitedInstancePresentationCache.destroyPresentationInternal(videoSpec, /* isLaunchingNextEpisode */ false);
                }
            } else {
                DLog.logf("PresentationCache: Playback already prepared for: spec: %s and storagePath: %s",
                        videoSpec,
                        downloadStoragePath);
                // Returning early leaves the existing presentation, with its listeners and
                // consumed flag, untouched.
                return;
            }
        }

        // Evaluated after any destroy above, so removing a stale entry for this key can already
        // free a slot. For example, with a maximum of 2 and entries A (consumed) and B, a new spec
        // first triggers unforced eviction, which removes B.
        if (limitedInstancePresentationCache.mCachedPresentations.size() >= limitedInstancePresentationCache.mMaxCacheSize) {
            boolean evictionSucceeded = limitedInstancePresentationCache.evictOldestPresentation(false);
            if (!evictionSucceeded) {
                // Cache is full and every cached presentation is consumed: a pre-init fails,
                // any other call forces the eviction of the oldest presentation.
                if (isPreInit) {
                    limitedInstancePresentationCache.throwPrepareFailedCacheFull(videoSpec, downloadStoragePath);
                    return;
                }
                // A normal request gets priority over playback that is already running: forced
                // eviction terminates the oldest entry even if it has been consumed.
                if (!limitedInstancePresentationCache.evictOldestPresentation(true)) {
                    limitedInstancePresentationCache.throwPrepareFailedCacheFull(videoSpec, downloadStoragePath);
                    return;
                }
            }
        }

        final String userWatchSessionDebugId;
        // The session debug id is shared across titles. While any presentation is cached, the new
        // title reuses the oldest entry's id. Only an empty cache starts from this title's own id.
        if (!limitedInstancePresentationCache.mCachedPresentations.isEmpty()) {
            userWatchSessionDebugId = limitedInstancePresentationCache.mUserWatchSessionIdManager.getOrCreate(
                    limitedInstancePresentationCache.mCachedPresentations.values().iterator().next().mCachedSpec.mTitleId);
            // Associate this title with the userWatchSessionDebugId
            limitedInstancePresentationCache.mUserWatchSessionIdManager.set(videoSpec.mTitleId, userWatchSessionDebugId);
        } else {
            userWatchSessionDebugId = limitedInstancePresentationCache.mUserWatchSessionIdManager.getOrCreate(videoSpec.mTitleId);
        }
        DLog.logf("PresentationCache: prepareVideo: spec: %s, storagePath: %s, (userWatchSessionId = %s)",
                videoSpec,
                downloadStoragePath,
                userWatchSessionDebugId);

        final TraceKey newVideoPresTraceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, LimitedInstancePresentationCache.class.getSimpleName() + ":newVideoPresentation");
        // The first call may block until the media system is initialized, because the supplier
        // waits on the initialization latch.
        final VideoPresentationFactory videoPresentationFactory = limitedInstancePresentationCache.mVideoPresentationFactorySupplier.get();
        final VideoPresentation videoPresentation = videoPresentationFactory.newVideoPresentation(videoSpec, downloadStoragePath, videoOptions);
        Profiler.endTrace(newVideoPresTraceKey);
        if (presentationEventListener != null) {
            videoPresentation.setListener(presentationEventListener);
        }

        final CachedVideoPresentation cachedPresentation = new CachedVideoPresentation(videoPresentation, limitedInstancePresentationCache, isPreInit);
        // The cached wrapper is registered as a listener after the caller's listener. The wrapper
        // is what records the presentation state that the ERRORED check above reads.
        videoPresentation.setListener(cachedPresentation);
        try {
            // If preparation throws, the method exits with MEDIA_EXCEPTION before the put below,
            // so a failed presentation never enters the map.
            cachedPresentation.mPresentation.prepareAsync();
        } catch (final MediaException e) {
            DLog.exceptionf(e, "PresentationCache: Exception preparing video presentation");
            throw new PrepareFailedException(PrepareFailedException.Error.MEDIA_EXCEPTION);
        }
        // Inserted only after preparation has started. A new key goes to the end of the iteration
        // order, so it becomes the last candidate for eviction.
        limitedInstancePresentationCache.mCachedPresentations.put(new PresentationKey(videoSpec), new PresentationBundle(cachedPresentation, videoSpec, downloadStoragePath));
    }

    /**
     * Always throws after logging the current map size. Callers in prepareVideo follow it with a
     * return that is never reached.
     */
    public final void throwPrepareFailedCacheFull(final VideoSpecification videoSpec,
                                             final File downloadStoragePath) throws PrepareFailedException {
        DLog.warnf("PresentationCache: Failed to prepare video presentation for spec: %s and storagePath: %s, cache full, "
                        + "cache size %s.",
                videoSpec,
                downloadStoragePath,
                mCachedPresentations.size());
        throw new PrepareFailedException(PrepareFailedException.Error.PRESENTATION_CACHE_FULL);
    }

    /**
     * The cached spec must contain every audio track id the request asks for, but not the other
     * way round. For example, cached [en, fr] serves a request for [en], while cached [en] does
     * not serve [en, fr].
     */
    private static boolean isVideoSpecMatchingForCacheUsingContentId(final VideoSpecification cachedVideo,
                                                                                 final VideoSpecification requestedVideo) {
        boolean isCachingEquality = false;
        // While preparing a new video presentation, we compare VideoSpecification elements to decide whether we can re-use a presentation that is in memory.
        if (cachedVideo.mContentId != null && requestedVideo.mContentId != null) {
            isCachingEquality = com.google.common.base.Objects.equal(cachedVideo.mContentId, requestedVideo.mContentId);
        } else {
            isCachingEquality = com.google.common.base.Objects.equal(cachedVideo.mTitleId, requestedVideo.mTitleId);
        }

        // The non-short-circuit &= means every field is compared, including the isTrailer and
        // isLiveStream calls, even after an earlier mismatch.
        isCachingEquality &= com.google.common.base.Objects.equal(cachedVideo.mMimeType, requestedVideo.mMimeType);
        isCachingEquality &= com.google.common.base.Objects.equal(cachedVideo.isTrailer(), requestedVideo.isTrailer());
        isCachingEquality &= com.google.common.base.Objects.equal(cachedVideo.mReportingTag, requestedVideo.mReportingTag);
        isCachingEquality &= com.google.common.base.Objects.equal(cachedVideo.mAudioFormat, requestedVideo.mAudioFormat);
        isCachingEquality &= cachedVideo.mAudioTrackIds.containsAll(requestedVideo.mAudioTrackIds);
        isCachingEquality &= com.google.common.base.Objects.equal(cachedVideo.mMediaQuality, requestedVideo.mMediaQuality);
        isCachingEquality &= com.google.common.base.Objects.equal(cachedVideo.mUrl, requestedVideo.mUrl);
        isCachingEquality &= com.google.common.base.Objects.equal(cachedVideo.mDuration, requestedVideo.mDuration);
        isCachingEquality &= com.google.common.base.Objects.equal(cachedVideo.mAttributes, requestedVideo.mAttributes);
        isCachingEquality &= com.google.common.base.Objects.equal(cachedVideo.isLiveStream(), requestedVideo.isLiveStream());
        isCachingEquality &= com.google.common.base.Objects.equal(cachedVideo.mVideoRegion, requestedVideo.mVideoRegion);
        isCachingEquality &= com.google.common.base.Objects.equal(cachedVideo.mPlaybackToken, requestedVideo.mPlaybackToken);
        isCachingEquality &= com.google.common.base.Objects.equal(cachedVideo.mDoNotUseStoredAssets, requestedVideo.mDoNotUseStoredAssets);
        isCachingEquality &= com.google.common.base.Objects.equal(cachedVideo.mPlaybackEnvelope, requestedVideo.mPlaybackEnvelope);
        isCachingEquality &= com.google.common.base.Objects.equal(cachedVideo.mEPrivacyConsent, requestedVideo.mEPrivacyConsent);
        isCachingEquality &= com.google.common.base.Objects.equal(cachedVideo.mIsEmbedded, requestedVideo.mIsEmbedded);
        isCachingEquality &= com.google.common.base.Objects.equal(cachedVideo.mIsConcurrentPlaybackSupported,
                requestedVideo.mIsConcurrentPlaybackSupported);

        return isCachingEquality;
    }

    /**
     * Toggling does nothing unless the config flag is set and the media system is already
     * initialized. A request made before initialization is dropped, not queued for later.
     */
    public final void toggleCaching(boolean enable) {
        if (mShouldDisableWhisperCacheDuringPreinit) {
            if (mMediaSystem.mInitializationLatch.isInitialized()) {
                // Toggle the Whisper cache on a background thread.
                mCacheToggleExecutor.submit(new ToggleVideoCacheTask(this, enable));
            }
        }
    }

    /**
     * Carries one enable or disable request to the toggle executor. It captures the cache so the
     * task can reach the media system's video cache manager.
     */
    public static final class ToggleVideoCacheTask implements Runnable {
        public final LimitedInstancePresentationCache mLimitedInstancePresentationCache;
        public final boolean mEnabled;

        public ToggleVideoCacheTask(LimitedInstancePresentationCache limitedInstancePresentationCache, boolean enabled) {
            this.mLimitedInstancePresentationCache = limitedInstancePresentationCache;
            this.mEnabled = enabled;
        }

        @Override
        public final void run() {
            LimitedInstancePresentationCache limitedInstancePresentationCache = this.mLimitedInstancePresentationCache;
            boolean enabled = this.mEnabled;
            Objects.requireNonNull(limitedInstancePresentationCache);
            DLog.warnf("PresentationCache: toggling whispercache enabled: %s", Boolean.valueOf(enabled));
            // Applies the requested state to the media system's video cache manager. Because
            // toggles run one at a time in order, the last request submitted is the one that
            // remains in effect.
            limitedInstancePresentationCache.mMediaSystem.getVideoCacheManager().setCachingIsEnabled(enabled);
        }
    }
}
