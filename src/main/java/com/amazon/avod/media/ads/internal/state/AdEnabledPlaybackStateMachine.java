/*
 * Abstract state machine driving ad-enabled playback. Player callbacks (prepared, completion,
 * error) and user commands (play, pause, seek, shutdown) are all turned into triggers for
 * doTrigger, which runs them one at a time under a single mutex and logs whether each caused a
 * transition. The ad plan and its listeners are held by the shared context. This class finds ad
 * clips by matching a presentation's player against the clips in the plan's breaks. The
 * constructor builds a separate fixed-size executor for ad work. Shutdown tears down the primary
 * presentation, URI proxy, reporters and pmet handler, and, if configured, that executor, then
 * fires SHUTDOWN.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.event.PlaybackEventTransport;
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
import com.amazon.avod.media.ads.internal.AdPlanFactory;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachine;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.LiveAdTrackingManager;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.diagnostics.DiagnosticsOverlayToggler;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.framework.volume.VolumeManager;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.pmet.PmetAcquisitionEventListener;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.state.PlayerStateType;
import com.amazon.avod.media.playback.state.trigger.ErrorTrigger;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggers;
import com.amazon.avod.media.playback.state.trigger.SeekTrigger;
import com.amazon.avod.mobileads.AdvertisingIdCollector;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.smoothstream.ServerInsertedManifestTimelineManager;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Ad-enabled playback backed by a state machine.
 */
@Deprecated
public abstract class AdEnabledPlaybackStateMachine extends AdPlaybackStateMachine {

    public final AdPlaybackStateMachineContext mContext;
    public final TimelineMonitor mTimelineMonitor;
    public final ExecutorService mExecutor;
    public final AdPlanFactory mPlanFactory;
    public final AdBreakSelector mBreakSelector;
    public final VolumeManager mVolumeManager;
    @Nonnull
    public final AdvertisingIdCollector mAdvertisingIdCollector;
    public final AdsConfig mConfig;
    public final DiagnosticsOverlayToggler mDiagnosticsToggler;
    public final VideoPresentation mPrimaryVideoPresentation;
    public final String mOfferType;
    public final AdEnabledVideoPlayer mAdEnabledVideoPlayer;
    public final PlaybackEventTransport mPlaybackEventTransport;
    public final AdEventTransport mAdEventTransport;
    public final ExecutorService mAdExecutorService;
    public final PlaybackMediaEventReporters mPlaybackMediaEventReporters;
    public final PmetAcquisitionEventListener mPmetAcquisitionEventListener;
    public final ContentManagementEventBus mEventBus;
    public final ServerInsertedManifestTimelineManager mServerInsertedManifestTimelineManager;
    public final boolean mShouldUnifyMediaEventReporters;
    /**
     * Serializes every doTrigger call so that only one transition is evaluated at a time.
     */
    public final Object mStateChangeMutex = new Object();

    /**
     * Volatile because it is written from presentation callbacks and read by isAdPlayerPrepared on
     * other threads. It is set by the prepare of any presentation, primary or ad, and is never
     * reset.
     */
    public volatile boolean mIsAdPlayerPrepared = false;

