package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdEnabledVideoEventListener;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.AdPositionType;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.ads.internal.state.AdBreakBufferContext;
import com.amazon.avod.media.ads.internal.state.AdPlanUpdateListener;
import com.amazon.avod.media.ads.internal.state.UserLaunchedPlaybackListener;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.VideoPlayerProxy;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackBufferEventType;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds the state shared by an ad playback state machine and notifies listeners of ad break and clip changes.
 */
public abstract class AdPlaybackStateMachineContext {

    public final AdUriProxy mUriProxy;
    public final AdTransitioner mAdTransitioner;
    public final VideoPlayer mPrimaryVideoPlayer;
    public final DiagnosticsController mPrimaryDiagnosticsController;
    /**
     * Stays null until setRenderingSettings() is first called.
     */
    public VideoRenderingSettings mRenderingSettings;
    public VideoSpecification mVideoSpecification;
    public final AdBreakBufferContext mAdBreakBufferContext;
    /**
     * mStateMachine and mVideoPlayerProxy stay null until initialize() is called.
     */
    public AdPlaybackStateMachine mStateMachine;
    public VideoPlayerProxy mVideoPlayerProxy;

    /**
     * Starts as the no-op listener, so notifications need no null check. getListener() still falls
     * back to the no-op listener if this field is later set to null.
     */
    @Nonnull
    public AdEnabledVideoEventListener mEventListener = NoopAdEnabledVideoEventListener.INSTANCE;

    public AdManagerBasedAdClip mCurrentAdClip;

    public AdBreak mCurrentBreak;

    /**
     * Copy-on-write set: duplicate listeners are ignored, and iteration can proceed while other
     * threads add or remove listeners, without locking.
     */
    public final Collection<AdPlanUpdateListener> mAdPlanUpdateListeners = new CopyOnWriteArraySet<>();
    public boolean mIsPrimaryContentComplete = false;
    public boolean mIsPrimaryContentStarted = false;

    @Nullable
    public PlaybackZoomLevel mPrimaryContentZoomLevel = null;

    /** Type of the latest buffering of the ad playback, null before any; set by the break's buffer listener. */
    @Nullable
    public PlaybackBufferEventType mBufferType = null;

    /**
     * Constructs a new instance.
     *
     * @param uriProxy to proxy video URLs
     * @param adTransitioner to draw a canvas over the surface between state transitions
     * @param primaryVideoPlayer to access fields of the content player
     * @param primaryDiagnosticsController diagnostics controller of the content player
     */
    public AdPlaybackStateMachineContext(@Nonnull final AdUriProxy uriProxy,
                                         @Nonnull final AdTransitioner adTransitioner,
                                         @Nonnull final VideoPlayer primaryVideoPlayer,
                                         @Nonnull final DiagnosticsController primaryDiagnosticsController,
                                         @Nonnull final VideoSpecification videoSpecification,
                                         @Nonnull final AdBreakBufferContext adBreakBufferContext) {
        mUriProxy = Preconditions.checkNotNull(uriProxy, "uriProxy");
        mAdTransitioner = Preconditions.checkNotNull(adTransitioner, "adTransitioner");
        mPrimaryVideoPlayer = Preconditions.checkNotNull(primaryVideoPlayer, "primaryVideoPlayer");
        mPrimaryDiagnosticsController = Preconditions.checkNotNull(primaryDiagnosticsController, "primaryDiagnosticsController");
        mVideoSpecification = Preconditions.checkNotNull(videoSpecification, "videoSpecification");
        mAdBreakBufferContext = Preconditions.checkNotNull(adBreakBufferContext, "adBreakBufferContext");
    }

    /**
     * @return whether the ad playback is buffering now (the ad break's buffer timer runs).
     */
    public boolean isPlaybackStalled() {
        return mAdBreakBufferContext.mBufferStopwatch.isRunning();
    }

    @Nullable
    public PlaybackBufferEventType getBufferType() {
        return mBufferType;
    }

    /**
     * @return whether the primary content started and completed, for status reports.
     */
    public String getPlaybackState() {
        return String.format(Locale.US, "PrimaryStarted=%b, PrimaryComplete=%b",
                mIsPrimaryContentStarted, mIsPrimaryContentComplete);
    }

    /**
     * @return how long, in seconds, an ad clip may stay stalled before it is aborted.
     */
    public long maxClipPlaybackTimeWithoutPositionProgressionSeconds() {
        return getAdsConfig().mMaxClipPlaybackTimeWithoutPositionProgressionSeconds.getValue();
    }

    @Nonnull
    public AdEnabledVideoEventListener getListener() {
        AdEnabledVideoEventListener listener = mEventListener;
        return listener != null ? listener : NoopAdEnabledVideoEventListener.INSTANCE;
    }

