/*
 * Builds the ad plan for a playback session and hands it to the ad-enabled playback manager, with
 * an optional timeout running alongside. execute checks whether ads apply, fetches validated
 * player resources, picks a cuepoint playlist through getCuepointPlaylist, and may capture and
 * upload the ad manifest. It then calls createAdPlan, which asks the session's factory for the
 * plan and reports timing metrics. Any failure or skipped gate leaves the empty plan in place.
 * Every completion path goes through notifyTaskCompletedIfNecessary, which uses mTaskCompleteLock
 * and mIsTaskComplete so the success notification fires at most once, whichever of execute, the
 * timer or an abort gets there first.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import android.util.Base64;

import com.amazon.atv.cuepoint.CuepointPlaylist;
import com.amazon.atvplaybackdevice.types.ConsumptionType;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerConfig;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.content.urlvending.CuepointPlaylistTransformer;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.identity.IdentityShim;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.AdEnabledPlaybackManager;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.ads.internal.EmptyAdPlan;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.ads.internal.state.AdEnabledPlaybackTimer;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.uriproxy.PersistentUriProxy;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.service.cache.PlayerResourcesCache;
import com.amazon.avod.media.service.cache.PlayerResourcesCacheRequest;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playback.session.PlaybackSession;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.pmet.PMETEventReporter;
import com.amazon.avod.qos.listeners.DefaultPlaybackEventReporter;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.EventBus;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Locale;
import java.util.TimerTask;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Workflow task responsible for acquiring and creating the {@link AdPlan}.
 */
public class PrepareAdPlan extends AsyncResponseBasedTask {

    public final PlaybackSessionResources mPlaybackSessionResources;
    public final PlaybackSessionContext mPlaybackSessionContext;
    public final AdEnabledPlaybackTimer mAdEnabledPlaybackTimer;
    public final Ticker mTicker;
    public final PMETEventReporter mPMETEventReporter;
    public final PlayerResourcesCache mPlayerResourcesCache;
    public final IdentityShim mIdentity;
    public final AdsConfig mAdsConfig;
    /**
     * Guards mIsTaskComplete, which is read and written by execute, by the timer callback and by
     * executeAbort.
     */
    public final Object mTaskCompleteLock = new Object();
    public final DeviceIdentity mDeviceIdentity;
    public final boolean mShouldEnableAdManifestCapturer;
    public final boolean mShouldCaptureSSAIManifests;
    public final String mAdManifestS3Identifier;
    public final ManifestCapturerInterface mManifestCapturer;
    /**
     * Becomes true only under mTaskCompleteLock; once set, later completion attempts return
     * without stopping the timer or notifying again.
     */
    public boolean mIsTaskComplete = false;

    public PrepareAdPlan(final EventBus eventBus, @Nonnull final ExceptionCallback exceptionCallback,
                         @Nonnull final PlaybackSession playbackSession,
                         @Nonnull final PlaybackSessionContext playbackSessionContext,
                         @Nonnull final ManifestCapturerInterface manifestCapturer) {
        super(eventBus, exceptionCallback);

        final PlaybackSessionResources playbackSessionResources = playbackSession.getResources();
        // The timer gets the ad clip prepare timeout from AdsConfig, but it only runs if execute
        // starts it.
        final AdEnabledPlaybackTimer adEnabledPlaybackTimer = new AdEnabledPlaybackTimer(
                AdsConfig.getInstance().getAdClipPrepareTimeout());
        final Ticker ticker = Tickers.ANDROID_TICKER;
        final PMETEventReporter pmetEventReporter = new PMETEventReporter();
        final PlayerResourcesCache playerResourcesCache = PlayerResourcesCache.SingletonHolder.INSTANCE;
        final IdentityShim identity = MediaSystemSharedDependencies.SingletonHolder.sInstance.getIdentityShim();
        final AdsConfig adsConfig = AdsConfig.getInstance();
        final DeviceIdentity deviceIdentity = MediaSystemSharedDependencies.SingletonHolder.sInstance.getDeviceIdentity();
        final boolean shouldEnableAdManifestCapturer = ManifestCapturerConfig.INSTANCE.shouldEnableAdManifestCapturer();
        final boolean shouldCaptureSSAIManifests =
                ManifestCapturerConfig.INSTANCE.mShouldCaptureSSAIManifests.getValue().booleanValue();

        Preconditions.checkNotNull(playbackSessionResources, "playbackSessionResources");
        mPlaybackSessionResources = playbackSessionResources;
        Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
        mPlaybackSessionContext = playbackSessionContext;
        Preconditions.checkNotNull(adEnabledPlaybackTimer, "adEnabledPlaybackTimer");
        mAdEnabledPlaybackTimer = adEnabledPlaybackTimer;
        Preconditions.checkNotNull(ticker, "ticker");
        mTicker = ticker;
        Preconditions.checkNotNull(pmetEventReporter, "pmetEventReporter");
        mPMETEventReporter = pmetEventReporter;
        Preconditions.checkNotNull(playerResourcesCache, "playerResourcesCache");
        mPlayerResourcesCache = playerResourcesCache;
        Preconditions.checkNotNull(identity, "identity");
        mIdentity = identity;
        Preconditions.checkNotNull(adsConfig, "adsConfig");
        mAdsConfig = adsConfig;
        Preconditions.checkNotNull(deviceIdentity, "deviceIdentity");
        mDeviceIdentity = deviceIdentity;
        mShouldEnableAdManifestCapturer = shouldEnableAdManifestCapturer;
        mShouldCaptureSSAIManifests = shouldCaptureSSAIManifests;
        // Fixed identifier passed to the capturer with each ad manifest captured by
        // captureAndUploadAdManifest.
        final String adManifestS3Identifier = "AdManifest";
        Preconditions.checkNotNull(adManifestS3Identifier, "adManifestS3Identifier");
        mAdManifestS3Identifier = adManifestS3Identifier;
        Preconditions.checkNotNull(manifestCapturer, "manifestCapturer");
        mManifestCapturer = manifestCapturer;
    }

