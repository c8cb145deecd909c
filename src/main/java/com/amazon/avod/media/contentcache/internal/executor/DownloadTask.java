package com.amazon.avod.media.contentcache.internal.executor;

import android.text.TextUtils;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionEventListener;
import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.LiveWindowDuration;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturer;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestUploaderFactory;
import com.amazon.avod.content.smoothstream.manifest.acquisition.NoOpManifestCapturer;
import com.amazon.avod.content.urlvending.AudioTrackUtils;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ClosePlayerEvent;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.download.Downloadable.DownloadableState;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.contentcache.internal.CacheConfig;
import com.amazon.avod.media.contentcache.internal.LiveCache;
import com.amazon.avod.media.drm.DrmLicenseAcquirer;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.playback.LifecycleProfilerFactory;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.pmet.WhisperCacheMetrics;
import com.amazon.avod.qos.listeners.ContentManagementEventListener;
import com.amazon.avod.qos.listeners.QoSEventManager;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;
import com.amazon.avod.qos.listeners.QosEventListenerBase;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.amazon.video.sdk.player.PlaybackEnvelope;
import com.amazon.video.sdk.player.PlaybackEnvelopeValidator;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.eventbus.Subscribe;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implements a task for the DownloadExecutor
 * to allow it to initiate and monitor cache downloads.
 */
public class DownloadTask implements DownloadExecutorTask, ContentSessionEventListener {
    /**
     * Creates a new DownloadTask.
     *
     * @param drmSystem so that we know what to use for doing licensing operations.
     * @param sessionFactory the ContentSessionFactory to use to create ContentSessions to actually download content.
     * @param workItem the work item to complete.
     * @param qosEventManagerFactory manages creation of listeners that we can attach to our ContentSession objects in order
     *                               to generate PMET metrics.
     * @param urlFetcher gets PlaybackUrls we can use to perform the download.
     * @param rendererSchemeController the RendererSchemeController to help get the RendererScheme to use during the download operation.
     * @param liveCache A live cache from TitleId to a ContentSession for an active playback session. Used for linking to
     *                  a live cache download.
     */
    public DownloadTask(@Nonnull final BaseDrmSystem drmSystem,
                        @Nonnull final ContentSessionFactory sessionFactory,
                        @Nonnull final Downloadable workItem,
                        @Nonnull final QoSEventManagerFactory qosEventManagerFactory,
                        @Nonnull final ContentUrlFetcher urlFetcher,
                        @Nonnull final RendererSchemeController rendererSchemeController,
                        @Nonnull final LiveCache liveCache)
    {
        // Each task wraps the given DRM system in its own license acquirer.
        final DrmLicenseAcquirer licenseAcquirer = new DrmLicenseAcquirer(drmSystem);

        // Config values are read once, here, so a later change does not affect a task that already
        // exists.
        final CacheConfig cacheConfig = CacheConfig.INSTANCE;
        final boolean shouldCacheLiveContentSessions = cacheConfig.mShouldCacheLiveContentSessions.getValue();
        final boolean shouldUseCacheDirectoryFileSize = cacheConfig.mUseCacheDirectoryFileSize.getValue();
        final boolean shouldUseAuxCacheTTL = cacheConfig.shouldUseAuxCacheTTL();
        final PlaybackPmetMetricReporter reporter = PlaybackPmetMetricReporter.SingletonHolder.INSTANCE;
        final PlaybackEnvelopeValidator playbackEnvelopeValidator =
                MediaSystemSharedDependencies.SingletonHolder.sInstance.getPlaybackEnvelopeValidator();
        // For use in blocking until the state of the task is known (and we know it won't be changed
        // when an asynchronous operation finishes)
        mMonitor = new Object();
        // mResult stays null until setResult runs, and execute() waits on exactly that.
        mOfflineKeyId = null;
        mDurationCached = null;
        mStartingSizeInKiloBytes = 0L;
        mHasHandledClosePlayerEvent = false;
        mShouldUseAuxCacheTTL = false;
        mContentSessionFactory = Preconditions.checkNotNull(sessionFactory, "sessionFactory");
        mItem = Preconditions.checkNotNull(workItem, "workItem");
        mLicenseAcquirer = Preconditions.checkNotNull(licenseAcquirer, "licenseAcquirer");
        mQoSEventManagerFactory = Preconditions.checkNotNull(qosEventManagerFactory, "qosEventManagerFactory");
        mUrlFetcher = Preconditions.checkNotNull(urlFetcher, "urlFetcher");
        mRendererSchemeController = Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
        mLiveCache = Preconditions.checkNotNull(liveCache, "liveCache");
        mShouldCacheLiveContentSessions = shouldCacheLiveContentSessions;
        mShouldUseCacheDirectoryFileSize = shouldUseCacheDirectoryFileSize;
        // This overwrites the false assigned above with the configured value.
        mShouldUseAuxCacheTTL = shouldUseAuxCacheTTL;
        mPlaybackPmetMetricReporter = Preconditions.checkNotNull(reporter, "playbackPmetMetricReporter");
        // The timer starts at construction, not in execute(), so the reported cache time also
        // covers any wait before execution.
        mDownloadTimer = Stopwatch.createStarted();
        mPlaybackEnvelopeValidator = Preconditions.checkNotNull(playbackEnvelopeValidator, "playbackEnvelopeValidator");
    }