    /**
     * Initializes this context with its corresponding state machine and video player proxy.
     *
     * @param stateMachine     the state machine driving this context
     * @param videoPlayerProxy the proxy corresponding to this context's video player
     */
    public void initialize(@Nonnull final AdPlaybackStateMachine stateMachine,
                           @Nonnull final VideoPlayerProxy videoPlayerProxy) {
        // The state machine is assigned before the proxy is checked. If videoPlayerProxy is null,
        // mStateMachine has already been replaced when the exception is thrown.
        mStateMachine = Preconditions.checkNotNull(stateMachine, "stateMachine");
        mVideoPlayerProxy = Preconditions.checkNotNull(videoPlayerProxy, "videoPlayerProxy");
    }

    /**
     * Returns the current ad plan.
     */
    @Nonnull
    public abstract AdPlan getPlan();

    /**
     * Returns whether the user has launched playback.
     */
    @Deprecated
    public abstract boolean hasUserLaunchedPlayback();

    /**
     * Records that the user has launched playback.
     */
    @Deprecated
    public abstract void notifyUserLaunchedPlayback();

    /**
     * Sets the listener for when the user launches playback.
     */
    @Deprecated
    public abstract void setUserLaunchedPlaybackEventListener(@Nonnull final UserLaunchedPlaybackListener listener);

    /**
     * Removes previously set UserLaunchedPlaybackEventListener
     */
    @Deprecated
    public abstract void removeUserLaunchedPlaybackEventListener();

    /**
     * Updates the plan and updates any listeners that have been registered.
     *
     * @param newPlan the new plan.
     */
    @Deprecated
    public abstract void updatePlan(@Nonnull final AdPlan newPlan);

    /**
     * Updates the ad plan based on the current player timeline.
     */
    public abstract void updateTimeline();

    /**
     * Returns the event listener associated with the current primary player.
     */
    @Deprecated
    @Nonnull
    public abstract VideoPlayerLifecyleEventHandler getPresentationEventListener();

    /**
     * Gets the playback data source pertaining to the primary player.
     */
    @Deprecated
    public abstract PlaybackDataSource getPrimaryPresentationPlaybackStatus();

    /**
     * Sets the playback data source pertaining to the primary player.
     */
    @Deprecated
    public abstract void setPrimaryPresentationPlaybackStatus(final PlaybackDataSource playbackStatus);

    public abstract AdsConfig getAdsConfig();

    public abstract String getOfferType();

    public abstract PlaybackSessionContext getPlaybackSessionContext();

    public abstract PlaybackEventReporter getPrimaryEventReporter();

    /**
     * Whether AndroidVideoPlayerV2 should store this ad clip in the persistent cache.
     * Only pre-roll clips are stored, gated by the Draper or AVOD pre-roll persistent cache flag.
     */
    public boolean shouldStoreInPersistentCache(@Nonnull final AdPositionType adPositionType) {
        // Only PRE_ROLL can return true; any other position returns false without calling
        // getPlan(). A pre-roll in a Draper plan reads only the Draper flag, and any other
        // pre-roll reads only the AVOD flag.
        return adPositionType == AdPositionType.PRE_ROLL && (getPlan().isDraper() ? getAdsConfig().mEnablePersistentCacheForDraperPreRolls.getValue() :
                getAdsConfig().mEnablePersistentCacheForAvodPreRolls.getValue());
    }

    /**
     * Sets the current ad break context and notifies listeners.
     */
    public void setCurrentAdBreak(@Nullable final AdBreak current) {
        // Listeners get onEndAdBreak while mCurrentBreak still holds the old break, and
        // onBeginAdBreak after it holds the new one. Null ends the current break without starting
        // another. Passing the same break again ends it and then begins it again.
        final AdBreak previous = mCurrentBreak;
        if (previous != null) {
            getListener().onEndAdBreak(previous);
        }
        mCurrentBreak = current;
        if (current != null) {
            getListener().onBeginAdBreak(current);
        }
    }

    /**
     * Sets the current ad clip context and notifies listeners.
     */
    public void setCurrentAdClip(@Nullable final AdManagerBasedAdClip current) {
        // Same ordering as setCurrentAdBreak: the old clip is ended before the field changes, and
        // the new clip is begun afterwards. Null only ends the current clip.
        final AdManagerBasedAdClip previous = mCurrentAdClip;
        if (previous != null) {
            getListener().onEndAdClip(previous);
        }
        mCurrentAdClip = current;
        if (current != null) {
            getListener().onBeginAdClip(current);
        }
    }

    public void setRenderingSettings(@Nonnull final VideoRenderingSettings renderingSettings){

        // The settings are stored even when no clip is playing, so the latest value is kept. Only
        // the current clip's presentation is updated right away.
        mRenderingSettings = renderingSettings;

        if(mCurrentAdClip != null){
            VideoPresentation presentation = mCurrentAdClip.mPresentation;
            // A clip without a presentation is skipped with a log line instead of failing.
            if (presentation != null) {
                presentation.setRenderingSettings(renderingSettings);
            } else {
                DLog.logf("Ignoring the setRenderingSettings call as current ad clip VideoPresentation is null");
            }
        }
    }

    /**
     * Adds an Ad Plan Update listener.
     */
    public abstract boolean addAdPlanUpdateListener(final @Nonnull AdPlanUpdateListener listener);
}