    /**
     * Method to capture and upload ad manifest.
     * @param cuepointPlaylist cuepointPlaylist containing the ad manifest.
     */
    public final void captureAndUploadAdManifest(final CuepointPlaylist cuepointPlaylist) {
        final AdPlaybackStateMachineContext context = mPlaybackSessionContext.getAdEnabledPlaybackManager().getContext();
        // The playlist carries the manifest as Base64 text; its decoded bytes are wrapped in a
        // buffer without being copied.
        final ByteBuffer manifestByteBuffer =
                ByteBuffer.wrap(Base64.decode(cuepointPlaylist.encodedManifest.getBytes(), Base64.DEFAULT));
        // Capture time is wall-clock epoch milliseconds.
        final long captureTime = new Date().getTime();
        final ContentSession contentSession = mPlaybackSessionContext.getContentSession();
        // The consumption id is null if no content session has been set on the context yet.
        mManifestCapturer.capture(captureTime,
                manifestByteBuffer,
                contentSession != null ? contentSession.getConsumptionId() : null,
                mDeviceIdentity.getDeviceId(),
                mAdManifestS3Identifier,
                false,
                null);
        // Upload is requested right after the capture, then the ad state machine's primary
        // reporter records an AdManifestUpload metric.
        mManifestCapturer.uploadAdManifest();
        context.getPrimaryEventReporter()
                .reportMetric("AdEvent",
                        "AdManifestUpload",
                        null,
                        "ServerInsertedPlaybackSession: uploading adManifest to s3",
                        null);
    }

    @Nonnull
    public final AdPlan createAdPlan(final VideoSpecification videoSpec,
                                final VideoOptions videoOptions,
                                @Nonnull final String offerType,
                                @Nonnull final PlaybackEventReporter eventReporter,
                                @Nonnull final PlaybackResources playbackResources,
                                @Nullable final CuepointPlaylist cuepointPlaylist,
                                final AdEnabledPlaybackManager adEnabledPlaybackManager,
                                final Stopwatch watch,
                                @Nonnull final String adEventMetric) throws MediaException {
        // The content session may be absent; the factory then gets a null consumption id.
        final ContentSession contentSession = mPlaybackSessionContext.getContentSession();
        AdPlan adPlan;
        // The factory returns a wrapper, and only its mAdPlan is kept.
        adPlan = mPlaybackSessionResources.getAdPlanFactory().newAdPlan(
                videoSpec, videoOptions.mSessionContext,
                offerType, eventReporter, contentSession != null ?
                        contentSession.getConsumptionId() : null,
                playbackResources, cuepointPlaylist, mPlaybackSessionContext.getRendererSchemeType())
                .mAdPlan;
        DLog.logf("PlayerLifecycleWorkflow - Successfully acquired ad plan.");

        // The caller starts the watch before extracting the cuepoint playlist, so AdPlanDownloaded
        // covers both that extraction and this factory call; stopping an already stopped Guava
        // Stopwatch throws IllegalStateException, which execute catches.
        watch.stop();
        eventReporter.reportMetric("AdEvent", "AdPlanDownloaded", new TimeSpan(watch), offerType, null);
        // adEventMetric tells the download path apart from the streaming path, as
        // "ServerInsertedDownload" or "ServerInsertedStreaming".
        eventReporter.reportMetric("AdEvent", adEventMetric, null, "AdPlanCreated successfully", null);
        // Hands the plan to the state machine context here; execute also passes the same plan to
        // the manager's updateAdPlan afterwards.
        adEnabledPlaybackManager.getContext().updatePlan(adPlan);
        return adPlan;
    }

