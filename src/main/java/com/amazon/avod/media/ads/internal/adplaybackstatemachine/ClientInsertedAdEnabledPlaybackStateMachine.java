/*
 * Builds and starts the state machine that drives playback when ad breaks are inserted on the
 * client. The constructor null-checks its collaborators and pulls the timeline monitor, event
 * transport, reporters and event buses out of the playback session's resources for the parent
 * class. initialize then creates every state from inherited fields such as mContext, mConfig and
 * mBreakSelector, registers the transitions between them and starts the machine in the
 * uninitialized state. Control runs from uninitialized or prepared through a preroll check into
 * either primary content or an ad break. An ad break steps through transition, clip, prepare and
 * play states before it returns to primary content.
 */
package com.amazon.avod.media.ads.internal.adplaybackstatemachine;

import com.amazon.avod.fsm.internal.ConcreteStateBuilder;
import com.amazon.avod.media.ads.internal.AdBreakSelector;
import com.amazon.avod.media.ads.internal.AdEnabledVideoPlayer;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.LiveAdTrackingManager;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.ads.internal.state.ActiveState;
import com.amazon.avod.media.ads.internal.state.AdBreakErrorState;
import com.amazon.avod.media.ads.internal.state.AdClipState;
import com.amazon.avod.media.ads.internal.state.AdEnabledPlaybackState;
import com.amazon.avod.media.ads.internal.state.AdEnabledPlayerTriggerType;
import com.amazon.avod.media.ads.internal.state.AdPauseState;
import com.amazon.avod.media.ads.internal.state.ClientInsertedAdBreakState;
import com.amazon.avod.media.ads.internal.state.ClipErrorState;
import com.amazon.avod.media.ads.internal.state.PausedState;
import com.amazon.avod.media.ads.internal.state.PlayClipState;
import com.amazon.avod.media.ads.internal.state.PostPrimaryContentState;
import com.amazon.avod.media.ads.internal.state.PreparingClipState;
import com.amazon.avod.media.ads.internal.state.SeekState;
import com.amazon.avod.media.ads.internal.state.ShutdownState;
import com.amazon.avod.media.ads.internal.state.TransitionState;
import com.amazon.avod.media.diagnostics.DiagnosticsOverlayToggler;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.media.framework.volume.VolumeManager;
import com.amazon.avod.media.playback.state.PlayerStateType;
import com.amazon.avod.media.playback.state.StandardPlayerStateType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.media.playback.state.trigger.StandardPlayerTriggerType;
import com.amazon.avod.mobileads.AdvertisingIdCollector;
import com.amazon.avod.playback.session.PlaybackSession;
import com.google.common.base.Preconditions;

/**
 * Ad playback state machine for client-inserted ad breaks.
 *
 * @see AdEnabledPlaybackStateMachine
 */
public class ClientInsertedAdEnabledPlaybackStateMachine extends AdEnabledPlaybackStateMachine {

    /**
     * Creates an instance of {@link ClientInsertedAdEnabledPlaybackStateMachine}
     *
     * @param context Ad Playback State Machine Context.
     * @param playbackSession {@link PlaybackSession} containing internal components.
     * @param adEnabledVideoPlayer Ad-enabled video player.
     */
    public ClientInsertedAdEnabledPlaybackStateMachine(final AdvertisingIdCollector advertisingIdCollector,
                                                final AdPlaybackStateMachineContext context,
                                                final VolumeManager volumeManager,
                                                final DiagnosticsOverlayToggler diagnosticsToggler,
                                                final PlaybackSession playbackSession,
                                                final AdEnabledVideoPlayer adEnabledVideoPlayer) {
        // Each Preconditions.checkNotNull throws a NullPointerException whose message is the given
        // name, so a missing collaborator fails here and not later inside a state. The unify flag
        // from AloysiusConfig is read twice. When it is true, the shared media event reporters are
        // passed in and the same flag goes in as the last argument. When it is false, the
        // ad-specific reporters are passed in instead.
        super(
                Preconditions.checkNotNull(advertisingIdCollector, "advertisingIdCollector"),
                Preconditions.checkNotNull(context, "context"),
                Preconditions.checkNotNull(playbackSession.getResources().getTimelineMonitor(), "timelineMonitor"),
                new AdBreakSelector(),
                Preconditions.checkNotNull(volumeManager, "volumeManager"),
                AdsConfig.getInstance(),
                Preconditions.checkNotNull(diagnosticsToggler, "diagnosticsToggler"),
                Preconditions.checkNotNull(playbackSession.getResources().getPlaybackEventTransport(), "playbackEventTransport"),
                AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG.shouldUnifyMediaEventReporters() ? playbackSession.getResources().getMediaEventReporters() : playbackSession.getResources().getMediaEventReportersAd(),
                playbackSession.getResources().getAdEventBus(),
                Preconditions.checkNotNull(playbackSession.getResources().getVideoPlayerLifecyleEventHandler(), "videoPlayerLifecyleEventHandler"),
                adEnabledVideoPlayer, playbackSession.getResources().getPmetAcquisitionEventListener(),
                playbackSession.getResources().getContentManagementEventBus(),
                AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG.shouldUnifyMediaEventReporters()
        );
    }

