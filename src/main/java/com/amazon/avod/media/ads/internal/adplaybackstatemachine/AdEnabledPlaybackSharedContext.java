/*
 * Holds the state that the ad state machines share during a playback: the current ad plan and its
 * update listeners, whether the user launched playback, the listener that may skip pending ads at
 * that moment, and the primary player's data source. updatePlan stores a plan first and then
 * pushes it to each listener, and a listener added later gets the current plan when it registers.
 * The lifecycle handler, offer type and primary event reporter fall back to the state machine, the
 * session or the plan when the constructor left their field null.
 */
package com.amazon.avod.media.ads.internal.adplaybackstatemachine;

import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdPlan;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.AdTransitioner;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.ads.internal.EmptyAdPlan;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.ads.internal.state.AdBreakBufferContext;
import com.amazon.avod.media.ads.internal.state.AdPlanUpdateListener;
import com.amazon.avod.media.ads.internal.state.UserLaunchedPlaybackListener;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.util.CastUtils;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link AdPlaybackStateMachineContext} of the ad state machines. Built by the playback session
 * path, the offer type comes from the session's video options or else the ad plan's (the playback
 * resources' selected entitlement), the lifecycle handler is the state
 * machine's and the primary reporter the session's; built by the legacy state machines
 * ({@code ads.internal.state}), the three are given or come from the legacy state machine.
 */
public class AdEnabledPlaybackSharedContext extends AdPlaybackStateMachineContext {
    /**
     * Starts at the empty plan rather than null, and updatePlan refuses null, so getPlan never
     * returns null. addAdPlanUpdateListener compares against this instance to tell whether a real
     * plan was set.
     */
    private final AtomicReference<AdPlan> mPlan = new AtomicReference<>(EmptyAdPlan.INSTANCE);
    private final VideoPresentationEventReporter mEventReporter;
    private final VideoPlayerLifecyleEventHandler mPresentationEventListener;
    private final String mOfferType;
    private final PlaybackSessionContext mPlaybackSessionContext;
    private final AdsConfig mAdsConfig;
    /**
     * Guards only the user-launched listener, so setting it, removing it and calling it cannot
     * interleave.
     */
    private final Object mUserLaunchedPlaybackLock = new Object();
    private UserLaunchedPlaybackListener mUserLaunchedPlaybackListener;
    /**
     * Volatile so that hasUserLaunchedPlayback sees the flag from any thread without taking the
     * lock.
     */
    private volatile boolean mUserLaunchedPlayback = false;
    /**
     * Stays STREAMING until setPrimaryPresentationPlaybackStatus gives another value.
     */
    private PlaybackDataSource mPlaybackDataSource = PlaybackDataSource.STREAMING;

    public AdEnabledPlaybackSharedContext(@Nonnull final AdUriProxy uriProxy,
                                          @Nonnull final AdTransitioner adTransitioner,
                                          @Nonnull final VideoPlayer primaryVideoPlayer,
                                          @Nonnull final DiagnosticsController diagnosticsController,
                                          @Nonnull final VideoSpecification videoSpecification,
                                          @Nonnull final VideoPresentationEventReporter eventReporter,
                                          @Nonnull final PlaybackSessionContext playbackSessionContext,
                                          @Nonnull final AdsConfig adsConfig) {
        super(uriProxy, adTransitioner, primaryVideoPlayer, diagnosticsController, videoSpecification, new AdBreakBufferContext());
        mEventReporter = Preconditions.checkNotNull(eventReporter, "eventReporter");
        mPlaybackSessionContext = Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
        mAdsConfig = Preconditions.checkNotNull(adsConfig, "adsConfig");
        // Left null so that getPresentationEventListener and getOfferType fall back to the state
        // machine and the session.
        mPresentationEventListener = null;
        mOfferType = null;
    }

    /**
     * Context of the legacy state machines: the lifecycle handler and offer type are given, the
     * primary reporter is the state machine's, the ads config the shared one.
     */
    public AdEnabledPlaybackSharedContext(@Nonnull final VideoPlayerLifecyleEventHandler presentationEventListener,
                                          @Nonnull final AdUriProxy uriProxy,
                                          @Nonnull final AdTransitioner adTransitioner,
                                          @Nonnull final ExecutorService executorService,
                                          @Nonnull final VideoPlayer primaryVideoPlayer,
                                          @Nullable final DiagnosticsController diagnosticsController,
                                          @Nonnull final VideoSpecification videoSpecification,
                                          @Nonnull final String offerType,
                                          @Nullable final PlaybackSessionContext playbackSessionContext) {
        super(uriProxy, adTransitioner, primaryVideoPlayer, diagnosticsController, videoSpecification, new AdBreakBufferContext());
        mPresentationEventListener = Preconditions.checkNotNull(presentationEventListener, "presentationEventListener");
        Preconditions.checkNotNull(executorService, "executorService");
        mOfferType = Preconditions.checkNotNull(offerType, "offerType");
        mAdsConfig = Preconditions.checkNotNull(AdsConfig.getInstance(), "adsConfig");
        mPlaybackSessionContext = playbackSessionContext;
        // Left null so that getPrimaryEventReporter asks the state machine instead.
        mEventReporter = null;
    }

    @Override
    public AdPlan getPlan() {
        return mPlan.get();
    }

    @Override
    public void updatePlan(@Nonnull final AdPlan plan) {
        // The plan is stored before any listener hears of it, so a listener that calls getPlan
        // already sees the new plan.
        mPlan.set(Preconditions.checkNotNull(plan, "AdPlan"));
        for (final AdPlanUpdateListener listener : mAdPlanUpdateListeners) {
            listener.onPlanUpdated(plan);
        }
    }

    @Override
    public void updateTimeline() {
        for (final AdPlanUpdateListener listener : mAdPlanUpdateListeners) {
            listener.onTimelineUpdated();
        }
    }

    @Override
    public boolean addAdPlanUpdateListener(@Nonnull final AdPlanUpdateListener listener) {
        final boolean added = mAdPlanUpdateListeners.add(listener);
        // A listener registered after a real plan was set is told at once instead of waiting for
        // the next update. A listener the add refuses gets no replay.
        if (added && getPlan() != EmptyAdPlan.INSTANCE) {
            listener.onPlanUpdated(getPlan());
        }
        return added;
    }

    @Override
    public boolean hasUserLaunchedPlayback() {
        return mUserLaunchedPlayback;
    }

    @Override
    public void notifyUserLaunchedPlayback() {
        // Set before the player and the listener are told, so anything they query already sees the
        // launch.
        mUserLaunchedPlayback = true;
        mPrimaryVideoPlayer.notifyUserLaunchedPlayback();
        synchronized (mUserLaunchedPlaybackLock) {
            // Checked and called under the lock, so a concurrent removal cannot clear the listener
            // between the null check and the call. With no listener set, only the flag and the
            // player are updated.
            if (mUserLaunchedPlaybackListener != null) {
                mUserLaunchedPlaybackListener.skipAdsIfNecessary();
            }
        }
    }

    @Override
    public void setUserLaunchedPlaybackEventListener(@Nonnull final UserLaunchedPlaybackListener listener) {
        synchronized (mUserLaunchedPlaybackLock) {
            mUserLaunchedPlaybackListener = listener;
        }
    }

    @Override
    public void removeUserLaunchedPlaybackEventListener() {
        synchronized (mUserLaunchedPlaybackLock) {
            mUserLaunchedPlaybackListener = null;
        }
    }

    @Override
    public VideoPlayerLifecyleEventHandler getPresentationEventListener() {
        // Legacy contexts carry the handler they were given. Otherwise the handler is read from
        // the state machine, taken as an AdEnabledPlaybackStateMachine.
        return mPresentationEventListener != null ? mPresentationEventListener
                : CastUtils.castTo(mStateMachine, AdEnabledPlaybackStateMachine.class).mVideoPlayerLifecycleEventHandler;
    }

    @Override
    public PlaybackDataSource getPrimaryPresentationPlaybackStatus() {
        return mPlaybackDataSource;
    }

    @Override
    public void setPrimaryPresentationPlaybackStatus(@Nonnull final PlaybackDataSource playbackStatus) {
        mPlaybackDataSource = Preconditions.checkNotNull(playbackStatus, "playbackStatus");
    }

    @Override
    public AdsConfig getAdsConfig() {
        return mAdsConfig;
    }

    @Override
    @Nullable
    public String getOfferType() {
        // Preference order: the given offer type first, then the session's video options, then the
        // plan's offer type. In the legacy path the given type is checked non-null, so the session
        // is never consulted there.
        final String offerType = mOfferType != null ? mOfferType : mPlaybackSessionContext.getVideoOptions().mOfferType;
        final AdManagerBasedAdPlan plan = CastUtils.castTo(getPlan(), AdManagerBasedAdPlan.class);
        // The plan's offer type is used only when the cast yields an AdManagerBasedAdPlan. If
        // neither source has a value and the cast gives no plan, the result is null.
        return offerType != null || plan == null ? offerType : plan.mOfferType;
    }

    @Override
    public PlaybackSessionContext getPlaybackSessionContext() {
        return mPlaybackSessionContext;
    }

    @Override
    public PlaybackEventReporter getPrimaryEventReporter() {
        // Contexts built with a presentation reporter use its playback reporter. Legacy contexts
        // use the state machine's primary player reporter.
        return mEventReporter != null ? mEventReporter.getPlaybackReporter() : mStateMachine.getPrimaryPlayerEventReporter();
    }
}