    @Override
    public void execute() throws MediaException {

        // Without a manager there is nothing to give a plan to, so the task completes at once,
        // before any trace or timer is started.
        final AdEnabledPlaybackManager adEnabledPlaybackManager = mPlaybackSessionContext.getAdEnabledPlaybackManager();
        if (adEnabledPlaybackManager == null) {
            notifyTaskCompletedIfNecessary();
            return;
        }

        DLog.logf("PlayerLifecycleWorkflow - Preparing ad plan...");
        final TraceKey adPlanTrackKey = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, "%s:AdPlanRetrieval",
                PrepareAdPlan.class.getSimpleName());

        final AdUriProxy adUriProxy = mPlaybackSessionResources.getAdUriProxy();
        // With prime pre-roll caching on, a SyncTask is queued on the persistent proxy's executor;
        // execute does not wait for it.
        if (adUriProxy.mConfig.getPrimePreRollCacheEnabled()) {
            final PersistentUriProxy persistentUriProxy = adUriProxy.mPersistentUriProxy;
            persistentUriProxy.mExecutorService.execute(persistentUriProxy.new SyncTask());
        }

        // The timeout is skipped only when SSAI is enabled and the DAG SSAI timeout flag is off;
        // in any other case, such as SSAI disabled, the timer starts.
        if (mAdsConfig.mShouldEnableAdPlanTimeOutInDAGSSAI.getValue().booleanValue() || !mAdsConfig.isSSAIEnabled()) {
            mAdEnabledPlaybackTimer.start(new TimerTask() {
                @Override
                public void run() {
                    // If the task already completed, the timer does nothing, so no timeout error
                    // is reported after a plan was delivered or the task was aborted.
                    synchronized (mTaskCompleteLock) {
                        if (mIsTaskComplete) {
                            return;
                        }
                    }

                    // The message shows the timer's configured timeout as it formats.
                    final String message = String.format(Locale.US, "Timed out download ad plan after %s",
                            mAdEnabledPlaybackTimer.mTimeout);
                    DLog.errorf(message);
                    mPlaybackSessionResources.getEventReporter().mPlaybackReporterView.reportError("AdPlanError",
                            message, null);
                    // The task completes even though no plan was acquired; if execute finishes
                    // later, its updateAdPlan still runs but its completion call returns early.
                    notifyTaskCompletedIfNecessary();
                }
            });
        }

        final VideoSpecification videoSpec = mPlaybackSessionContext.getVideoSpec();
        final VideoOptions videoOptions = mPlaybackSessionContext.getVideoOptions();

        final DefaultPlaybackEventReporter eventReporter = mPlaybackSessionResources.getEventReporter().mPlaybackReporterView;
        final String offerType = videoOptions.mOfferType;
        // Child-role suppression needs both the config switch and a child identity.
        final boolean areAdsSuppressedForSyntheticRole = mAdsConfig.shouldSuppressCuepointsForChildRole() && mIdentity.isChild();
        // Download suppression applies only when the config flag is on and the session has a
        // download.
        final boolean areAdsSuppressedForDownloads = mAdsConfig.mSuppressAdsForDownloads.getValue().booleanValue()
                && (mPlaybackSessionContext.getDownload() != null);

        // Stays the empty plan when any gate below fails or an error is caught, so the manager
        // always receives some plan.
        AdPlan adPlan = EmptyAdPlan.INSTANCE;