    /**
     * Gets the item that this task is executing for.
     */
    @Nonnull
    public final Downloadable mItem;

    /**
     * Used to acquire DRM licenses as part of handling the download.
     */
    @Nonnull
    public final DrmLicenseAcquirer mLicenseAcquirer;

    /**
     * Gets the ContentSessionFactory to use when we need to create a session to actually download content.
     */
    @Nonnull
    public final ContentSessionFactory mContentSessionFactory;

    /**
     * Gets the ContentSession object we created. This field will be null until
     * {@link DownloadTask#execute()} has created the session.
     */
    @Nullable
    public ContentSession mContentSession;

    /**
     * Gets the QoSEventManagerFactory that provides Tasks a QoSEventManager that they can use to hook up
     * to ContentSession and report PMET metrics.
     */
    @Nonnull
    public final QoSEventManagerFactory mQoSEventManagerFactory;

    /**
     * A live cache from TitleId to a ContentSession for an active playback session.
     */
    @Nonnull
    public final LiveCache mLiveCache;

    /**
     * Object used to lock on for monitoring changes to {@link DownloadTask#mResult}
     */
    public final Object mMonitor;

    /**
     * Gets the object that handles fetching PlaybackUrls.
     */
    @Nonnull
    public final ContentUrlFetcher mUrlFetcher;

    /**
     * The offline key id that was used to save the offline license.
     */
    @Nullable
    public String mOfflineKeyId;

    /**
     * Set by the callback when the execution of the task finishes.
     */
    @Nullable
    public Result mResult;

    /**
     * The amount of media that was actually cached. This may be different from what was requested.
     */
    @Nullable
    public TimeSpan mDurationCached;

    /**
     * The amount of disk in kilo bytes that is currently occupied by the downloadable.
     */
    public long mStartingSizeInKiloBytes;

    /**
     * Gets the RendererSchemeController to get the correct RendererScheme from.
     */
    @Nonnull
    public final RendererSchemeController mRendererSchemeController;

    /**
     * Flag to indicate whether we should actually attempt to utilize live cache functionality.
     */
    public final boolean mShouldCacheLiveContentSessions;

    /**
     * Flag on if this download should calculate size based on directory file size.
     */
    public final boolean mShouldUseCacheDirectoryFileSize;

    /**
     * Makes close-player cleanup run at most once per task.
     */
    public boolean mHasHandledClosePlayerEvent;

    public final PlaybackPmetMetricReporter mPlaybackPmetMetricReporter;

    /**
     * When false, content-cache items whose URLs carry an aux cache key are deleted instead of
     * cached.
     */
    public boolean mShouldUseAuxCacheTTL;

    /**
     * Stopped once, at the end of execute(); Guava throws IllegalStateException on a second stop.
     */
    public final Stopwatch mDownloadTimer;

    @Nonnull
    public final PlaybackEnvelopeValidator mPlaybackEnvelopeValidator;

    @Override
    public void cancel() {
        // Cancelling records QUEUED, but only if no result exists yet. It blocks while execute()
        // holds the monitor and takes effect once execute() is waiting.
        setResult(DownloadableState.QUEUED, true);
    }