    /**
     * Instantiates a new {@link AdEnabledPlaybackStateMachine} instance.
     *
     * @param context Shared context across states.
     * @param timelineMonitor Monitors playback position.
     * @param executor Executor held by this state machine.
     * @param planFactory Creates new {@link AdPlan} instances.
     * @param breakSelector Selects {@link AdBreak} instances.
     * @param volumeManager Handles volume control.
     * @param advertisingIdCollector Provides advertising identifiers.
     * @param config Holds ads-specification configurable values.
     * @param diagnosticsToggler Toggles the diagnostics overlay.
     * @param primaryVideoPresentation Primary video presentation this is the state machine control for.
     * @param offerType Current offer type.
     * @param adEnabledVideoPlayer The {@link AdEnabledVideoPlayer} orchestrating state machine operations.
     * @param playbackEventTransport A transport for playback lifecycle events.
     * @param adEventTransport A transport for ad event lifecycle events.
     * @param playbackMediaEventReporters Provide and agglomerate Aloysius reporters.
     * @param pmetAcquisitionEventListener Provide and listen to pmet acquisition events.
     * @param eventBus Content management event bus.
     * @param serverInsertedManifestTimelineManager Timeline manager for server inserted manifests.
     * @param shouldUnifyMediaEventReporters Whether the Aloysius event reporters are unified; if not,
     *                                       they are terminated on shutdown.
     */
    public AdEnabledPlaybackStateMachine(@Nonnull final AdPlaybackStateMachineContext context,
                                         @Nonnull final TimelineMonitor timelineMonitor,
                                         @Nonnull final ExecutorService executor,
                                         @Nonnull final AdPlanFactory planFactory,
                                         @Nonnull final AdBreakSelector breakSelector,
                                         @Nonnull final VolumeManager volumeManager,
                                         @Nullable final AdvertisingIdCollector advertisingIdCollector,
                                         @Nonnull final AdsConfig config,
                                         @Nullable final DiagnosticsOverlayToggler diagnosticsToggler,
                                         @Nonnull final VideoPresentation primaryVideoPresentation,
                                         @Nonnull final String offerType,
                                         @Nonnull final AdEnabledVideoPlayer adEnabledVideoPlayer,
                                         @Nonnull final PlaybackEventTransport playbackEventTransport,
                                         @Nonnull final AdEventTransport adEventTransport,
                                         @Nonnull final PlaybackMediaEventReporters playbackMediaEventReporters,
                                         @Nonnull final PmetAcquisitionEventListener pmetAcquisitionEventListener,
                                         @Nonnull final ContentManagementEventBus eventBus,
                                         @Nullable final ServerInsertedManifestTimelineManager serverInsertedManifestTimelineManager,
                                         final boolean shouldUnifyMediaEventReporters) {
        super("AdEnabledPlayback");

        mContext = context;
        mTimelineMonitor = timelineMonitor;
        mExecutor = executor;
        mPlanFactory = planFactory;
        mBreakSelector = breakSelector;
        mVolumeManager = volumeManager;
        // A null collector is rejected here with NullPointerException, so the field is non-null
        // whenever construction succeeds.
        mAdvertisingIdCollector = Preconditions.checkNotNull(advertisingIdCollector, "advertisingIdCollectorProvider");
        mConfig = config;
        mDiagnosticsToggler = diagnosticsToggler;
        mPrimaryVideoPresentation = Preconditions.checkNotNull(primaryVideoPresentation, "primaryVideoPresentation");
        mOfferType = Preconditions.checkNotNull(offerType, "offerType");
        mAdEnabledVideoPlayer = Preconditions.checkNotNull(adEnabledVideoPlayer, "adEnabledVideoPlayer");
        mPlaybackEventTransport = Preconditions.checkNotNull(playbackEventTransport, "playbackEventTransport");
        mAdEventTransport = Preconditions.checkNotNull(adEventTransport, "adEventTransport");
        // The pool size comes from the configured beacon thread count. With DiscardPolicy, tasks
        // the executor rejects, including those submitted after shutdown, are dropped silently
        // instead of raising RejectedExecutionException.
        final ScheduledExecutorBuilder executorBuilder = ScheduledExecutorBuilder.newBuilderFor(LiveAdTrackingManager.class);
        executorBuilder.withFixedThreadPoolSize(AdsConfig.getInstance().getBeaconThreadCount());
        executorBuilder.withProfilerTraceLevel(Profiler.TraceLevel.DEBUG);
        final ThreadPoolExecutor.DiscardPolicy rejectedExecutionHandler = new ThreadPoolExecutor.DiscardPolicy();
        Preconditions.checkNotNull(rejectedExecutionHandler, "traceLevel");
        executorBuilder.mRejectedExecutionHandler = rejectedExecutionHandler;
        executorBuilder.withDefaultCoreThreadExpiry();
        mAdExecutorService = executorBuilder.build();
        mPlaybackMediaEventReporters = Preconditions.checkNotNull(playbackMediaEventReporters, "playbackMediaEventReporters");
        mPmetAcquisitionEventListener = Preconditions.checkNotNull(pmetAcquisitionEventListener, "pmetAcquisitionEventListener");
        mEventBus = Preconditions.checkNotNull(eventBus, "contentManagementEventBus");
        mServerInsertedManifestTimelineManager = serverInsertedManifestTimelineManager;
        mShouldUnifyMediaEventReporters = shouldUnifyMediaEventReporters;
    }