        // Ads are requested only for a present, non-live, non-trailer spec with mShowAds set and
        // neither suppression active.
        if ((videoSpec != null) && !videoSpec.isLiveStream() && !videoSpec.isTrailer()
                && !areAdsSuppressedForSyntheticRole && !areAdsSuppressedForDownloads && videoSpec.mShowAds) {
            try {
                // Resources are requested with the Streaming consumption type even when the
                // delivery type is DOWNLOAD.
                final PlaybackResources playbackResources = mPlayerResourcesCache.getValidatedResources(new PlayerResourcesCacheRequest(
                        videoSpec, ConsumptionType.Streaming, videoOptions.mSessionContext));

                final Stopwatch watch = Stopwatch.createStarted(mTicker);
                final CuepointPlaylist cuepointPlaylist = getCuepointPlaylist(playbackResources);

                // The download branch needs both SSAI-for-downloads and a DOWNLOAD delivery type;
                // every other case takes the streaming branch, and only that branch may capture
                // the manifest.
                if (mAdsConfig.isSSAIEnabledForDownloads()
                        && mPlaybackSessionContext.getDeliveryType() == DeliveryType.DOWNLOAD) {
                    adPlan = createAdPlan(videoSpec, videoOptions, offerType, eventReporter,
                            playbackResources, cuepointPlaylist, adEnabledPlaybackManager, watch, "ServerInsertedDownload");
                } else {
                    // Capture needs both capturer flags and a playlist to read the encoded
                    // manifest from.
                    if (mShouldEnableAdManifestCapturer && mShouldCaptureSSAIManifests) {
                        if (cuepointPlaylist != null) {
                           captureAndUploadAdManifest(cuepointPlaylist);
                        }
                    }

                    adPlan = createAdPlan(videoSpec, videoOptions, offerType, eventReporter,
                            playbackResources, cuepointPlaylist, adEnabledPlaybackManager, watch, "ServerInsertedStreaming");
                }
            } catch (final MediaException | IllegalStateException ex) {
                // Failures are logged and reported, but not rethrown; execute goes on to hand over
                // the empty plan and complete.
                final String message = String.format(Locale.US, "PlayerLifecycleWorkflow - Error acquiring ad plan: %s", ex.getMessage());
                DLog.errorf(message);
                eventReporter.reportError("AdPlanError", message, null);

                // The counter is keyed by the cause's class name, going one level down, so a
                // MediaException wrapping an IOException counts as "IOException".
                Throwable cause = ex;
                if (ex.getCause() != null) {
                    cause = ex.getCause();
                }
                mPMETEventReporter.reportCounterMetric(new SimpleCounterMetric(
                        "AdPlanRetrievalFailed",
                        ImmutableList.of("Counter",
                                cause.getClass().getSimpleName()), 1L));
            }
        }

        // The manager is updated even if the timer already completed the task.
        adEnabledPlaybackManager.updateAdPlan(adPlan);
        // This does nothing if the timer or an abort completed the task first.
        notifyTaskCompletedIfNecessary();

        // The trace is ended only here; the early return for a missing manager never began one.
        Profiler.endTrace(adPlanTrackKey);
    }

    @Override
    public void executeAbort() {
        // Abort goes through the same guarded completion, which stops the timer and notifies
        // success unless completion already happened.
        notifyTaskCompletedIfNecessary();
    }

    /**
     * Returns {@link CuepointPlaylist} that could either be null or a valid {@link CuepointPlaylist} that needs to be parsed.
     *
     * @param playbackResources {@link PlaybackResources} to use in order to extract the {@link CuepointPlaylist}
     */
    @Nullable
    public final CuepointPlaylist getCuepointPlaylist(@Nonnull final PlaybackResources playbackResources) {
        // A cache record with audio/video URLs wins, and its playlist info is transformed;
        // otherwise the resources' playlist is used if present, else null.
        final Downloadable downloadable = mPlaybackSessionContext.getCacheRecord();
        final Optional<CuepointPlaylist> cuepointPlaylistOptional = playbackResources.mCuepointPlaylist;

        if ((downloadable != null) && (downloadable.getAudioVideoUrls() != null)) {
            return CuepointPlaylistTransformer.transform(downloadable.getAudioVideoUrls().mCuepointPlaylistInfo);
        }
        else if (cuepointPlaylistOptional.isPresent()) {
            return cuepointPlaylistOptional.get();
        }

        return null;
    }

    /**
     * Stops the timer, marks the task complete and notifies success, all under the lock, so
     * concurrent callers produce one notification.
     */
    public final void notifyTaskCompletedIfNecessary() {
        synchronized (mTaskCompleteLock) {
            if (mIsTaskComplete) {
                // Task is being or has been aborted. Complete is either invoked already or will be called with abort.
                return;
            }
            mAdEnabledPlaybackTimer.stop();
            mIsTaskComplete = true;
            notifyTaskSuccess();
        }
    }

}
