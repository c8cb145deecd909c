/*
 * Turns ad-enabled playback into triggers on a player state machine. Public calls such as play,
 * pause, seekTo and launchPlayback, and presentation callbacks such as prepared, completed and
 * error, all go through doTrigger. doTrigger runs each trigger under one lock and logs whether a
 * transition was taken. Shared state such as the ad plan, the event listener and the rendering
 * settings lives in the context. findScheduledClip maps a callback's player back to a clip in that
 * plan, so errors and preparation can be tied to an ad clip rather than to the main content.
 * shutdown releases resources, fires SHUTDOWN and runs the base shutdown only when that trigger
 * causes a transition.
 */
package com.amazon.avod.media.ads.internal.adplaybackstatemachine;

import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.fsm.SimpleTrigger;
import com.amazon.avod.fsm.State;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdClip;
import com.amazon.avod.media.ads.AdEnabledVideoEventListener;
import com.amazon.avod.media.ads.AdError;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.AdBreakSelector;
import com.amazon.avod.media.ads.internal.AdEnabledVideoPlayer;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdClip;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachine;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.LiveAdTrackingManager;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.ads.internal.state.AdEnabledPlayerTriggerType;
import com.amazon.avod.media.ads.internal.state.AdPlanUpdateListener;
import com.amazon.avod.media.ads.internal.state.ClipErrorTrigger;
import com.amazon.avod.media.diagnostics.DiagnosticsOverlayToggler;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.framework.volume.VolumeManager;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.pmet.PmetAcquisitionEventListener;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusAdIdentifierReporter;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.state.PlayerStateType;
import com.amazon.avod.media.playback.state.trigger.ErrorTrigger;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggers;
import com.amazon.avod.media.playback.state.trigger.SeekTrigger;
import com.amazon.avod.mobileads.AdvertisingIdCollector;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * This is a state machine that models the DA player state.
 */
public abstract class AdEnabledPlaybackStateMachine extends AdPlaybackStateMachine {
    /**
     * Held for each whole dispatch, so triggers arriving from different callback threads do not
     * interleave. It also keeps the before and after states that doTrigger logs from the same
     * transition.
     */
    public final Object mStateChangeMutex = new Object();

    public final AdvertisingIdCollector mAdvertisingIdCollector;
    public final AdPlaybackStateMachineContext mContext;
    public final TimelineMonitor mTimelineMonitor;
    public final AdBreakSelector mBreakSelector;
    public final VolumeManager mVolumeManager;
    public final AdsConfig mConfig;
    public final DiagnosticsOverlayToggler mDiagnosticsToggler;
    public final PlaybackEventTransport mPlaybackEventTransport;
    public final PlaybackMediaEventReporters mPlaybackMediaEventReporters;
    public final AloysiusAdIdentifierReporter mAloysiusAdIdentifierReporter;
    public final AdEventTransport mAdEventTransport;
    public final VideoPlayerLifecyleEventHandler mVideoPlayerLifecycleEventHandler;
    public AdEnabledVideoPlayer mAdEnabledVideoPlayer;
    public final ExecutorService mAdExecutor;
    public final PmetAcquisitionEventListener mPmetAcquisitionEventListener;
    public final ContentManagementEventBus mEventBus;
    public final boolean mShouldUnifyMediaEventReporters;
    /**
     * Volatile latch that the first onStarted call sets; it is never cleared in this class.
     */
    public volatile boolean mOnStartedInvoked = false;
    /**
     * Set by onPrepared for any presentation, the primary one included, and never reset here.
     */
    public boolean mIsAdPlayerPrepared = false;