    @Override
    @Nonnull
    public Result execute() {
        // This is compared with the item's type when deciding whether to keep the session alive.
        final ContentSessionType sessionType = ContentSessionType.LIVE_CACHE;
        // This stays ERRORED except for the URL-fetch errors below, so MediaException and
        // interruption both end as ERRORED.
        DownloadableState newState = DownloadableState.ERRORED;

        // The monitor is held throughout, apart from inside wait(). Callbacks and cancel() on
        // other threads block until then.
        synchronized (mMonitor) {
            VideoSpecification videoSpec = mItem.getSpecification();
            final QoSEventManager qosEventManager = mQoSEventManagerFactory.newQoSEventManager(
                    videoSpec, mItem.getSessionContext());
            qosEventManager.mContentListener.mQosNote = mItem.getQosNote();
            final RendererScheme rendererScheme = mRendererSchemeController.getRendererScheme(null, null);

            DrmScheme drmScheme;
            // A scheme set on the item takes precedence over the renderer's current one. The same
            // applies to the scheme type below.
            if (mItem.getDrmScheme() == null) {
                drmScheme = rendererScheme.getDrmFramework().getCurrentDrmScheme();
            } else {
                drmScheme = mItem.getDrmScheme();
            }

            final RendererSchemeType schemeType;
            if (mItem.getRendererSchemeType() == null) {
                schemeType = rendererScheme.getSchemeType();
            } else {
                schemeType = mItem.getRendererSchemeType();
            }

            // This baseline is taken before downloading, so the gain is end size minus start size.
            // For example, 1200 KB at the start and 1700 KB at the end gives 500. Both are 0 when
            // directory size is not used.
            mStartingSizeInKiloBytes = getCacheDirectoryFileInKiloBytes();

            AudioVideoUrls audioVideoUrls;
            PlaybackEnvelope playbackEnvelope = null;
            // Pre-supplied URLs skip validation and fetching, leaving playbackEnvelope null.
            // Licensing then falls back to the spec's envelope.
            if (mItem.getAudioVideoUrls() == null) {
                // Get the stream URLs.
                try {
                    if (videoSpec.mPlaybackEnvelope != null) {
                        playbackEnvelope = mPlaybackEnvelopeValidator.validate(videoSpec.mPlaybackEnvelope);
                    }

                    // The validated envelope replaces the original in the spec, so both URL
                    // fetching and the session see it. A null from validate keeps the original
                    // spec.
                    if (playbackEnvelope != null) {
                        final VideoSpecification.Builder builder = new VideoSpecification.Builder(videoSpec);
                        builder.mPlaybackEnvelope = playbackEnvelope;
                        videoSpec = builder.build();
                    }

                    audioVideoUrls = mUrlFetcher.getAudioVideoUrls(
                            videoSpec,
                            mItem.getSessionContext(),
                            mItem.getSessionType(),
                            null,
                            qosEventManager.mReporter,
                            schemeType,
                            rendererScheme,
                            false);
                } catch (final ContentException ex) {
                    // Load shedding and unowned downloads make the item NOT_DOWNLOADABLE; any
                    // other content error is ERRORED. No session exists yet, so none is included.
                    newState = (
                        ex.getErrorCode() == ContentException.ContentError.SERVICE_CALL_LOAD_SHED ||
                        ex.getErrorCode() == ContentException.ContentError.DOWNLOAD_NOT_OWNED) ? DownloadableState.NOT_DOWNLOADABLE : DownloadableState.ERRORED;

                    setResult(newState, false);
                    qosEventManager.reportErrorFetchingContentUrls(ex, true);

                    // This path returns before the timer metric is reported.
                    return mResult;
                }
            } else {
                audioVideoUrls = mItem.getAudioVideoUrls();
            }

            DLog.logf("Starting download ContentSession for %s", videoSpec);

            // Widevine requires a DASH url, so fall back to PlayReady when the first url is not DASH.
            if (!ContentUrl.isDashUrl(audioVideoUrls.mContentUrls.get(0)) && (drmScheme == DrmScheme.WIDEVINE)) {
                DLog.warnf("Cannot use Widevine DrmScheme without DASH, reverting to PlayReady!");
                drmScheme = DrmScheme.PLAYREADY;
            }

            // Live cache sessions require a LiveWindowDuration instance to be created and passed to the ContentSession.
            final LiveWindowDuration liveWindowDuration =
                    mItem.getSessionType() == ContentSessionType.LIVE_CACHE ? new LiveWindowDuration() : null;

            final ContentManagementEventBus eventBus = new ContentManagementEventBus();

            // Register {@link DownloadTask} with eventBus for listening for ClosePlayerEvent.
            if (mItem.getSessionType() == ContentSessionType.LIVE_CACHE) {
                // Only live cache tasks receive ClosePlayerEvent.
                eventBus.registerEventBusHandler(this);
            }

            ManifestCapturerInterface manifestCapturer;
            // Manifests are captured only for live streams.
            if (videoSpec.isLiveStream()) {
                final ManifestCapturer manifestCapturerImpl = new ManifestCapturer(
                    new ManifestUploaderFactory().createManifestUploader(),
                    videoSpec
                );
                manifestCapturer = manifestCapturerImpl;
            } else {
                // use the NoOp Capturer
                manifestCapturer = new NoOpManifestCapturer();
            }

            mContentSession = mContentSessionFactory.newContentSession(
                    videoSpec,
                    mItem.getStoragePath(),
                    mItem.getSessionType(),
                    audioVideoUrls,
                    drmScheme,
                    schemeType,
                    LifecycleProfilerFactory.createLifecycleProfiler(false),
                    liveWindowDuration,
                    null,
                    eventBus,
                    qosEventManager.mReporter,
                    manifestCapturer
            );

            // Content cache of server inserted ads is only allowed when the aux cache TTL is used.
            if (mItem.getSessionType() == ContentSessionType.CONTENT_CACHE &&
                    mContentSession.getAudioVideoUrls() != null &&
                    !TextUtils.isEmpty(mContentSession.getAudioVideoUrls().mAuxCacheKey) &&
                    !mShouldUseAuxCacheTTL) {
                DLog.logf("Ads are inserted in manifest during ServerInsertedPlaybackSession." +
                        "Returning early without caching. AuxCacheKey:%s", mContentSession.getAudioVideoUrls().mAuxCacheKey);
                setResult(DownloadableState.DELETE_IMMEDIATELY, false);
                return mResult;
            }

            // The listener is set before begin(), so completion or error callbacks from the start
            // of the session reach setResult.
            mContentSession.setListener(this);

            // Hook up listeners so that we can report metrics about this.
            qosEventManager.bindListeners(mContentSession, mItem.getSessionType());
            final DeliveryType deliveryType = ContentManagementEventListener.CONSUMPTION_TYPE_MAP.get(mItem.getSessionType());
            qosEventManager.mContentListener.mReporter.setDeliveryType(deliveryType);
            qosEventManager.setAudioLanguage(AudioTrackUtils.getDefaultLanguageCode(
                    videoSpec.mAudioTrackIds, audioVideoUrls.mAudioTrackMetadataList));

            boolean downloadInProgress = false;

            try {
                mContentSession.begin();

                // A begin() that leaves the session inactive counts as a failed start.
                if (!mContentSession.isActive()) {
                    DLog.warnf("Content session begin() failed, interrupting cache task.");
                    throw new ContentException(ContentException.ContentError.SESSION_BEGIN_FAILED,
                            "Content session begin() failed, interrupting cache task.", null, null);
                }

                if (mItem.getSessionType() == ContentSessionType.LIVE_CACHE && mShouldCacheLiveContentSessions) {
                    // A rejected session is ended here because the normal path below leaves live
                    // cache sessions running.
                    if (!mLiveCache.addToCache(mItem.getSpecification().mTitleId, mContentSession)) {
                        final String msg = String.format(Locale.US,
                                "Content session for %s rejected by LiveCache.addToCache(), already cached or prepared.",
                                mItem.getSpecification().mTitleId);
                        DLog.warnf(msg);
                        mContentSession.end(true);
                        throw new ContentException(ContentException.ContentError.SESSION_BEGIN_FAILED, msg, null, null);
                    }
                }

                // From here on, a failure result includes the session.
                downloadInProgress = true;
                mDurationCached = mContentSession.getContext().getDuration();
                mOfflineKeyId = mItem.getOfflineKeyId();
                if (mItem.isLicensable()) {
                    // Licensing may replace the stored key id. The validated envelope is preferred
                    // over the spec's.
                    mOfflineKeyId = mLicenseAcquirer.doLicensing(mContentSession, mItem.getSessionContext(),
                        drmScheme, schemeType, mOfflineKeyId,
                        playbackEnvelope != null ? playbackEnvelope : videoSpec.mPlaybackEnvelope);
                }
                // Live cache items complete as soon as licensing is done; the session keeps
                // downloading.
                if (mItem.getSessionType() == ContentSessionType.LIVE_CACHE) {
                    setResult(DownloadableState.COMPLETED, true);
                }
            } catch (final MediaException e) {
                setResult(newState, downloadInProgress);
            }

            // The loop guards against spurious wakeups. wait() releases the monitor so callbacks
            // or cancel() can set the result. An interrupt ends the wait with ERRORED.
            while (mResult == null) {
                try {
                    mMonitor.wait();
                } catch (final InterruptedException ex) {
                    setResult(newState, true);
                }
            }

            // Listeners are released for every outcome once a result exists.
            final QosEventListenerBase[] qosEventListeners = qosEventManager.mQosEventListeners;
            if (qosEventListeners != null) {
                for (final QosEventListenerBase listener : qosEventListeners) {
                    listener.release();
                }
            }

            // After this, later session callbacks no longer reach this task, including a fatal
            // error that would remove the live cache entry.
            mContentSession.setListener(null);
            boolean endSession = true;
            // With live caching enabled, a live cache session stays running in LiveCache. It is
            // ended later by cleanupCachedLiveContentSession.
            if (mItem.getSessionType() == sessionType && mShouldCacheLiveContentSessions) {
                DLog.logf("Not terminating content session for live cache title %s", mItem.getSpecification().mTitleId);
                endSession = false;
            }
            if (endSession) {
                mContentSession.end(true);
            }

        mPlaybackPmetMetricReporter.reportCacheOperationTimerMetric(
                WhisperCacheMetrics.CacheOperation.CONTENT_CACHE, mDownloadTimer.stop().elapsed(TimeUnit.MILLISECONDS));

        // The key id comes from the field because mResult may have been built by a callback before
        // licensing set it.
        return new Result(
                  mResult.mNewState,
                  mResult.mSessionData,
                  Optional.fromNullable(mOfflineKeyId),
                  mResult.mDurationCached,
                  mResult.mSizeGainedInKiloBytes);
        }
    }

