/*
 * Fetches the ad plan for one offer type and hands it to a listener; as a playback listener it
 * also pushes the stored plan to the timeline manager and may upload the ad manifest once playback
 * starts. acquireManifest, exposed through mAcquireRunnable, either skips the request with an
 * empty plan when ads do not apply or asks the plan factory for a plan, storing the plan and any
 * cuepoint playlist in mutable fields. mTimeoutTask reads those same fields: if it fires while no
 * breaks are stored it reports an empty plan. onStarted later reads the stored cuepoint playlist,
 * so capture depends on a playlist having been set or fetched first.
 */
package com.amazon.avod.media.ads.internal.state;

import android.util.Base64;

import com.amazon.atv.cuepoint.CuepointPlaylist;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerConfig;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.identity.IdentityShim;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdClip;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.AdPlanFactory;
import com.amazon.avod.media.ads.internal.AdPlanResult;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.EmptyAdPlan;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.TimelineManager;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playback.event.AdPlanFetchedEvent;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.pmet.PMETEventReporter;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;
import com.google.common.collect.ImmutableList;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Encapsulates the retrieval of AdPlans.
 */
@Deprecated
public class AsyncAdPlanRetriever implements VideoPresentationEventListener {

    /**
     * Ticker used to time the ad plan download.
     */
    public final Ticker mTicker;

    /**
     * Ads configuration.
     */
    public final AdsConfig mAdsConfig;

    /**
     * Playback session state shared with the state machine; it supplies the video specification,
     * options, content session and primary event reporter used by retrieval, timeout and capture.
     */
    @Nonnull
    public final AdPlaybackStateMachineContext mContext;

    /**
     * Builds the plan from the video specification, session context, offer type, consumption id
     * and cuepoint playlist; its MediaException is the only failure acquireManifest catches.
     */
    @Nonnull
    public final AdPlanFactory mPlanFactory;
    
    @Nonnull
    public final ExecutorService mExecutor;

    /**
     * Timer to handle timeouts.
     */
    public final AdEnabledPlaybackTimer mTimer;
    
    /**
     * The offer type that we are responsible for.
     */
    @Nonnull
    public final String mOfferType;
    
    /**
     * Listener for ad plan download complete events.
     */
    @Nonnull
    public final AsyncAdPlanRetrieverListener mListener;

    /**
     * Task that runs to download the ad plan.
     */
    public final Runnable mAcquireRunnable;

    /**
     * Timer task for when the download exceeds the allotted timeout period.
     */
    public final TimerTask mTimeoutTask;

    /**
     * Optional timeline manager notified when the ad plan retrieval completes.
     */
    @Nullable
    public final TimelineManager mTimelineManager;

    /**
     * The PMET event reporter for recording metrics and events.
     */
    public final PMETEventReporter mPMETEventReporter;

    /** Device identity used when capturing the ad manifest. */
    public final DeviceIdentity mDeviceIdentity;

    /**
     * Flags read in onStarted to decide whether ad manifests are captured, with a global switch
     * plus separate switches for server and client inserted sessions.
     */
    public final ManifestCapturerConfig mManifestCapturerConfig;

    /**
     * The transport used to report playback events.
     */
    @Nonnull
    public PlaybackEventTransport mPlaybackEventTransport;

    /**
     * Ad event broadcaster for sending ad plan events that happen during the download operation
     * (for example download error events).
     */
    @Nonnull
    public final AdEventTransport mAdEventTransport;

    /**
     * Direct reference to the downloaded adPlan, if there's any.
     */
    public AdPlan mAdPlan = EmptyAdPlan.INSTANCE;

    /**
     * Direct reference to downloaded cuepoint playlist, if there's any.
     */
    public CuepointPlaylist mCuepointPlaylist;

    /**
     * Lets the owner supply a playlist before acquireManifest runs; it is passed to the plan
     * factory, and a playlist returned with the plan replaces it. Null is accepted, in which case
     * onStarted skips capture unless the factory later returns one.
     */
    public void setCuepointPlaylist(@Nullable final CuepointPlaylist cuepointPlaylist) {
        mCuepointPlaylist = cuepointPlaylist;
    }