    public AdEnabledPlaybackStateMachine(
            final AdvertisingIdCollector advertisingIdCollector,
            final AdPlaybackStateMachineContext context,
            final TimelineMonitor timelineMonitor,
            final AdBreakSelector breakSelector,
            final VolumeManager volumeManager,
            final AdsConfig config,
            final DiagnosticsOverlayToggler diagnosticsToggler,
            final PlaybackEventTransport playbackEventTransport,
            final PlaybackMediaEventReporters playbackMediaEventReporters,
            final AdEventTransport adEventTransport,
            final VideoPlayerLifecyleEventHandler videoPlayerLifecyleEventHandler,
            final AdEnabledVideoPlayer videoPlayer,
            final PmetAcquisitionEventListener pmetAcquisitionEventListener,
            final ContentManagementEventBus contentManagementEventBus,
            final Boolean shouldUnifyMediaEventReporters) {
        super("AdEnabledPlayback");

        mAdvertisingIdCollector = Preconditions.checkNotNull(advertisingIdCollector, "advertisingIdCollector");
        mContext = Preconditions.checkNotNull(context, "context");
        mTimelineMonitor = Preconditions.checkNotNull(timelineMonitor, "timelineMonitor");
        mBreakSelector = Preconditions.checkNotNull(breakSelector, "breakSelector");
        mVolumeManager = Preconditions.checkNotNull(volumeManager, "volumeManager");
        mConfig = Preconditions.checkNotNull(config, "config");
        mDiagnosticsToggler = Preconditions.checkNotNull(diagnosticsToggler, "diagnosticsToggler");
        mPlaybackEventTransport = Preconditions.checkNotNull(playbackEventTransport, "playbackEventTransport");
        mPlaybackMediaEventReporters = Preconditions.checkNotNull(playbackMediaEventReporters, "playbackMediaEventReporters");
        // Taken from the reporters bundle rather than passed in on its own.
        mAloysiusAdIdentifierReporter = mPlaybackMediaEventReporters.getAloysiusAdIdentifierReporter();
        mAdEventTransport = Preconditions.checkNotNull(adEventTransport, "adEventTransport");
        mVideoPlayerLifecycleEventHandler = Preconditions.checkNotNull(videoPlayerLifecyleEventHandler,
                "videoPlayerLifecyleEventHandler");
        mAdEnabledVideoPlayer = Preconditions.checkNotNull(videoPlayer, "adEnabledVideoPlayer");
        // Builds the executor for ad work with a fixed pool whose size is the beacon thread count.
        // That count is read from the AdsConfig singleton, not from the injected config.
        final ScheduledExecutorBuilder builder = ScheduledExecutorBuilder.newBuilderFor(LiveAdTrackingManager.class);
        builder.withFixedThreadPoolSize(AdsConfig.getInstance().getBeaconThreadCount());
        builder.withProfilerTraceLevel(Profiler.TraceLevel.DEBUG);
        // DiscardPolicy drops rejected tasks, such as those submitted after the executor has shut
        // down, without throwing.
        builder.mRejectedExecutionHandler = Preconditions.checkNotNull(new ThreadPoolExecutor.DiscardPolicy(), "traceLevel");
        builder.withDefaultCoreThreadExpiry();
        mAdExecutor = builder.build();
        mPmetAcquisitionEventListener = Preconditions.checkNotNull(pmetAcquisitionEventListener, "pmetAcquisitionEventListener");
        mEventBus = Preconditions.checkNotNull(contentManagementEventBus, "contentManagementEventBus");
        // Unboxing the Boolean here means a null argument throws NullPointerException.
        mShouldUnifyMediaEventReporters = shouldUnifyMediaEventReporters;
    }

    @Override
    public boolean addAdPlanUpdateListener(final AdPlanUpdateListener listener) {
        // Rejects a null listener; the returned flag comes from the context.
        Preconditions.checkNotNull(listener, "listener");
        return mContext.addAdPlanUpdateListener(listener);
    }

    @Override
    public boolean doTrigger(final Trigger<PlayerTriggerType> trigger) {
        synchronized (mStateChangeMutex) {
            final State<PlayerStateType, PlayerTriggerType> currentState = getCurrentState();

            // The base class decides from the current state whether this trigger applies, and
            // returns true only if a transition happened; the state captured above lets the log
            // show from and to.
            final boolean transitionWasTaken = super.doTrigger(trigger);
            if (transitionWasTaken) {
                DLog.logf("Trigger %s caused transition from %s to %s.", trigger, currentState, getCurrentState());
            } else {
                DLog.logf("Trigger %s was ignored based on the current state (%s).", trigger, currentState);
            }
            return transitionWasTaken;
        }
    }

    /**
     * Scans every break and clip of the current plan in order and compares each clip's player by
     * identity with the given one, casting the first match. Returns null when no clip owns the
     * player, as for the primary content player.
     */
    public final AdManagerBasedAdClip findScheduledClip(final VideoPlayer videoPlayer) {
        final AdPlan adPlan = mContext.getPlan();
        for (final AdBreak adBreak : adPlan.getBreaks()) {
            for (final AdClip clip : adBreak.getClips()) {
                if (clip.getPlayer() == videoPlayer) {
                    return CastUtils.castTo(clip, AdManagerBasedAdClip.class);
                }
            }
        }
        return null;
    }

    @Override
    public AdPlaybackStateMachineContext getContext() {
        return mContext;
    }

    @Deprecated
    @Override
    public AdPlan getPlan() {
        // Plan access goes through getContext() instead.
        throw new UnsupportedOperationException();
    }

    @Override
    public PlaybackEventReporter getPrimaryPlayerEventReporter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isAdPlayerPrepared() {
        return mIsAdPlayerPrepared;
    }

    @Override
    public void launchPlayback() {
        // Playback starts with PLAY_PRE_ROLLS rather than PLAY; the state it reaches depends on
        // the transitions the subclass registers.
        doTrigger(new SimpleTrigger<PlayerTriggerType>(AdEnabledPlayerTriggerType.PLAY_PRE_ROLLS));
    }

    @Override
    public void onCompletion(final VideoPresentation videoPresentation) {
        doTrigger(PlayerTriggers.COMPLETED);
    }

