/*
 * Builds and runs the state machine for playback whose ads are stitched into the primary stream by
 * the server. initialize constructs every state, wires the triggers that move between them, and
 * starts in the uninitialized state. The player callbacks and controls then feed that machine:
 * play and seekTo fire triggers, while pause drives the primary player directly. Ad plans arrive
 * through updateAdPlan, which keeps the latest plan and passes it to the shared timeline manager.
 * onPrepared hands that stored plan to the same manager again, after reporting the DAG
 * presentation type.
 */
package com.amazon.avod.media.ads.internal.adplaybackstatemachine;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.AdBreakSelector;
import com.amazon.avod.media.ads.internal.AdEnabledVideoPlayer;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.EmptyAdPlan;
import com.amazon.avod.media.ads.internal.LiveAdTrackingManager;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.ads.internal.state.ActiveState;
import com.amazon.avod.media.ads.internal.state.AdBreakErrorState;
import com.amazon.avod.media.ads.internal.state.AdEnabledPlaybackState;
import com.amazon.avod.media.ads.internal.state.AdEnabledPlayerTriggerType;
import com.amazon.avod.media.ads.internal.state.AdPauseState;
import com.amazon.avod.media.ads.internal.state.ClipErrorState;
import com.amazon.avod.media.ads.internal.state.PausedState;
import com.amazon.avod.media.ads.internal.state.PlayClipState;
import com.amazon.avod.media.ads.internal.state.PostPrimaryContentState;
import com.amazon.avod.media.ads.internal.state.PreparingClipState;
import com.amazon.avod.media.ads.internal.state.ServerInsertedAdBreakState;
import com.amazon.avod.media.ads.internal.state.ServerInsertedAdClipState;
import com.amazon.avod.media.ads.internal.state.ServerInsertedSeekState;
import com.amazon.avod.media.ads.internal.state.ShutdownState;
import com.amazon.avod.media.ads.internal.state.TransitionState;
import com.amazon.avod.media.diagnostics.DiagnosticsOverlayToggler;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.media.framework.volume.VolumeManager;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.state.StandardPlayerStateType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggers;
import com.amazon.avod.media.playback.state.trigger.SeekTrigger;
import com.amazon.avod.media.playback.state.trigger.StandardPlayerTriggerType;
import com.amazon.avod.mobileads.AdvertisingIdCollector;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.event.playback.PresentationEvent;
import com.amazon.avod.playback.session.PlaybackSession;
import com.amazon.avod.playback.smoothstream.ServerInsertedManifestTimelineManager;
import com.amazon.avod.pmet.EnumeratedPlaybackPmetMetrics;
import com.amazon.avod.pmet.PresentationMetrics;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

/**
 * A Primary and Ad Player state machine. This class and the other state machine classes in this package are integration code
 * between the state machine framework and the players.
 */
public class ServerInsertedAdEnabledPlaybackStateMachine extends AdEnabledPlaybackStateMachine {

    /**
     * Starts as EmptyAdPlan, so onPrepared always has a non-null plan to pass on even if
     * updateAdPlan has not run yet. Each updateAdPlan call replaces it.
     */
    public AdPlan mCurrentAdPlan = EmptyAdPlan.INSTANCE;
    /**
     * Required to be non-null. The same instance is given to the seek, primary-monitoring,
     * ad-break and ad-clip states, and it receives every ad plan from onPrepared and updateAdPlan.
     */
    public final ServerInsertedManifestTimelineManager mServerInsertedManifestTimelineManager;