    @Override
    public void onFatalError(@Nonnull final ContentException ex) {
        // If a result already exists, only the live cache cleanup has effect.
        setResult(DownloadableState.ERRORED, true);
        cleanupCachedLiveContentSession();
    }

    @Override
    public void onDownloadStart(final long downloadStartOffsetMs) {
        // no-op
    }

    @Override
    public void onContentFragmentDownloaded(@Nonnull final SampleType sampleType, final long sizeInBytes, final long downloadSpeedInKBPs) {
        // no-op
    }

    @Override
    public void onDownloadComplete() {
        setResult(DownloadableState.COMPLETED, true);
    }

    @Override
    public void onContentMetadataAcquired(@Nonnull final String secureStopId) {
        //no-op
    }

    @Override
    public void onAuxiliaryDownloadEligibilityStateChanged(final boolean auxiliaryDownloadEligible) {
        //no-op
    }

    @Override
    public void onSessionEnding() {
        // no-op
    }

    /*
    Gets the size of the item's storage directory in kilo bytes, or zero if the directory size is not used.
     */
    public final long getCacheDirectoryFileInKiloBytes() {
        // The cast drops any fractional kilobyte.
        return mShouldUseCacheDirectoryFileSize ?
                (long) DataUnit.BYTES.toKiloBytes(DiskUtils.getSizeRecursiveInBytes(mItem.getStoragePath())) : 0L;
    }