    @Override
    public void onError(final VideoPresentation videoPresentation, final MediaErrorCode mediaErrorCode) {
        // An error from a player owned by an ad clip becomes a ClipErrorTrigger carrying
        // PLAYBACK_ERROR, so the failure is attributed to that clip; any other player's error
        // becomes a generic ErrorTrigger.
        final AdManagerBasedAdClip scheduledClip = findScheduledClip(videoPresentation.getPlayer());

        if (scheduledClip != null) {
            // Locale.US keeps the reason text independent of the device locale.
            final String reason = String.format(Locale.US, "Ad playback error %s occured", mediaErrorCode);
            doTrigger(new ClipErrorTrigger(scheduledClip, AdError.PLAYBACK_ERROR, reason));
        } else {
            doTrigger(new ErrorTrigger(mediaErrorCode));
        }
    }

    @Override
    public void onPrepared(final VideoPresentation videoPresentation,
                           final PlaybackDataSource playbackDataSource) {
        final AdManagerBasedAdClip scheduledClip = findScheduledClip(videoPresentation.getPlayer());

        // The scheduled clip can be null if it was a clip for primary player presentation.
        if (scheduledClip != null) {
            DLog.logf("AdManagerBasedAdClip onPrepared called with clip %s", scheduledClip);
            // Marks the clip prepared and caches its presentation's reporter for later reporting
            // on that clip.
            scheduledClip.mIsPrepared = true;
            scheduledClip.mReporter = scheduledClip.mPresentation.getReporter();
        }

        // Set before PREPARED fires, so any state entered by that trigger already sees
        // isAdPlayerPrepared as true.
        mIsAdPlayerPrepared = true;
        doTrigger(PlayerTriggers.PREPARED);
    }

    /**
     * A {@link com.amazon.avod.media.ads.internal.AdPlaybackStateMachine}
     * will have only 1 MediaPlayer that's shared between the different ad clips, so it is only
     * acceptable to report the playback started once.  Otherwise, the new player becomes the
     * Primary player.
     */
    @Override
    public void onStarted(final VideoPresentation videoPresentation,
                          final PlaybackDataSource playbackDataSource) {
        // Only the first start is forwarded; later starts, for example of further clips on the
        // shared player, are ignored. The data source is null-checked only on that first call.
        if (!mOnStartedInvoked) {
            mOnStartedInvoked = true;
            mVideoPlayerLifecycleEventHandler.onStarted(Preconditions.checkNotNull(playbackDataSource, "playbackDataSource"));
        }
    }

    @Override
    public void pause() {
        doTrigger(PlayerTriggers.PAUSE);
    }

    @Override
    public void play() {
        doTrigger(PlayerTriggers.PLAY);
    }

    @Override
    public void seekTo(final TimeSpan seekTarget) {
        doTrigger(new SeekTrigger(seekTarget));
    }

    @Override
    public void setAdEventListener(final AdEnabledVideoEventListener listener) {
        // States read the listener from the context, so replacing it here affects later events.
        mContext.mEventListener = listener;
    }

    @Override
    public void setCyclicReportingPaused(final boolean cyclicReportingPaused) {
        mPlaybackMediaEventReporters.setCyclicReportingPaused(cyclicReportingPaused);
    }

    @Deprecated
    @Override
    public void setPresentationEventListener(final VideoPresentation presentation,
                                             final VideoPresentationEventListener listener) {
        throw new UnsupportedOperationException("setPresentationEventListener not implemented in DA");
    }

    @Override
    public void setRenderingSettings(final VideoRenderingSettings renderingSettings) {
        // The transitioner is initialized with the parent view before the settings are stored on
        // the context.
        mContext.mAdTransitioner.initialize(renderingSettings.getParentView());
        mContext.setRenderingSettings(renderingSettings);
    }

    @Override
    public void setRenderingSettingsOnPrimaryPlayer(final VideoRenderingSettings renderingSettings) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void shutdown(final boolean isCurrentPlaybackBeingReplaced) {
        // The proxy is cleaned up before SHUTDOWN fires; the trigger's result is kept to decide on
        // the base shutdown at the end.
        mContext.mUriProxy.cleanup();
        boolean transitionWasTaken = doTrigger(PlayerTriggers.SHUTDOWN);
        // Reporters are terminated here only when media event reporters are not unified.
        if(!mShouldUnifyMediaEventReporters) {
            mPlaybackMediaEventReporters.terminate();
        }
        mPmetAcquisitionEventListener.mEventBus.unregisterEventBusHandler(mPmetAcquisitionEventListener);

        // Executor shutdown is gated by a config flag; shutdown() lets queued tasks finish while
        // new submissions are discarded by the DiscardPolicy.
        if (mConfig.mShouldShutdownExecutor.getValue().booleanValue()) {
            if (mAdExecutor != null) {
                mAdExecutor.shutdown();
            }
        }

        // The base shutdown runs only when the SHUTDOWN trigger caused a transition.
        if (transitionWasTaken) {
            super.shutdown();
        }
    }

    @Override
    public void onTerminated() {
    }

    @Override
    public void updateAdPlan(final AdPlan updatedPlan) {
    }
}