    /**
     * Most collaborators come from the playback session's resources rather than from parameters,
     * and only some of them are null-checked. A fresh AdBreakSelector is created here, and
     * initialize shares it among several states.
     */
    public ServerInsertedAdEnabledPlaybackStateMachine(final AdvertisingIdCollector advertisingIdCollector,
                                         final AdPlaybackStateMachineContext adStateMachineContext,
                                         final VolumeManager volumeManager,
                                         final DiagnosticsOverlayToggler diagnosticsToggler,
                                         final PlaybackSession playbackSession,
                                         final AdEnabledVideoPlayer adEnabledVideoPlayer,
                                         final ServerInsertedManifestTimelineManager serverInsertedManifestTimelineManager) {

        // The unify flag is read twice: once to choose between the shared media event reporters
        // and the ad-specific ones, and again as the last argument. Passing it in lets initialize
        // later tell which set it was given.
        super(Preconditions.checkNotNull(advertisingIdCollector, "advertisingIdCollector"),
                Preconditions.checkNotNull(adStateMachineContext, "context"),
                Preconditions.checkNotNull(playbackSession.getResources().getTimelineMonitor(), "timelineMonitor"),
                new AdBreakSelector(), Preconditions.checkNotNull(volumeManager, "volumeManager"), AdsConfig.getInstance(),
                Preconditions.checkNotNull(diagnosticsToggler, "diagnosticsToggler"),
                Preconditions.checkNotNull(playbackSession.getResources().getPlaybackEventTransport(), "playbackEventTransport"),
                AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG.shouldUnifyMediaEventReporters() ?
                     playbackSession.getResources().getMediaEventReporters() :
                     playbackSession.getResources().getMediaEventReportersAd(),
                playbackSession.getResources().getAdEventBus(),
                Preconditions.checkNotNull(playbackSession.getResources().getVideoPlayerLifecyleEventHandler(),
                        "videoPlayerLifecyleEventHandler"),
                adEnabledVideoPlayer,
                playbackSession.getResources().getPmetAcquisitionEventListener(),
                playbackSession.getResources().getContentManagementEventBus(),
                AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG.shouldUnifyMediaEventReporters());

        // Assigned only after super returns, as Java requires. A null manager fails here with the
        // given message.
        mServerInsertedManifestTimelineManager =
                Preconditions.checkNotNull(serverInsertedManifestTimelineManager, "serverInsertedManifestTimelineManager");
    }