    /**
     * Creates every state, registers transitions state by state with setupState and
     * registerTransition, and ends by starting the machine. Each state is set up before any later
     * state names it as the second argument of setupState.
     */
    @Override
    public void initialize() {
        // Reporters are initialized here only in the non-unified case, where the ad-specific set
        // was chosen in the constructor.
        if (!mShouldUnifyMediaEventReporters) {
            mPlaybackMediaEventReporters.initialize(mAdEnabledVideoPlayer, null,false);
        }

        // Registers the acquisition listener with the event bus held in its own mEventBus field,
        // so it receives events from that bus.
        mPmetAcquisitionEventListener.mEventBus.registerEventBusHandler(mPmetAcquisitionEventListener);

        // activeState is the second argument for the top-level states below, and it holds the
        // SHUTDOWN and ERROR transitions.
        final ActiveState activeState = new ActiveState(mContext);
        final ShutdownState shutdownState = new ShutdownState(mContext);
        // The uninitialized, prepared, error and completed states share one class and differ only
        // in the StandardPlayerStateType they are given.
        final AdEnabledPlaybackState uninitializedState = new AdEnabledPlaybackState(StandardPlayerStateType.UNINITIALIZED, mContext);
        final AdEnabledPlaybackState preparedState = new AdEnabledPlaybackState(StandardPlayerStateType.PREPARED, mContext);
        final CheckPrerollState checkPrerollState = new CheckPrerollState(mContext, mBreakSelector);
        final PrimaryContentState primaryContentState = new PrimaryContentState(mContext, mPlaybackEventTransport, mPlaybackMediaEventReporters.getContentReporter());
        // This LiveAdTrackingManager is created here and handed only to monitoringPrimaryState. It
        // shares the event transport, content reporter, timeline monitor, executor and event bus
        // that the other states also use.
        final MonitoringPrimaryState monitoringPrimaryState = new MonitoringPrimaryState(mContext, mTimelineMonitor, mBreakSelector, new LiveAdTrackingManager(mPlaybackEventTransport, mAloysiusAdIdentifierReporter, mPlaybackMediaEventReporters.getContentReporter(), mTimelineMonitor, mContext, mAdExecutor, mAdvertisingIdCollector, mEventBus, AloysiusReportingExtensions.SingletonHolder.INSTANCE, mPlaybackMediaEventReporters.getAloysiusErrorEventReporter()));
        final SeekState seekState = new SeekState(mContext, mBreakSelector);
        final AdEnabledPlaybackState errorState = new AdEnabledPlaybackState(StandardPlayerStateType.ERROR, mContext);
        // clientInsertedAdBreakState is the second argument for all ad-side states. It is the only
        // state that receives the whole reporter set together with the timeline monitor.
        final ClientInsertedAdBreakState clientInsertedAdBreakState = new ClientInsertedAdBreakState(mContext, mPlaybackEventTransport, mPlaybackMediaEventReporters, mTimelineMonitor);
        final AdBreakErrorState adBreakErrorState = new AdBreakErrorState(mContext);
        final AdClipState adClipState = new AdClipState(mContext, mDiagnosticsToggler, mAdEventTransport, mPlaybackMediaEventReporters);
        final PlayClipState playClipState = new PlayClipState(mContext, mConfig, mTimelineMonitor, mVolumeManager, mPlaybackEventTransport);
        final ClipErrorState clipErrorState = new ClipErrorState(mContext);
        // Preparing an ad clip is bounded by the configured clip prepare timeout.
        final PreparingClipState preparingClipState = new PreparingClipState(mContext, mConfig.getAdClipPrepareTimeout());
        final PostPrimaryContentState postPrimaryContentState = new PostPrimaryContentState(mContext, mBreakSelector);
        final AdEnabledPlaybackState completedState = new AdEnabledPlaybackState(StandardPlayerStateType.COMPLETED, mContext);
        final PausedState pausedState = new PausedState(mContext);
        // Two transition-out states use the same configured out time but different types: one
        // leaves a clip and one leaves primary content. They are separate objects so that each can
        // have its own transition table.
        final TransitionState adTransitionOutState = new TransitionState(mContext, TransitionState.TransitionType.TRANSITION_OUT_FROM_CLIP, mConfig.getAdTransitionOutTime());
        // adTransitionInState leads into an ad clip, and adTransitionInToPrimaryState, built the
        // same way, leads back to primary content. They are kept separate so that the same
        // triggers send them to different targets.
        final TransitionState adTransitionInState = new TransitionState(mContext, TransitionState.TransitionType.TRANSITION_IN, mConfig.getAdTransitionInTime());
        final TransitionState adTransitionOutFromPrimaryState = new TransitionState(mContext, TransitionState.TransitionType.TRANSITION_OUT_FROM_PRIMARY, mConfig.getAdTransitionOutTime());
        final TransitionState adTransitionInToPrimaryState = new TransitionState(mContext, TransitionState.TransitionType.TRANSITION_IN, mConfig.getAdTransitionInTime());
        final AdPauseState adPauseState = new AdPauseState(mContext);

        // shutdownState and adPauseState are set up with no second argument, and this method
        // registers no transitions out of either of them.
        setupState(shutdownState);
        setupState(adPauseState);

        // setupState returns a builder that is cast to ConcreteStateBuilder so registerTransition
        // can be called on it. The cast would throw ClassCastException if setupState returned any
        // other builder type. The same pattern repeats for every state that registers transitions.
        final ConcreteStateBuilder<PlayerStateType, PlayerTriggerType> activeStateBuilder = (ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(activeState);
        activeStateBuilder.registerTransition(StandardPlayerTriggerType.SHUTDOWN,  shutdownState);
        activeStateBuilder.registerTransition(StandardPlayerTriggerType.ERROR,     errorState);

        // The machine starts here. PREPARED moves to preparedState, while PLAY_PRE_ROLLS skips
        // that step and goes straight to the preroll check.
        final ConcreteStateBuilder<PlayerStateType, PlayerTriggerType> uninitializedStateBuilder = (ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(uninitializedState, activeState);
        uninitializedStateBuilder.registerTransition(StandardPlayerTriggerType.PREPARED,        preparedState);
        uninitializedStateBuilder.registerTransition(AdEnabledPlayerTriggerType.PLAY_PRE_ROLLS, checkPrerollState);

        final ConcreteStateBuilder<PlayerStateType, PlayerTriggerType> preparedStateBuilder = (ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(preparedState, activeState);
        preparedStateBuilder.registerTransition(AdEnabledPlayerTriggerType.PLAY_PRE_ROLLS, checkPrerollState);

        // The preroll check ends in one of two ways. PLAY starts primary content with no ad, and
        // BEGIN_AD_BREAK enters the ad break.
        final ConcreteStateBuilder<PlayerStateType, PlayerTriggerType> checkPrerollStateBuilder = (ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(checkPrerollState, activeState);
        checkPrerollStateBuilder.registerTransition(StandardPlayerTriggerType.PLAY,            primaryContentState);
        checkPrerollStateBuilder.registerTransition(AdEnabledPlayerTriggerType.BEGIN_AD_BREAK, clientInsertedAdBreakState);

        // There are two ways to end a break with no more ads. NO_MORE_ADS_SKIP_TRANSITION goes
        // directly to primary content. NO_MORE_ADS, SKIP_CURRENT_AD_BREAK and AD_CLIP_ERROR go
        // through adTransitionInToPrimaryState first.
        final ConcreteStateBuilder<PlayerStateType, PlayerTriggerType> clientInsertedAdBreakStateBuilder = (ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(clientInsertedAdBreakState, activeState);
        clientInsertedAdBreakStateBuilder.registerTransition(AdEnabledPlayerTriggerType.PLAY_AD,                     adTransitionOutFromPrimaryState);
        clientInsertedAdBreakStateBuilder.registerTransition(AdEnabledPlayerTriggerType.NO_MORE_ADS_SKIP_TRANSITION, primaryContentState);
        clientInsertedAdBreakStateBuilder.registerTransition(AdEnabledPlayerTriggerType.NO_MORE_ADS,                 adTransitionInToPrimaryState);
        clientInsertedAdBreakStateBuilder.registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK,       adTransitionInToPrimaryState);
        clientInsertedAdBreakStateBuilder.registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR,               adTransitionInToPrimaryState);

        // adBreakErrorState registers no transitions of its own. It is reached only from
        // clipErrorState on AD_CLIP_ERROR.
        setupState(adBreakErrorState, clientInsertedAdBreakState);

        // PLAY_AD has to fire twice to reach a clip. For example, the first PLAY_AD moves
        // clientInsertedAdBreakState to adTransitionOutFromPrimaryState, and the second moves that
        // state to adClipState.
        final ConcreteStateBuilder<PlayerStateType, PlayerTriggerType> adTransitionOutFromPrimaryStateBuilder = (ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(adTransitionOutFromPrimaryState, clientInsertedAdBreakState);
        adTransitionOutFromPrimaryStateBuilder.registerTransition(AdEnabledPlayerTriggerType.PLAY_AD, adClipState);

        // Leaving a break also takes the same trigger twice. For example, NO_MORE_ADS first enters
        // this transition state, and NO_MORE_ADS again moves it to primaryContentState.
        final ConcreteStateBuilder<PlayerStateType, PlayerTriggerType> adTransitionInToPrimaryStateBuilder = (ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(adTransitionInToPrimaryState, clientInsertedAdBreakState);
        adTransitionInToPrimaryStateBuilder.registerTransition(AdEnabledPlayerTriggerType.NO_MORE_ADS,           primaryContentState);
        adTransitionInToPrimaryStateBuilder.registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, primaryContentState);
        adTransitionInToPrimaryStateBuilder.registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR,         primaryContentState);

        // COMPLETED maps adClipState back to itself. adClipState registers no NO_MORE_ADS
        // transition of its own, while its second argument, clientInsertedAdBreakState, does.
        final ConcreteStateBuilder<PlayerStateType, PlayerTriggerType> adClipStateBuilder = (ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(adClipState, clientInsertedAdBreakState);
        adClipStateBuilder.registerTransition(AdEnabledPlayerTriggerType.PREPARE_AD,            preparingClipState);
        adClipStateBuilder.registerTransition(StandardPlayerTriggerType.COMPLETED,              adClipState);
        adClipStateBuilder.registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, adTransitionInToPrimaryState);
        adClipStateBuilder.registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR,         clipErrorState);

        // Once a clip has been played, COMPLETED, SKIP_CURRENT_AD_CLIP and AD_CLIP_ERROR all pass
        // through adTransitionOutState. Skipping the whole break goes straight toward primary
        // content instead.
        final ConcreteStateBuilder<PlayerStateType, PlayerTriggerType> playClipStateBuilder = (ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(playClipState, adClipState);
        playClipStateBuilder.registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, adTransitionInToPrimaryState);
        playClipStateBuilder.registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR,         adTransitionOutState);
        playClipStateBuilder.registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_CLIP,  adTransitionOutState);
        playClipStateBuilder.registerTransition(StandardPlayerTriggerType.COMPLETED,              adTransitionOutState);
        // Pausing an ad clip moves to adPauseState, which was set up with no transitions of its
        // own.
        playClipStateBuilder.registerTransition(StandardPlayerTriggerType.PAUSE,                  adPauseState);

        // What follows the transition out depends on the trigger. COMPLETED and
        // SKIP_CURRENT_AD_CLIP return to adClipState, an error goes to clipErrorState, and
        // skipping the break leaves toward primary content.
        final ConcreteStateBuilder<PlayerStateType, PlayerTriggerType> adTransitionOutStateBuilder = (ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(adTransitionOutState, playClipState);
        adTransitionOutStateBuilder.registerTransition(StandardPlayerTriggerType.COMPLETED,              adClipState);
        adTransitionOutStateBuilder.registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, adTransitionInToPrimaryState);
        adTransitionOutStateBuilder.registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_CLIP,  adClipState);
        adTransitionOutStateBuilder.registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR,         clipErrorState);

        // PREPARED has to fire twice before a clip plays. For example, preparingClipState goes to
        // adTransitionInState, and then adTransitionInState goes to playClipState.
        final ConcreteStateBuilder<PlayerStateType, PlayerTriggerType> preparingClipStateBuilder = (ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(preparingClipState, adClipState);
        preparingClipStateBuilder.registerTransition(StandardPlayerTriggerType.PREPARED,              adTransitionInState);
        preparingClipStateBuilder.registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, adTransitionInToPrimaryState);
        preparingClipStateBuilder.registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR,         clipErrorState);

        // adTransitionInState registers only PREPARED, so its one registered way forward is into
        // playClipState.
        final ConcreteStateBuilder<PlayerStateType, PlayerTriggerType> adTransitionInStateBuilder = (ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(adTransitionInState, adClipState);
        adTransitionInStateBuilder.registerTransition(StandardPlayerTriggerType.PREPARED, playClipState);

        // A clip error escalates in steps. playClipState goes to adTransitionOutState, then to
        // clipErrorState, and on another AD_CLIP_ERROR to adBreakErrorState.
        final ConcreteStateBuilder<PlayerStateType, PlayerTriggerType> clipErrorStateBuilder = (ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(clipErrorState, adClipState);
        clipErrorStateBuilder.registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, adBreakErrorState);

        // Primary content can branch four ways. It can start a break, begin monitoring, seek, or
        // finish into postPrimaryContentState.
        final ConcreteStateBuilder<PlayerStateType, PlayerTriggerType> primaryContentStateBuilder = (ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(primaryContentState, activeState);
        primaryContentStateBuilder.registerTransition(AdEnabledPlayerTriggerType.BEGIN_AD_BREAK,          clientInsertedAdBreakState);
        primaryContentStateBuilder.registerTransition(AdEnabledPlayerTriggerType.MONITOR_PRIMARY_CONTENT, monitoringPrimaryState);
        primaryContentStateBuilder.registerTransition(StandardPlayerTriggerType.SEEK,                     seekState);
        primaryContentStateBuilder.registerTransition(StandardPlayerTriggerType.COMPLETED,                postPrimaryContentState);

        // After a seek, the state either resumes monitoring or starts an ad break.
        final ConcreteStateBuilder<PlayerStateType, PlayerTriggerType> seekStateBuilder = (ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(seekState, primaryContentState);
        seekStateBuilder.registerTransition(AdEnabledPlayerTriggerType.MONITOR_PRIMARY_CONTENT, monitoringPrimaryState);
        seekStateBuilder.registerTransition(AdEnabledPlayerTriggerType.BEGIN_AD_BREAK,          clientInsertedAdBreakState);

        // AD_PLAN_READY maps monitoringPrimaryState back to itself. PLAY returns to
        // primaryContentState, where the branches above can be taken again.
        final ConcreteStateBuilder<PlayerStateType, PlayerTriggerType> monitoringPrimaryStateBuilder = (ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(monitoringPrimaryState, primaryContentState);
        monitoringPrimaryStateBuilder.registerTransition(StandardPlayerTriggerType.PAUSE,          pausedState);
        monitoringPrimaryStateBuilder.registerTransition(StandardPlayerTriggerType.PLAY,           primaryContentState);
        monitoringPrimaryStateBuilder.registerTransition(AdEnabledPlayerTriggerType.AD_PLAN_READY, monitoringPrimaryState);

        // pausedState registers no transitions of its own here. Its second argument is
        // monitoringPrimaryState.
        setupState(pausedState, monitoringPrimaryState);

        // When primary content completes, postPrimaryContentState can still begin an ad break
        // before a second COMPLETED reaches completedState.
        final ConcreteStateBuilder<PlayerStateType, PlayerTriggerType> postPrimaryContentStateBuilder = (ConcreteStateBuilder<PlayerStateType, PlayerTriggerType>) setupState(postPrimaryContentState, activeState);
        postPrimaryContentStateBuilder.registerTransition(StandardPlayerTriggerType.COMPLETED,       completedState);
        postPrimaryContentStateBuilder.registerTransition(AdEnabledPlayerTriggerType.BEGIN_AD_BREAK, clientInsertedAdBreakState);

        // errorState and completedState register no transitions of their own. They are set up with
        // activeState, whose SHUTDOWN transition was registered above.
        setupState(errorState, activeState);

        setupState(completedState, activeState);

        // start is called only after every state and transition above has been registered. The
        // machine therefore begins in uninitializedState with the full table already in place.
        start(uninitializedState);
    }
}
