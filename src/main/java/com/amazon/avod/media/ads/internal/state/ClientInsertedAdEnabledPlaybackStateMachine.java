/*
 * Builds and starts the state machine for playback with ads inserted on the client, on top of
 * AdEnabledPlaybackStateMachine. The constructor gathers shared collaborators from the video
 * presentation and the playback session into one AdEnabledPlaybackSharedContext. initialize() sets
 * up reporters, creates every state around that shared context, and registers the transitions
 * between them. It then starts in the uninitialized state and fires a prepare trigger. The states
 * nest under activeState, which holds the SHUTDOWN and ERROR transitions, and the ad break states
 * form a nested chain under adBreakState.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.internal.ConcreteStateBuilder;
import com.amazon.avod.media.ads.internal.AdBreakSelector;
import com.amazon.avod.media.ads.internal.AdEnabledVideoPlayer;
import com.amazon.avod.media.ads.internal.AdPlanFactory;
import com.amazon.avod.media.ads.internal.adplaybackstatemachine.AdEnabledPlaybackSharedContext;
import com.amazon.avod.media.ads.internal.AdTransitioner;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.ads.internal.LiveAdTrackingManager;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.diagnostics.DiagnosticsOverlayToggler;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.media.framework.volume.VolumeManager;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.state.PlayerStateType;
import com.amazon.avod.media.playback.state.StandardPlayerStateType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.media.playback.state.trigger.StandardPlayerTriggerType;
import com.amazon.avod.mobileads.AdvertisingIdCollector;
import com.amazon.avod.playback.session.PlaybackSession;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

/**
 * Implementation of an Ad enabled finite state machine that relies on an {@link AdPlan} to
 * play Ads and Primary Content. Used for client inserted ads playback.
 */
@Deprecated
public class ClientInsertedAdEnabledPlaybackStateMachine extends AdEnabledPlaybackStateMachine {
    /**
     * Most collaborators come from the presentation (player, diagnostics controller,
     * specification) and from the session's resources (timeline monitor, event transport, ad and
     * content-management event buses, PMET listener). Only advertisingIdCollector is null-checked
     * here; a null one fails with a NullPointerException that carries the message
     * "advertisingIdCollectorProvider".
     */
    public ClientInsertedAdEnabledPlaybackStateMachine(final ExecutorService executor,
                                                       final AdPlanFactory planFactory,
                                                       final AdUriProxy uriProxy,
                                                       final VolumeManager volumeManager,
                                                       final AdvertisingIdCollector advertisingIdCollector,
                                                       final DiagnosticsOverlayToggler diagnosticsToggler,
                                                       final VideoPresentation videoPresentation,
                                                       final String pageName,
                                                       final AdEnabledVideoPlayer adEnabledVideoPlayer,
                                                       final PlaybackSession playbackSession) {
        // The same executor goes to the AdTransitioner, the shared context and the superclass. The
        // AloysiusConfig unify flag is read twice: once to choose between the unified media event
        // reporters and the ad-specific ones, and once more as the last argument. The chosen
        // reporters and the stored flag therefore agree, unless the config value changes between
        // the two reads.
        super(
                new AdEnabledPlaybackSharedContext(
                        new VideoPlayerLifecyleEventHandler(),
                        uriProxy,
                        new AdTransitioner(executor),
                        executor,
                        videoPresentation.getPlayer(),
                        videoPresentation.getDiagnosticsController(),
                        videoPresentation.getSpecification(),
                        pageName,
                        playbackSession.getContext()
                ),
                playbackSession.getResources().getTimelineMonitor(),
                executor,
                planFactory,
                new AdBreakSelector(),
                volumeManager,
                Preconditions.checkNotNull(advertisingIdCollector, "advertisingIdCollectorProvider"),
                AdsConfig.getInstance(),
                diagnosticsToggler,
                videoPresentation,
                pageName,
                adEnabledVideoPlayer,
                playbackSession.getResources().getPlaybackEventTransport(),
                playbackSession.getResources().getAdEventBus(),
                AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG.shouldUnifyMediaEventReporters() ?
                        playbackSession.getResources().getMediaEventReporters() : playbackSession.getResources().getMediaEventReportersAd(),
                playbackSession.getResources().getPmetAcquisitionEventListener(),
                playbackSession.getResources().getContentManagementEventBus(),
                null,
                AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG.shouldUnifyMediaEventReporters());
    }