    @Override
    public void initialize() {
        if (!mShouldUnifyMediaEventReporters) {
            // Only the ad reporters are initialized here when reporters are not unified.
            mPlaybackMediaEventReporters.initialize(mAdEnabledVideoPlayer, null, false);
        }

        // The listener is registered on the event bus it holds, before any state is built or
        // entered.
        mPmetAcquisitionEventListener.mEventBus.registerEventBusHandler(mPmetAcquisitionEventListener);

        // Every state is built before any transition is registered, because registerTransition
        // takes state instances. Each state gets the shared mContext.
        final ActiveState activeState = new ActiveState(mContext);
        final ShutdownState shutdownState = new ShutdownState(mContext);
        final AdEnabledPlaybackState prepareState = new AdEnabledPlaybackState(StandardPlayerStateType.UNINITIALIZED, mContext);
        final AdEnabledPlaybackState preparedState = new AdEnabledPlaybackState(StandardPlayerStateType.PREPARED, mContext);
        // The preroll check, primary content and the live tracking manager all receive the same
        // content reporter.
        final ServerInsertedAdCheckPrerollState adCheckPreroll =
                new ServerInsertedAdCheckPrerollState(mContext, mBreakSelector, mPlaybackMediaEventReporters.getContentReporter());
        final PrimaryContentState primaryContent = new PrimaryContentState(
                mContext, mPlaybackEventTransport, mPlaybackMediaEventReporters.getContentReporter());
        // A new LiveAdTrackingManager is built on each call to initialize and belongs to the
        // monitoring state. The monitoring state also gets the timeline monitor, the break
        // selector and the timeline manager.
        final ServerInsertedMonitoringPrimaryState monitoringPrimary = new ServerInsertedMonitoringPrimaryState(mContext, mTimelineMonitor,
                mBreakSelector,
                new LiveAdTrackingManager(
                        mPlaybackEventTransport, mAloysiusAdIdentifierReporter, mPlaybackMediaEventReporters.getContentReporter(),
                        mTimelineMonitor, mContext, mAdExecutor, mAdvertisingIdCollector, mEventBus,
                        AloysiusReportingExtensions.SingletonHolder.INSTANCE,
                        mPlaybackMediaEventReporters.getAloysiusErrorEventReporter()),
                mServerInsertedManifestTimelineManager);
        final ServerInsertedSeekState seekState =
                new ServerInsertedSeekState(mContext, mBreakSelector, mServerInsertedManifestTimelineManager);
        final AdEnabledPlaybackState errorState = new AdEnabledPlaybackState(StandardPlayerStateType.ERROR, mContext);
        // Unlike the primary-content states, the ad break and ad clip states receive the whole
        // reporter set rather than only the content reporter.
        final ServerInsertedAdBreakState adBreak = new ServerInsertedAdBreakState(mContext,
                mPlaybackEventTransport, mPlaybackMediaEventReporters, mTimelineMonitor, mServerInsertedManifestTimelineManager);
        final AdBreakErrorState adBreakError = new AdBreakErrorState(mContext);
        final ServerInsertedAdClipState adClip = new ServerInsertedAdClipState(mContext,
                mDiagnosticsToggler, mAdEventTransport, mPlaybackMediaEventReporters, mTimelineMonitor,
                mVolumeManager, mPlaybackEventTransport, mServerInsertedManifestTimelineManager);
        final PlayClipState playClip =
                new PlayClipState(mContext, mConfig, mTimelineMonitor, mVolumeManager, mPlaybackEventTransport);
        final ClipErrorState adClipError = new ClipErrorState(mContext);
        // The prepare timeout comes from AdsConfig and is fixed when the state is built.
        final PreparingClipState preparingClip = new PreparingClipState(mContext, mConfig.getAdClipPrepareTimeout());
        final PostPrimaryContentState postPrimaryState = new PostPrimaryContentState(mContext, mBreakSelector);
        final AdEnabledPlaybackState completedState = new AdEnabledPlaybackState(StandardPlayerStateType.COMPLETED, mContext);
        // paused state for when the user pauses playback of primary content.
        final PausedState primaryContentPausedState = new PausedState(mContext);
        // preRollTransitionState and postRollTransitionState share a type and duration but stay
        // separate instances. Each is its own node, with a different parent and different outgoing
        // triggers.
        final TransitionState preRollTransitionState = new TransitionState(mContext,
                TransitionState.TransitionType.TRANSITION_IN, mConfig.getAdTransitionInTime());
        final TransitionState transitionState = new TransitionState(mContext,
                TransitionState.TransitionType.TRANSITION_OUT_FROM_PRIMARY, mConfig.getAdTransitionOutTime());
        final TransitionState postRollTransitionState = new TransitionState(mContext,
                TransitionState.TransitionType.TRANSITION_IN, mConfig.getAdTransitionInTime());
        final AdPauseState adPauseState = new AdPauseState(mContext);

        // set up the state machine
        setupState(shutdownState);
        // Shutdown and ad-pause are set up with no parent and no outgoing transitions registered
        // here.
        setupState(adPauseState);

        // SHUTDOWN and ERROR are registered only on activeState, which is passed as the parent of
        // most states below.
        setupState(activeState)
                .registerTransition(StandardPlayerTriggerType.SHUTDOWN, shutdownState)
                .registerTransition(StandardPlayerTriggerType.ERROR, errorState);

        // From the uninitialized state, PLAY_PRE_ROLLS can jump straight to the preroll check
        // without first passing through preparedState.
        setupState(prepareState, activeState)
                .registerTransition(StandardPlayerTriggerType.PREPARED, preparedState)
                .registerTransition(AdEnabledPlayerTriggerType.PLAY_PRE_ROLLS, adCheckPreroll);

        setupState(preparedState, activeState)
                .registerTransition(AdEnabledPlayerTriggerType.PLAY_PRE_ROLLS, adCheckPreroll);

        // The preroll check ends in one of two ways: PLAY goes to primary content, and
        // BEGIN_AD_BREAK goes to the ad break.
        setupState(adCheckPreroll, activeState)
                .registerTransition(StandardPlayerTriggerType.PLAY, primaryContent)
                .registerTransition(AdEnabledPlayerTriggerType.BEGIN_AD_BREAK, adBreak);

        // NO_MORE_ADS_SKIP_TRANSITION goes straight back to primary content. NO_MORE_ADS,
        // SKIP_CURRENT_AD_BREAK and AD_CLIP_ERROR instead go to postRollTransitionState, which is
        // registered below to send the same three triggers on to primary content. For example,
        // NO_MORE_ADS fired twice moves adBreak to postRollTransitionState and then to
        // primaryContent.
        setupState(adBreak, activeState)
                .registerTransition(AdEnabledPlayerTriggerType.PLAY_AD, adClip)
                .registerTransition(AdEnabledPlayerTriggerType.NO_MORE_ADS_SKIP_TRANSITION, primaryContent)
                .registerTransition(AdEnabledPlayerTriggerType.NEXT_AD_CLIP_SERVER_INSERTED, adClip)
                .registerTransition(AdEnabledPlayerTriggerType.NO_MORE_ADS, postRollTransitionState)
                .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, postRollTransitionState)
                .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, postRollTransitionState);

        // The ad break error state has the ad break as parent and registers no transitions of its
        // own.
        setupState(adBreakError, adBreak);

        // The transition out of primary content is wired only to PLAY_AD toward adClip.
        setupState(transitionState, adBreak)
                .registerTransition(AdEnabledPlayerTriggerType.PLAY_AD, adClip);

        setupState(postRollTransitionState, adBreak)
                .registerTransition(AdEnabledPlayerTriggerType.NO_MORE_ADS, primaryContent)
                .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, primaryContent)
                .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, primaryContent);

        // SEEK, COMPLETED and NEXT_AD_CLIP_SERVER_INSERTED all lead back into adClip itself, so
        // the state is re-entered without leaving the clip. PAUSE goes to the ad-pause state.
        setupState(adClip, adBreak)
                .registerTransition(StandardPlayerTriggerType.SEEK, adClip)
                .registerTransition(AdEnabledPlayerTriggerType.PREPARE_AD, preparingClip)
                .registerTransition(StandardPlayerTriggerType.COMPLETED, adClip)
                .registerTransition(AdEnabledPlayerTriggerType.NEXT_AD_CLIP_SERVER_INSERTED, adClip)
                .registerTransition(StandardPlayerTriggerType.PAUSE, adPauseState);

        // Clip preparation succeeds in two PREPARED steps: preparingClip goes to
        // preRollTransitionState, then to playClip. A clip error also takes two steps:
        // AD_CLIP_ERROR goes to adClipError, then to adBreakError.
        setupState(preparingClip, adClip)
                .registerTransition(StandardPlayerTriggerType.PREPARED, preRollTransitionState)
                .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, postRollTransitionState)
                .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, adClipError);

        setupState(preRollTransitionState, adClip)
                .registerTransition(StandardPlayerTriggerType.PREPARED, playClip);

        setupState(adClipError, adClip)
                .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, adBreakError);

        // primary content state
        setupState(primaryContent, activeState)
                .registerTransition(AdEnabledPlayerTriggerType.BEGIN_AD_BREAK, adBreak)
                .registerTransition(AdEnabledPlayerTriggerType.MONITOR_PRIMARY_CONTENT, monitoringPrimary)
                .registerTransition(StandardPlayerTriggerType.SEEK, seekState)
                .registerTransition(StandardPlayerTriggerType.COMPLETED, postPrimaryState);

        // After a seek, either monitoring resumes or an ad break begins, depending on which
        // trigger the seek state fires.
        setupState(seekState, primaryContent)
                .registerTransition(AdEnabledPlayerTriggerType.MONITOR_PRIMARY_CONTENT, monitoringPrimary)
                .registerTransition(AdEnabledPlayerTriggerType.BEGIN_AD_BREAK, adBreak);

        setupState(monitoringPrimary, primaryContent)
                // The player is paused from primary content
                .registerTransition(StandardPlayerTriggerType.PAUSE, primaryContentPausedState)
                // the player resumes primary content playback
                .registerTransition(StandardPlayerTriggerType.PLAY, primaryContent)
                // Ad Plan is ready, but remain in this state.
                .registerTransition(AdEnabledPlayerTriggerType.AD_PLAN_READY, monitoringPrimary);

        // The paused state registers no transitions and takes monitoringPrimary as its parent.
        setupState(primaryContentPausedState, monitoringPrimary);

        // primary content completed
        setupState(postPrimaryState, activeState)
                .registerTransition(StandardPlayerTriggerType.COMPLETED, completedState)
                .registerTransition(AdEnabledPlayerTriggerType.BEGIN_AD_BREAK, adBreak);

        // terminal states
        setupState(errorState, activeState);
        // The error and completed states register no outgoing transitions.
        setupState(completedState, activeState);

        // Called last, so every state and transition above exists before the machine enters the
        // UNINITIALIZED state.
        start(prepareState);
    }

    /**
     * Steps run in this order: the DAG presentation event, the PMET counter, the QOS metric, then
     * the timeline manager notification, all before super.onPrepared. The manager therefore holds
     * a plan, possibly EmptyAdPlan, before the base class handles preparation.
     */
    @Override
    public void onPrepared(
            final VideoPresentation videoPresentation, final PlaybackDataSource playbackDataSource) {

        final PlaybackEventReporter primaryEventReporter = mContext.getPrimaryEventReporter();
        mPlaybackMediaEventReporters.getDiagnosticsReporter().handlePresentationEvent(
                new PresentationEvent(PresentationEvent.PresentationType.DAG));

        // Report the DAG presentation type metric.
        final PresentationMetrics metric = Preconditions.checkNotNull(PresentationMetrics.DAG, "metric");
        // The nested list holds one parameter set, which contains the single DAG metric.
        Profiler.reportCounterWithValueParameters(EnumeratedPlaybackPmetMetrics.PLAYBACK_PRESENTATION_TYPE_METRICS,
                ImmutableList.of(ImmutableList.of(metric)));
        // Reported under "AdEvent" with the PresentationType name as key and "DAG" as value. The
        // two remaining arguments are null.
        primaryEventReporter.reportMetric("AdEvent", QOSEventName.PresentationType.toString(), null, "DAG", null);

        // Notify the timeline manager with the current ad plan.
        mServerInsertedManifestTimelineManager.notifyAdPlanRetrievalComplete(mCurrentAdPlan);

        super.onPrepared(videoPresentation, playbackDataSource);
    }

    /**
     * Adds nothing to the base class behavior.
     */
    @Override
    public void onStarted(final VideoPresentation videoPresentation, final PlaybackDataSource playbackDataSource) {
        super.onStarted(videoPresentation, playbackDataSource);
    }

    /**
     * Unlike play, this fires no trigger. Only the primary player is paused.
     */
    @Override
    public void pause() {
        mContext.mPrimaryVideoPlayer.pause();
    }

    /**
     * The player is started before PLAY fires, so the states reached see a running player. In this
     * machine, PLAY leads from adCheckPreroll or monitoringPrimary to primaryContent.
     */
    @Override
    public void play() {
        mContext.mPrimaryVideoPlayer.start();
        doTrigger(PlayerTriggers.PLAY);
    }

    /**
     * Logic for dealing with ad segments after a seek is in {@link ServerInsertedSeekState}.
     */
    @Override
    public void seekTo(final TimeSpan position) {
        // The position is wrapped in a SeekTrigger. SEEK transitions are registered only on
        // primaryContent, which goes to seekState, and on adClip, which re-enters itself.
        doTrigger(new SeekTrigger(position));
    }

    @Override
    public void updateAdPlan(final AdPlan adPlan) {

        // A null plan throws here, before the manager or the stored plan changes.
        Preconditions.checkNotNull(adPlan, "adPlan");

        // Notify the timeline manager of the new ad plan
        mServerInsertedManifestTimelineManager.notifyAdPlanRetrievalComplete(adPlan, mContext);

        mCurrentAdPlan = adPlan;
    }
}