    @Override
    public AdPlaybackStateMachineContext getContext() {
        return mContext;
    }

    @Override
    public AdPlan getPlan() {
        return mContext.getPlan();
    }

    @Override
    public void updateAdPlan(AdPlan plan) {
    }

    @Override
    public boolean addAdPlanUpdateListener(@Nonnull AdPlanUpdateListener listener) {
        Preconditions.checkNotNull(listener, "listener");

        return mContext.addAdPlanUpdateListener(listener);
    }

    @Override
    @Deprecated
    public @Nonnull PlaybackEventReporter getPrimaryPlayerEventReporter() {
        final PlaybackEventReporter eventReporter = mPrimaryVideoPresentation.getReporter();
        // Throws IllegalStateException if the primary presentation has no reporter yet.
        Preconditions.checkState(null != eventReporter, "Trying to use primary player event reporter before it's initialization.");
        return eventReporter;
    }

    @Override
    public void onPrepared(final VideoPresentation presentation, final PlaybackDataSource playbackDataSource) {
        // Only the primary presentation's prepare records the playback data source; ad
        // presentations leave it unchanged.
        if (presentation == mPrimaryVideoPresentation) {
            mContext.setPrimaryPresentationPlaybackStatus(playbackDataSource);
        }

        // If the presentation belongs to a clip in the current plan, that clip is marked prepared
        // and its presentation's reporter is cached on it.
        final AdManagerBasedAdClip clipAbstraction = findScheduledClip(presentation);
        if (clipAbstraction != null) {
            DLog.logf("AdManagerBasedAdClip onPrepared called with clip %s", clipAbstraction);
            clipAbstraction.mIsPrepared = true;
            clipAbstraction.mReporter = clipAbstraction.mPresentation.getReporter();
        }

        mIsAdPlayerPrepared = true;
        // PREPARED is fired for every prepared presentation, and the current state decides whether
        // it matters.
        doTrigger(PlayerTriggers.PREPARED);
    }

    @Override
    public void onStarted(final VideoPresentation presentation, final PlaybackDataSource playbackDataSource) {
        // Forwards the primary presentation's stored data source, not the argument, even when an
        // ad presentation has started.
        mContext.getPresentationEventListener().onStarted(mContext.getPrimaryPresentationPlaybackStatus());
    }

    @Override
    public void onCompletion(final VideoPresentation presentation) {
        doTrigger(PlayerTriggers.COMPLETED);
    }

    @Override
    public void onError(final VideoPresentation presentation, final MediaErrorCode errorCode) {
        // Errors from a presentation that owns a planned clip become a ClipErrorTrigger carrying
        // PLAYBACK_ERROR. For example, error code E gives the message "Ad playback error E
        // occured". Any other error, including one from the primary presentation, becomes a plain
        // ErrorTrigger.
        final AdManagerBasedAdClip scheduledClip = findScheduledClip(presentation);
        if (scheduledClip != null) {
            final String message = String.format(Locale.US, "Ad playback error %s occured", errorCode);
            doTrigger(new ClipErrorTrigger(scheduledClip, AdError.PLAYBACK_ERROR, message));
        } else {
            doTrigger(new ErrorTrigger(errorCode));
        }
    }

    @Override
    public void onTerminated() {

    }

    @Override
    public void setPresentationEventListener(@Nonnull final VideoPresentation presentation, @Nonnull final VideoPresentationEventListener listener) {
        // Each call overwrites the handler's presentation but adds to its listeners; listeners are
        // never replaced.
        mContext.getPresentationEventListener().mPresentation = presentation;
        mContext.getPresentationEventListener().addConcreteListener(listener);
    }

    @Override
    public void setAdEventListener(@Nonnull final AdEnabledVideoEventListener eventListener) {
        mContext.mEventListener = eventListener;
    }