    /**
     * Identity utility for getting visibility into current user identity and profile.
     */
    public final IdentityShim mIdentity;

    /**
     * Only context, factory, executor, timer, offer type, listener and the two transports are
     * required; timelineManager may be null and each use of it is guarded. Ticker, ads config,
     * identity, device identity and capturer config come from process-wide singletons, so they are
     * fixed at construction.
     */
    public AsyncAdPlanRetriever(@Nonnull final AdPlaybackStateMachineContext context,
                                @Nonnull final AdPlanFactory adPlanFactory,
                                @Nonnull final ExecutorService executor,
                                @Nonnull final AdEnabledPlaybackTimer timer,
                                @Nonnull final String offerType,
                                @Nonnull final AsyncAdPlanRetrieverListener listener,
                                @Nonnull final AdEventTransport adEventTransport,
                                @Nullable final TimelineManager timelineManager,
                                @Nonnull final PlaybackEventTransport playbackEventTransport) {
        mContext = Preconditions.checkNotNull(context, "context");
        mPlanFactory = Preconditions.checkNotNull(adPlanFactory, "planFactory");
        mExecutor = Preconditions.checkNotNull(executor, "executor");
        mTimer = Preconditions.checkNotNull(timer, "timer");
        mOfferType = Preconditions.checkNotNull(offerType, "offerType");
        mListener = Preconditions.checkNotNull(listener, "listener");
        mTicker = Preconditions.checkNotNull(Tickers.ANDROID_TICKER, "ticker");
        mPMETEventReporter = Preconditions.checkNotNull(new PMETEventReporter(), "pmetEventReporter");
        mAdEventTransport = Preconditions.checkNotNull(adEventTransport, "adEventTransport");
        mIdentity = Preconditions.checkNotNull(
                MediaSystemSharedDependencies.SingletonHolder.sInstance.getIdentityShim(), "identity");
        mAdsConfig = Preconditions.checkNotNull(AdsConfig.getInstance(), "adsConfig");
        mTimelineManager = timelineManager;
        mPlaybackEventTransport = Objects.requireNonNull(playbackEventTransport);
        mDeviceIdentity = Preconditions.checkNotNull(
                MediaSystemSharedDependencies.SingletonHolder.sInstance.getDeviceIdentity(), "deviceIdentity");
        mManifestCapturerConfig = Preconditions.checkNotNull(ManifestCapturerConfig.INSTANCE, "manifestCapturerConfig");

        // The runnable just calls acquireManifest on this instance, so whoever runs it drives the
        // whole retrieval, the listener callback and the timer stop.
        mAcquireRunnable = this::acquireManifest;
        // Runs when the download exceeds mTimer's timeout. It logs and reports the error, falls
        // back to an empty plan only if no breaks are stored yet, and in every case posts a
        // retriable network error, even when partially downloaded breaks are kept.
        mTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                final String msg = String.format(Locale.US, "Timed out download ad plan after %s", mTimer.mTimeout);
                DLog.errorf(msg);
                mContext.getPrimaryEventReporter().reportError("AdPlanError", msg, null);

                if (mAdPlan == null || mAdPlan.getBreaks().isEmpty()) {
                    // if we were able to download some AdBreaks we will still continue with what we have
                    // received. However if the adPlan was not downloaded we will notify with an empty adPlan.
                    mListener.notifyRetrievalComplete(EmptyAdPlan.INSTANCE);
                }
                // broadcast an ad plan download timeout error so anyone with interest on this event
                // can take an appropriate action.
                mAdEventTransport.postEvent(new RetriablePlaybackErrorEvent(TimeSpan.ZERO,
                        new ContentException(ContentException.ContentError.NETWORK_ERROR, "Timeout downloading Ad Plan", null, null)));
            }
        };
    }

    /**
     * Does the work to acquire the AdManifest object and then makes a decision besed on whether or not 
     * this offer type is eligible for showing ads.
     */
    public void acquireManifest() {
        // The trace is ended on both exit paths below, each after mTimer.stop, so any new exit
        // from this method needs the same two calls.
        final TraceKey key = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, "%s:AdPlanRetrieval", AsyncAdPlanRetriever.class.getSimpleName());
        final VideoSpecification videoSpec = mContext.mVideoSpecification;
        final VideoOptions videoOptions = mContext.getPlaybackSessionContext().getVideoOptions();
        PlaybackEventReporter playbackEventReporter = mContext.getPrimaryEventReporter();

        // Any one of these conditions skips the request: live streams, trailers, child profiles
        // when suppression is configured, or content whose specification has ads turned off.
        if (videoSpec.isLiveStream() || 
            videoSpec.isTrailer() || 
            (mAdsConfig.shouldSuppressCuepointsForChildRole() && mIdentity.isChild()) ||
            !videoSpec.mShowAds) {
            // Ads do not apply to this content
            mListener.notifyRetrievalComplete(EmptyAdPlan.INSTANCE);
            
            // Passes the mAdPlan field, which holds EmptyAdPlan.INSTANCE from its initializer
            // unless an earlier call stored a fetched plan.
            if (mTimelineManager != null) {
                mTimelineManager.notifyAdPlanRetrievalComplete(mAdPlan, mContext);
            }
            
            mTimer.stop();
            Profiler.endTrace(key);
            return;
        } else {
            try {
                // The stopwatch covers the factory call, event posting and the feedback loop,
                // because it is stopped only after the feedback string is built.
                final Stopwatch stopwatch = Stopwatch.createStarted(mTicker);
                AdPlanResult result = mPlanFactory.newAdPlan(videoSpec,
                                      videoOptions.mSessionContext,
                                      mOfferType,
                                      playbackEventReporter,
                                      getConsumptionId(),
                                      null,
                                      mCuepointPlaylist,
                                      this.mContext.getPlaybackSessionContext().getRendererSchemeType());
                // Stored before any reporting, so a timeout that fires during the rest of this
                // block sees the fetched breaks and keeps them rather than falling back to an
                // empty plan.
                mAdPlan = result.mAdPlan;
                // A playlist returned with the plan replaces the one given through
                // setCuepointPlaylist; when none is returned the earlier one is kept for
                // onStarted.
                if (result.mCuepointPlaylistOptional.isPresent()) {
                    mCuepointPlaylist = result.mCuepointPlaylistOptional.get();
                }
                DLog.logf("Successfully acquired ad plan.");

                mPlaybackEventTransport.postEvent(new AdPlanFetchedEvent(mAdPlan));
                // The metric detail starts with the offer type and plan duration, then appends
                // each break followed by its clips in order, for example break one, its two clips,
                // then break two.
                final String name = String.format("OfferType: %s Adplan Duration: %s", mOfferType, mAdPlan.getDuration());
                final StringBuilder feedback = new StringBuilder(name);
                for (final AdBreak adBreak : mAdPlan.getBreaks()) {
                    feedback.append(adBreak);
                    for (final AdClip adClip : adBreak.getClips()) {
                        feedback.append(adClip);
                    }
                }
                final TimeSpan timeSpentAcquiring = new TimeSpan(stopwatch.stop());

                playbackEventReporter.reportMetric("AdEvent", "AdPlanDownloaded", timeSpentAcquiring, feedback.toString(), null);
            } catch (MediaException ex) {
                final String msg = String.format(Locale.US, "Error acquiring ad plan: %s", ex.getMessage());
                DLog.errorf(msg);
                playbackEventReporter.reportError("AdPlanError", msg, null);
                // The counter is tagged with the class of the underlying cause when there is one,
                // so a MediaException wrapping an IOException is counted under IOException instead
                // of the exception's own class name.
                final Throwable t = ex.getCause() == null ? ex : ex.getCause();
                mPMETEventReporter.reportCounterMetric(new SimpleCounterMetric("AdPlanRetrievalFailed",
                        ImmutableList.of("Counter", t.getClass().getSimpleName()), 1L));
                // Failure is also broadcast as a retriable error at time zero; execution then
                // falls through to notify the listener with whatever mAdPlan still holds, the
                // empty plan unless an earlier call stored one.
                mAdEventTransport.postEvent(new RetriablePlaybackErrorEvent(TimeSpan.ZERO, ex));
            }

            // Reached both after a fetched plan and after a caught MediaException, and the
            // timeline manager then receives the same plan as the listener.
            mListener.notifyRetrievalComplete(mAdPlan);
            
            if (mTimelineManager != null) {
                mTimelineManager.notifyAdPlanRetrievalComplete(mAdPlan, mContext);
            }

            mTimer.stop();        
            Profiler.endTrace(key);
        }
    }

    /**
     * Returns null when there is no content session or when the session throws
     * IllegalStateException, so a null id reaches the plan factory and the manifest capturer in
     * those cases.
     */
    public String getConsumptionId() {
        ContentSession contentSession = mContext.getPlaybackSessionContext().getContentSession();
        String consumptionId = null;
        if (contentSession != null) {
            try {
                consumptionId = contentSession.getConsumptionId();
            } catch (IllegalStateException iex) {
                DLog.warnf("cannot get consumption id for Aloysius reporting : %s", iex.getLocalizedMessage());
            }
        }
        return consumptionId;
    }
    

    @Override
    public void onError(@Nonnull final VideoPresentation videoPresentation, @Nonnull final MediaErrorCode error) {
    }

    /**
     * Once the primary video is prepared the timeline manager is told again, through the overload
     * without the context, using whatever plan is stored at that moment.
     */
    @Override
    public void onPrepared(@Nonnull final VideoPresentation videoPresentation, @Nonnull final PlaybackDataSource playbackDataSource) {
        if (mTimelineManager != null) {
            mTimelineManager.notifyAdPlanRetrievalComplete(mAdPlan);
        }
    }

    @Override
    public void onCompletion(@Nonnull final VideoPresentation videoPresentation) {
    }
    
    @Override
    public void onStarted(@Nonnull final VideoPresentation videoPresentation, @Nonnull final PlaybackDataSource playbackDataSource) {
        // Label used only in log and metric text, chosen from the same SSAI flag that picks which
        // capture switch applies below.
        final String adString = mAdsConfig.isSSAIEnabled() ? "ServerInsertedPlaybackSession" : "ClientInsertedPlaybackSession";
        // Capture needs the global capturer switch plus the switch for the active insertion mode;
        // for example with SSAI enabled and the SSAI switch false, capture is off even if the CSAI
        // switch is true.
        boolean shouldCaptureAdManifest =
                mManifestCapturerConfig.shouldEnableAdManifestCapturer()
                && (mAdsConfig.isSSAIEnabled()
                    ? mManifestCapturerConfig.mShouldCaptureSSAIManifests.getValue().booleanValue()
                    : mManifestCapturerConfig.mShouldCaptureCSAIManifests.getValue().booleanValue());
        if (shouldCaptureAdManifest) {
            final ContentSession contentSession = mContext
                    .getPlaybackSessionContext()
                    .getContentSession();
            final ManifestCapturerInterface manifestCapturer = (contentSession != null) ?
                        contentSession.getManifestCapturer() : null;
            // only capture when a cuepoint playlist has been downloaded, so that empty manifests are not captured.
            if (manifestCapturer != null && mCuepointPlaylist != null) {
                // The playlist's encoded manifest is Base64-decoded into a buffer and captured
                // with the current wall-clock time, consumption id and device id, then uploaded
                // and reported as an AdManifestUpload metric.
                manifestCapturer.capture(new Date().getTime(),
                        ByteBuffer.wrap(Base64.decode(mCuepointPlaylist.encodedManifest.getBytes(), 
                                Base64.DEFAULT)), getConsumptionId(), mDeviceIdentity.getDeviceId(),
                                "AdManifest", false, null);
                manifestCapturer.uploadAdManifest();
                String feedback = String.format(Locale.US, "%s: uploading adManifest to s3", adString);
                mContext.getPrimaryEventReporter().reportMetric("AdEvent",
                        "AdManifestUpload", null, feedback, null);
            } else {
                DLog.logf("%s: unable to capture ad manifest", adString);
            }
        }
    }

    @Override
    public void onTerminated() {
    }
    
    /**
     * Listener for ad plan download complete events.
     */
    public interface AsyncAdPlanRetrieverListener {
        /**
         * Notify listener that the ad plan retrieval is complete.
         * @param adPlan the retrieved ad plan, or an empty plan
         */
        void notifyRetrievalComplete(AdPlan adPlan);
    }
}