    /**
     * Cleans up the cached live content session the first time the player is closed.
     */
    @Subscribe
    public void handleClosePlayerEvent(@Nonnull final ClosePlayerEvent closePlayerEvent)
    {
        Preconditions.checkNotNull(closePlayerEvent, "closePlayerEvent");
        // Only the first close event triggers cleanup.
        if (mHasHandledClosePlayerEvent) {
            return;
        }
        mHasHandledClosePlayerEvent = true;
        cleanupCachedLiveContentSession();
    }

    public final void cleanupCachedLiveContentSession() {
        // Only applies to live cache items with live caching enabled. A null from popFromCache
        // leaves nothing to end.
        if (mItem.getSessionType() == ContentSessionType.LIVE_CACHE && mShouldCacheLiveContentSessions) {
            final ContentSession liveCacheSession = mLiveCache.popFromCache(mItem.getSpecification().mTitleId);

            if (liveCacheSession != null) {
                // Unregister the download task to not receive anymore events from the content session.
                liveCacheSession.getEventDispatcher().unregisterEventBusHandler(this);

                DLog.logf("Shutting down LIVE_CACHE ContentSession for title: %s", mItem.getSpecification().mTitleId);
                liveCacheSession.end(true);
            }
        }
    }

    /**
     * Records the result of the task, unless one is already set, and wakes up execute().
     */
    public final void setResult(@Nonnull final Downloadable.DownloadableState state, final boolean includeSession) {
        // The monitor is used to ensure that the thread running the execute() method sees
        // that mResult is changed
        synchronized (mMonitor) {
            // The first result wins. Later calls, such as an error after completion, only wake the
            // waiter.
            if (mResult == null) {
                // We may get error and onDownloadComplete, in that case last reported state remains valid
                final ContentSession contentSessionToInclude = includeSession ? mContentSession : null;
                // The gain is clamped at zero; for example, a start of 800 KB and a current size
                // of 500 KB gives 0.
                mResult = new Result(state, contentSessionToInclude, Optional.fromNullable(mOfflineKeyId), mDurationCached, Math.max(getCacheDirectoryFileInKiloBytes() - mStartingSizeInKiloBytes, 0L));
            }
            // Notifying even when a result already exists lets execute() recheck and leave its
            // wait.
            mMonitor.notifyAll();
        }
    }
}