    /**
     * Various entry points can cause asynchronous updates to the primary player state.
     * Only one can be processed at a time.
     */
    @Override
    public boolean doTrigger(final Trigger<PlayerTriggerType> trigger) {
        // The starting state is read inside the lock, so the log line pairs it with the state this
        // trigger produced. Java monitors are reentrant, so a doTrigger made on the same thread
        // during a transition nests instead of deadlocking.
        synchronized (mStateChangeMutex) {
            final State<PlayerStateType, PlayerTriggerType> initialState = getCurrentState();
            final boolean hasChangedState = super.doTrigger(trigger);

            if (hasChangedState) {
                DLog.logf("Trigger %s caused transition from %s to %s.", trigger, initialState, getCurrentState());
            } else {
                DLog.logf("Trigger %s was ignored based on the current state (%s).", trigger, initialState);
            }

            return hasChangedState;
        }
    }

    /**
     * Returns true once a presentation has reported being prepared.
     */
    @Override
    public boolean isAdPlayerPrepared() {
        return mIsAdPlayerPrepared;
    }

    /**
     * Finds and returns the AdManagerBasedAdClip for the specified video presentation, or null
     * if it does not exist.
     */
    public final AdManagerBasedAdClip findScheduledClip(final VideoPresentation videoPresentation) {
        // getPlan is read once for the loop. The search walks breaks and clips in order and
        // returns the first clip whose player is the same object as the presentation's, or null if
        // none matches.
        for (final AdBreak clipBreak : mContext.getPlan().getBreaks()) {
            for (final AdClip clip : clipBreak.getClips()) {
                if (clip.getPlayer() == videoPresentation.getPlayer()) {
                    DLog.logf("Found scheduled clip %s, isPrepared: %s", clip, clip.isPrepared());
                    return CastUtils.castTo(clip, AdManagerBasedAdClip.class);
                }
            }
        }

        return null;
    }

    @Override
    public void pause() {
        // Like play and seek, this only requests a transition; the current state may ignore it.
        doTrigger(PlayerTriggers.PAUSE);
    }

    @Override
    public void play() {
        doTrigger(PlayerTriggers.PLAY);
    }

    @Override
    public void seekTo(@Nonnull final TimeSpan position) {
        doTrigger(new SeekTrigger(position));
    }

    @Override
    public void setCyclicReportingPaused(boolean reportingPaused) {
        // Pausing or resuming cyclic reporting is delegated to the media event reporters.
        mPlaybackMediaEventReporters.setCyclicReportingPaused(reportingPaused);
    }

    @Override
    public void setRenderingSettings(@Nonnull final VideoRenderingSettings renderingSettings) {
        // The transitioner must be initialized with the parent view before the settings are
        // stored. The final call marks this as the user launching playback, which can make the
        // user-launched listener skip ads.
        mContext.mAdTransitioner.initialize(renderingSettings.getParentView());
        mContext.setRenderingSettings(renderingSettings);
        mContext.notifyUserLaunchedPlayback();
    }

    @Override
    @Deprecated
    public void setRenderingSettingsOnPrimaryPlayer(@Nonnull final VideoRenderingSettings renderingSettings) {
        Preconditions.checkNotNull(renderingSettings, "settings");
        mPrimaryVideoPresentation.setRenderingSettings(renderingSettings);
    }

    @Override
    public void launchPlayback() {
        // Always throws; playback is started through triggers instead.
        throw new UnsupportedOperationException("launchPlayback should not be called in the PLSM path.");
    }

    @Override
    public void shutdown(final boolean forBackgroundPlayback) {
        // Teardown of the primary presentation, URI proxy, reporters and pmet handler runs before
        // the SHUTDOWN trigger, whatever the current state.
        mPrimaryVideoPresentation.terminate(forBackgroundPlayback);
        mContext.mUriProxy.cleanup();

        // Unified reporters are left running here; only separate ones are terminated.
        if (!mShouldUnifyMediaEventReporters) {
            mPlaybackMediaEventReporters.terminate();
        }

        mPmetAcquisitionEventListener.mEventBus.unregisterEventBusHandler(mPmetAcquisitionEventListener);

        // Shut down the ad executor service only when the config enables it.
        if (mConfig.mShouldShutdownExecutor.getValue().booleanValue()) {
            if (null != mAdExecutorService) {
                mAdExecutorService.shutdown();
            }
        }

        // The base shutdown runs only if SHUTDOWN caused a transition. If the current state
        // ignores it, the teardown above has still run, but the base shutdown does not.
        if (doTrigger(PlayerTriggers.SHUTDOWN)) {
            super.shutdown();
        }
    }
}
