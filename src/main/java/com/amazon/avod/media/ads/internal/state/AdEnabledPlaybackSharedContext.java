/*
 * Holds the mutable state shared by the states of the ad-enabled playback state machine: the
 * current ad plan, the primary player, its playback data source, config, session context and
 * whether the user has launched playback. updatePlan stores a plan in an atomic reference and then
 * pushes it, on the caller's thread, to every registered plan listener. A listener registered
 * later is handed the current plan at once, unless the plan is still the empty placeholder. The
 * user-launched listener is guarded by its own lock, so notifyUserLaunchedPlayback cannot call a
 * listener while another thread is replacing or removing it.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.AdTransitioner;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.ads.internal.EmptyAdPlan;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link AdPlaybackStateMachineContext} implementation for the ad-enabled state machine.
 */
@Deprecated
public class AdEnabledPlaybackSharedContext extends AdPlaybackStateMachineContext {

    /**
     * Starts at the EmptyAdPlan singleton rather than null, so getPlan never returns null and
     * addAdPlanUpdateListener can detect "no real plan yet" by identity comparison.
     */
    public final AtomicReference<AdPlan> mPlan = new AtomicReference<>(EmptyAdPlan.INSTANCE);
    public final VideoPlayerLifecyleEventHandler mPresentationEventListener;
    public final ExecutorService mExecutorService;
    public final VideoPlayer mPrimaryVideoPlayer;
    public final String mOfferType;
    public final AdsConfig mAdsConfig;
    public final PlaybackSessionContext mPlaybackSessionContext;

    /**
     * Guards only userLaunchedPlaybackListener; mUserLaunchedPlayback is written and read outside
     * it.
     */
    public final Object mLockUserLaunchedPlaybackLock = new Object();
    /**
     * Copy-on-write set: updatePlan iterates a snapshot, so listeners can be added or removed
     * during a broadcast without ConcurrentModificationException, and registering the same
     * listener twice is a no-op that returns false.
     */
    public final Collection<AdPlanUpdateListener> mAdPlanUpdateListeners = new CopyOnWriteArraySet<>();

    /**
     * Null until setPrimaryPresentationPlaybackStatus is called; the getter falls back to
     * STREAMING.
     */
    public PlaybackDataSource mPlaybackDataSource = null;
    public UserLaunchedPlaybackListener userLaunchedPlaybackListener;
    public boolean mUserLaunchedPlayback = false;

    /**
     * Creates a new {@link AdEnabledPlaybackSharedContext} instance.
     *
     * @param presentationEventListener Event broadcaster for {@link VideoPlayer} presentation events.
     * @param uriProxy Tracks the ad URI lifecycle.
     * @param adTransitioner Responsible for transitioning between primary and secondary players.
     * @param executorService Executor service held by this context.
     * @param primaryVideoPlayer Primary video player we're using this for.
     * @param diagnosticsController Used for showing ad diagnostics details.
     * @param videoSpecification Holds high-level details of the video stream.
     * @param offerType Current offer type.
     */
    public AdEnabledPlaybackSharedContext(
            @Nonnull final VideoPlayerLifecyleEventHandler presentationEventListener,
            @Nonnull final AdUriProxy uriProxy,
            @Nonnull final AdTransitioner adTransitioner,
            @Nonnull final ExecutorService executorService,
            @Nonnull final VideoPlayer primaryVideoPlayer,
            @Nullable final DiagnosticsController diagnosticsController,
            @Nonnull final VideoSpecification videoSpecification,
            @Nonnull final String offerType,
            @Nullable final PlaybackSessionContext playbackSessionContext) {
        // Each context gets a new AdBreakBufferContext of its own.
        super(uriProxy, adTransitioner, primaryVideoPlayer, diagnosticsController, videoSpecification, new AdBreakBufferContext());
        // Config comes from the process-wide singleton, not from a parameter, and is null-checked
        // below.
        mAdsConfig = AdsConfig.getInstance();

        Preconditions.checkNotNull(presentationEventListener, "presentationEventListener");
        mPresentationEventListener = presentationEventListener;
        Preconditions.checkNotNull(executorService, "executorService");
        mExecutorService = executorService;
        Preconditions.checkNotNull(primaryVideoPlayer, "primaryVideoPlayer");
        mPrimaryVideoPlayer = primaryVideoPlayer;
        Preconditions.checkNotNull(offerType, "offerType");
        mOfferType = offerType;
        Preconditions.checkNotNull(mAdsConfig, "adsConfig");
        // Nullable and stored unchecked, so getPlaybackSessionContext may return null.
        mPlaybackSessionContext = playbackSessionContext;
    }