    /**
     * The order matters here: reporters and listeners first, then the context, then the states
     * that read the context, then the wiring, and last the start and the first trigger. Calling it
     * more than once would register the listeners again.
     */
    @Override
    public void initialize() {
        // When reporters are not unified, the ad-specific reporters are set up here against the
        // ad-enabled player, with cyclic reporting paused from the start.
        if (!mShouldUnifyMediaEventReporters) {
            mPlaybackMediaEventReporters.initialize(mAdEnabledVideoPlayer, null, false);
            mPlaybackMediaEventReporters.setCyclicReportingPaused(true);
        }
        // The PMET acquisition listener registers itself with the event bus it holds.
        mPmetAcquisitionEventListener.mEventBus.registerEventBusHandler(mPmetAcquisitionEventListener);
        // The context must be initialized before any state is built, because each state takes
        // mContext. The retriever's listener registration below also reads its presentation event
        // listener.
        mContext.initialize(this, mAdEnabledVideoPlayer);
        final AdEnabledPlaybackState activeState = new ActiveState(mContext);
        final AdEnabledPlaybackState shutdownState = new ShutdownState(mContext);
        final AdEnabledPlaybackState uninitializedState = new AdEnabledPlaybackState(StandardPlayerStateType.UNINITIALIZED, mContext);
        // The two waiting states let the ad plan and the primary content finish preparing in
        // either order. For example, if PREPARED arrives first, preparingState moves to
        // waitingForAdPlan, and a later AD_PLAN_READY moves it to preparedState. If AD_PLAN_READY
        // comes first, the path runs through waitingForPrimaryContent instead.
        final AdEnabledPlaybackState waitingForPrimaryContent = new AdEnabledPlaybackState(AdEnabledPlayerStateType.WAITING_FOR_PRIMARY_PLAYER, mContext);
        final WaitingForAdsState waitingForAdPlan = new WaitingForAdsState(AdEnabledPlayerStateType.WAITING_FOR_AD_PLAN, mContext, mOfferType);
        // The retriever gets waitingForAdPlan directly, and its timer uses the ad clip prepare
        // timeout. That timeout is also reused for PreparingClipState below.
        final AsyncAdPlanRetriever retriever = new AsyncAdPlanRetriever(
                mContext,
                mPlanFactory,
                mExecutor,
                new AdEnabledPlaybackTimer(mConfig.getAdClipPrepareTimeout()),
                mOfferType,
                waitingForAdPlan,
                mAdEventTransport,
                mServerInsertedManifestTimelineManager,
                mPlaybackEventTransport);
        // The retriever is added as a concrete listener on the shared presentation event listener
        // and is also handed to preparingState. The same instance therefore both hears
        // presentation events and serves the preparing state.
        mContext.getPresentationEventListener().addConcreteListener(retriever);
        final AdEnabledPlaybackState preparingState = new PreparingState(mContext, retriever);
        // The pre-init ad preloading flag from AdsConfig is passed to the prepared state.
        final AdEnabledPlaybackState preparedState = new PreparedState(StandardPlayerStateType.PREPARED, mContext, mConfig.getPreInitAdPreloadingEnabled());
        final AdEnabledPlaybackState preparedSeekingState = new PreparedSeekingState(mContext);
        // This state decides whether a preroll comes first. PLAY leads to primary content and
        // BEGIN_AD_BREAK leads to the ad break.
        final AdEnabledPlaybackState playbackCheckPrerollState = new CheckPrerollState(mContext, mBreakSelector);
        final AdEnabledPlaybackState playingPrimaryContent = new PrimaryContentState(
                mContext,
                mPlaybackMediaEventReporters.getContentReporter());
        // Monitoring primary content receives a LiveAdTrackingManager built from the same
        // reporters, timeline monitor, context and ad executor that the other states use.
        final AdEnabledPlaybackState playbackMonitoringPrimaryState = new MonitoringPrimaryState(
                mContext,
                mTimelineMonitor,
                mBreakSelector,
                new LiveAdTrackingManager(
                        mPlaybackEventTransport,
                        mPlaybackMediaEventReporters.getAloysiusAdIdentifierReporter(),
                        mPlaybackMediaEventReporters.getContentReporter(),
                        mTimelineMonitor,
                        mContext,
                        mAdExecutorService,
                        mAdvertisingIdCollector,
                        mEventBus,
                        AloysiusReportingExtensions.SingletonHolder.INSTANCE,
                        mPlaybackMediaEventReporters.getAloysiusErrorEventReporter()));
        final AdEnabledPlaybackState primaryContentSeekingState = new SeekState(mContext, mBreakSelector);
        final AdEnabledPlaybackState errorState = new ErrorState(mContext);
        // The ad break state is the parent for every break and clip state wired below. From it,
        // PLAY_AD starts the outgoing transition. NO_MORE_ADS, SKIP_CURRENT_AD_BREAK and
        // AD_CLIP_ERROR go through breakTransitionIn, while NO_MORE_ADS_SKIP_TRANSITION goes
        // straight back to primary content.
        final AdEnabledPlaybackState adBreakState = new ClientInsertedAdBreakState(
                mContext,
                mPlaybackEventTransport,
                mPlaybackMediaEventReporters,
                mTimelineMonitor);
        final AdEnabledPlaybackState adBreakErrorState = new AdBreakErrorState(mContext);
        // One ad moves through these states in order. BEGIN_AD_BREAK leads to adBreakState, then
        // PLAY_AD to breakTransitionOutFromContent, then PLAY_AD to this clip state. PREPARE_AD
        // leads to the preparing clip state, PREPARED to clipTransitionIn, and PREPARED again to
        // playbackClipState. COMPLETED leads to clipTransitionOutFromClip, and COMPLETED brings it
        // back here for the next clip.
        final AdEnabledPlaybackState clientInsertedPlaybackAdsClipState = new AdClipState(
                mContext,
                mDiagnosticsToggler,
                mAdEventTransport,
                mPlaybackMediaEventReporters);
        final AdEnabledPlaybackState playbackClipState = new PlayClipState(mContext,
                mConfig, mTimelineMonitor, mVolumeManager, mPlaybackEventTransport);
        // The clip error state only moves on by itself to adBreakErrorState, through
        // AD_CLIP_ERROR.
        final AdEnabledPlaybackState clipErrorState = new ClipErrorState(mContext);
        // Clip preparation is bounded by the same prepare timeout used for the ad plan timer.
        final AdEnabledPlaybackState clientInsertedPlaybackAdsPrepClipState = new PreparingClipState(mContext, mConfig.getAdClipPrepareTimeout());
        final AdEnabledPlaybackState postPrimaryState = new PostPrimaryContentState(mContext, mBreakSelector);
        final AdEnabledPlaybackState completedState = new CompletedState(mContext);
        // Despite its name, this paused state is set up under playbackMonitoringPrimaryState and
        // is reached by PAUSE while primary content is being monitored. Pausing during an ad clip
        // goes to pausedForAdState instead.
        final AdEnabledPlaybackState clipPausedState = new PausedState(mContext);
        // The four transition states differ only in type and duration. The two TRANSITION_IN
        // instances are kept separate because they sit under different parents and lead to
        // different states. breakTransitionIn returns to primary content, while clipTransitionIn
        // continues to clip playback on PREPARED.
        final AdEnabledPlaybackState clipTransitionOutFromClip = new TransitionState(mContext,
                TransitionState.TransitionType.TRANSITION_OUT_FROM_CLIP, mConfig.getAdTransitionOutTime());
        final AdEnabledPlaybackState clipTransitionIn = new TransitionState(mContext,
                TransitionState.TransitionType.TRANSITION_IN, mConfig.getAdTransitionInTime());
        final AdEnabledPlaybackState breakTransitionOutFromContent = new TransitionState(mContext,
                TransitionState.TransitionType.TRANSITION_OUT_FROM_PRIMARY, mConfig.getAdTransitionOutTime());
        final AdEnabledPlaybackState breakTransitionIn = new TransitionState(mContext,
                TransitionState.TransitionType.TRANSITION_IN, mConfig.getAdTransitionInTime());
        // Reached from playbackClipState on PAUSE.
        final AdEnabledPlaybackState pausedForAdState = new AdPauseState(mContext);

        // Wire up helpers. Only do transitions in ACTIVE state
        setupState(shutdownState);
        // Like shutdownState, this state is set up without a parent state, and no outgoing
        // transitions are registered for it here.
        setupState(pausedForAdState);
        // Uses Builders as a heavyweight way of dynamic casting returned object
        ((ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(activeState)).
                registerTransition(StandardPlayerTriggerType.SHUTDOWN, shutdownState)
                .registerTransition(StandardPlayerTriggerType.ERROR, errorState);

        ((ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(uninitializedState, activeState)).
                registerTransition(StandardPlayerTriggerType.PREPARE, preparingState);

        ((ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(preparingState, activeState)).
                registerTransition(AdEnabledPlayerTriggerType.AD_PLAN_READY, waitingForPrimaryContent).
                registerTransition(StandardPlayerTriggerType.PREPARED, waitingForAdPlan);

        ((ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(waitingForAdPlan, activeState)).
                registerTransition(AdEnabledPlayerTriggerType.AD_PLAN_READY, preparedState);

        ((ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(waitingForPrimaryContent, activeState)).
                registerTransition(StandardPlayerTriggerType.PREPARED, preparedState);

        ((ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(preparedState, activeState)).
                registerTransition(StandardPlayerTriggerType.SEEK, preparedSeekingState).
                registerTransition(StandardPlayerTriggerType.PLAY, playbackCheckPrerollState);

        ((ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(preparedSeekingState, activeState)).
                registerTransition(StandardPlayerTriggerType.SEEK, preparedSeekingState).
                registerTransition(StandardPlayerTriggerType.PREPARED, preparedState);

        ((ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(playbackCheckPrerollState, activeState)).
                registerTransition(StandardPlayerTriggerType.PLAY, playingPrimaryContent).
                registerTransition(AdEnabledPlayerTriggerType.BEGIN_AD_BREAK, adBreakState);

        ((ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(adBreakState, activeState)).
                registerTransition(AdEnabledPlayerTriggerType.PLAY_AD, breakTransitionOutFromContent).
                registerTransition(AdEnabledPlayerTriggerType.NO_MORE_ADS_SKIP_TRANSITION, playingPrimaryContent).
                registerTransition(AdEnabledPlayerTriggerType.NO_MORE_ADS, breakTransitionIn).
                registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, breakTransitionIn).
                registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, breakTransitionIn);

        // adBreakErrorState is set up under adBreakState with no transitions of its own and is
        // entered from clipErrorState on AD_CLIP_ERROR.
        setupState(adBreakErrorState, adBreakState);

        ((ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(breakTransitionOutFromContent, adBreakState)).
                registerTransition(AdEnabledPlayerTriggerType.PLAY_AD, clientInsertedPlaybackAdsClipState);

        ((ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(breakTransitionIn, adBreakState)).
                registerTransition(AdEnabledPlayerTriggerType.NO_MORE_ADS, playingPrimaryContent).
                registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, playingPrimaryContent).
                registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, playingPrimaryContent);

        ((ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(clientInsertedPlaybackAdsClipState, adBreakState)).
                registerTransition(AdEnabledPlayerTriggerType.PREPARE_AD, clientInsertedPlaybackAdsPrepClipState).
                registerTransition(StandardPlayerTriggerType.COMPLETED, clientInsertedPlaybackAdsClipState).
                registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, breakTransitionIn).
                registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, clipErrorState);

        ((ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(playbackClipState, clientInsertedPlaybackAdsClipState)).
                registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, breakTransitionIn).
                registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, clipTransitionOutFromClip).
                registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_CLIP, clipTransitionOutFromClip).
                registerTransition(StandardPlayerTriggerType.COMPLETED, clipTransitionOutFromClip).
                registerTransition(StandardPlayerTriggerType.PAUSE, pausedForAdState);

        ((ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(clipTransitionOutFromClip, playbackClipState)).
                registerTransition(StandardPlayerTriggerType.COMPLETED, clientInsertedPlaybackAdsClipState).
                registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, breakTransitionIn).
                registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_CLIP, clientInsertedPlaybackAdsClipState).
                registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, clipErrorState);

        ((ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(clientInsertedPlaybackAdsPrepClipState, clientInsertedPlaybackAdsClipState)).
                registerTransition(StandardPlayerTriggerType.PREPARED, clipTransitionIn).
                registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, breakTransitionIn).
                registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, clipErrorState);

        ((ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(clipTransitionIn, clientInsertedPlaybackAdsClipState)).
                registerTransition(StandardPlayerTriggerType.PREPARED, playbackClipState);

        ((ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(clipErrorState, clientInsertedPlaybackAdsClipState)).
                registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, adBreakErrorState);

        ((ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(playingPrimaryContent, activeState)).
                registerTransition(AdEnabledPlayerTriggerType.BEGIN_AD_BREAK, adBreakState).
                registerTransition(AdEnabledPlayerTriggerType.MONITOR_PRIMARY_CONTENT, playbackMonitoringPrimaryState).
                registerTransition(StandardPlayerTriggerType.SEEK, primaryContentSeekingState).
                registerTransition(StandardPlayerTriggerType.COMPLETED, postPrimaryState);

        ((ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(primaryContentSeekingState, playingPrimaryContent)).
                registerTransition(AdEnabledPlayerTriggerType.MONITOR_PRIMARY_CONTENT, playbackMonitoringPrimaryState).
                registerTransition(AdEnabledPlayerTriggerType.BEGIN_AD_BREAK, adBreakState);

        ((ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(playbackMonitoringPrimaryState, playingPrimaryContent)).
                registerTransition(StandardPlayerTriggerType.PAUSE, clipPausedState).
                registerTransition(StandardPlayerTriggerType.PLAY, playingPrimaryContent).
                registerTransition(AdEnabledPlayerTriggerType.AD_PLAN_READY, playbackMonitoringPrimaryState);

        // Paused State
        setupState(clipPausedState, playbackMonitoringPrimaryState);

        ((ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(postPrimaryState, activeState)).
                registerTransition(StandardPlayerTriggerType.COMPLETED, completedState).
                registerTransition(AdEnabledPlayerTriggerType.BEGIN_AD_BREAK, adBreakState);

        // The error and completed states get no outgoing transitions of their own, only
        // activeState as their parent.
        setupState(errorState, activeState);
        setupState(completedState, activeState);
        // Every state must be set up before start, because the machine enters uninitializedState
        // here.
        start(uninitializedState);
        // The first trigger carries the primary presentation. The only transition registered on
        // uninitializedState is PREPARE, which leads to preparingState.
        doTrigger(new PrepareTrigger(mPrimaryVideoPresentation));
    }
}