    @Override
    public AdPlan getPlan() {
        return mPlan.get();
    }

    @Override
    public void updatePlan(@Nonnull AdPlan plan) {
        // Rejecting null keeps the atomic reference non-null, which getPlan callers rely on.
        Preconditions.checkNotNull(plan, "AdPlan");

        // The plan is stored before any listener runs, so a listener that calls getPlan sees the
        // new plan. An exception thrown by one listener ends the loop, and later listeners are not
        // notified.
        mPlan.set(plan);
        for (AdPlanUpdateListener listener : mAdPlanUpdateListeners) {
            listener.onPlanUpdated(plan);
        }
    }

    @Override
    public boolean addAdPlanUpdateListener(@Nonnull AdPlanUpdateListener listener) {
        // When add returns false (already registered) no replay happens. A new listener added
        // while the plan is still EmptyAdPlan gets nothing now and receives the first real plan
        // through updatePlan.
        final boolean added = mAdPlanUpdateListeners.add(listener);

        // Broadcast the current plan
        if (added && (getPlan() != EmptyAdPlan.INSTANCE)) {
            listener.onPlanUpdated(getPlan());
        }

        return added;
    }

    @Override
    public AdsConfig getAdsConfig() {
        return mAdsConfig;
    }

    @Override
    public @Nonnull PlaybackEventReporter getPrimaryEventReporter() {
        return mStateMachine.getPrimaryPlayerEventReporter();
    }

    @Override
    public VideoPlayerLifecyleEventHandler getPresentationEventListener() {
        return mPresentationEventListener;
    }

    @Override
    public PlaybackDataSource getPrimaryPresentationPlaybackStatus() {
        // After the weak check, a missing value is defaulted to STREAMING and stored, so later
        // calls return STREAMING without reaching the null branch again.
        Preconditions2.checkStateWeakly(mPlaybackDataSource != null, "PlaybackInitializationInformation should have been set before accessing it");
        if (mPlaybackDataSource == null) {
            mPlaybackDataSource = PlaybackDataSource.STREAMING;
        }
        return mPlaybackDataSource;
    }

    @Override
    public void setPrimaryPresentationPlaybackStatus(@Nonnull PlaybackDataSource playbackDataSource) {
        Preconditions.checkNotNull(playbackDataSource, "playbackDataSource");
        mPlaybackDataSource = playbackDataSource;
    }

    @Override
    public void setUserLaunchedPlaybackEventListener(@Nonnull UserLaunchedPlaybackListener userLaunchedPlaybackListener) {
        synchronized (mLockUserLaunchedPlaybackLock) {
            this.userLaunchedPlaybackListener = userLaunchedPlaybackListener;
        }
    }

    @Override
    public void removeUserLaunchedPlaybackEventListener() {
        synchronized (mLockUserLaunchedPlaybackLock) {
            this.userLaunchedPlaybackListener = null;
        }
    }

    @Override
    public void notifyUserLaunchedPlayback() {
        // The flag is set before the player and listener are notified, so this thread sees
        // hasUserLaunchedPlayback as true during those calls.
        mUserLaunchedPlayback = true;
        mPrimaryVideoPlayer.notifyUserLaunchedPlayback();
        // The lock is held across skipAdsIfNecessary, so a concurrent set or remove waits until
        // the listener has returned.
        synchronized (mLockUserLaunchedPlaybackLock) {
            if (userLaunchedPlaybackListener != null) {
                userLaunchedPlaybackListener.skipAdsIfNecessary();
            }
        }
    }

    @Override
    public boolean hasUserLaunchedPlayback() {
        return mUserLaunchedPlayback;
    }

    @Override
    public PlaybackSessionContext getPlaybackSessionContext() {
        return mPlaybackSessionContext;
    }

    @Override
    public String getOfferType() {
        return mOfferType;
    }

    /**
     * Does nothing in this context.
     */
    @Override
    public void updateTimeline() {

    }
}
