/*
 * Builds and drives the player state machine for playback whose ads are carried inside the primary
 * stream. The constructor assembles a shared context from the video presentation and the playback
 * session resources. initialize then creates every state, registers the trigger transitions
 * between them, starts in the uninitialized state and fires a prepare trigger at once. After that,
 * play and seekTo feed triggers into the running machine, pause only touches the primary player,
 * and onPrepared reports the presentation type before handing off to the parent. Every state is
 * built with the same context, and several also share the break selector, timeline monitor and
 * manifest timeline manager.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.media.TimeSpan;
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
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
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

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 * Top-level state machine for server inserted playback
 *
 * Server inserted playback setups and configs the player, manages trigger calls,
 * uses playbackEventTransport to bridge and trigger state changes
 */
@Deprecated
public class ServerInsertedAdEnabledPlaybackStateMachine extends AdEnabledPlaybackStateMachine {

    /**
     * Constructs a new ServerInsertedAdEnabledPlaybackStateMachine.
     *
     * @param executor                     cannot be null
     * @param planFactory                  creates ad plans
     * @param adUriProxy                   cannot be null
     * @param volumeManager                cannot be null
     * @param advertisingIdCollectorProvider cannot be null
     * @param diagnosticsToggler           cannot be null
     * @param videoPresentation            cannot be null
     * @param contentId                    cannot be null
     * @param adPlayerRenderingController  cannot be null
     * @param playbackSession              cannot be null
     * @param serverInsertedManifestTimelineManager to track the current ad information
     */
    public ServerInsertedAdEnabledPlaybackStateMachine(@Nonnull final ExecutorService executor,
                                                       @Nonnull final AdPlanFactory planFactory,
                                                       @Nonnull final AdUriProxy adUriProxy,
                                                       @Nonnull final VolumeManager volumeManager,
                                                       @Nonnull final AdvertisingIdCollector advertisingIdCollectorProvider,
                                                       @Nonnull final DiagnosticsOverlayToggler diagnosticsToggler,
                                                       @Nonnull final VideoPresentation videoPresentation,
                                                       @Nonnull final String contentId,
                                                       @Nonnull final AdEnabledVideoPlayer adPlayerRenderingController,
                                                       @Nonnull final PlaybackSession playbackSession,
                                                       @Nonnull final ServerInsertedManifestTimelineManager serverInsertedManifestTimelineManager) {
        // The shared context gets a new lifecycle handler and a transitioner built on the same
        // executor that is also passed to the parent. The player, diagnostics controller and
        // specification all come from the one video presentation. The unify setting is read twice,
        // once to choose the unified reporters over the ad-specific set and once as the final
        // argument, so the reporter choice and the stored flag come from the same setting. The
        // advertising id collector is null-checked as an argument, so a null there fails before
        // the parent constructor runs.
        super(
                new AdEnabledPlaybackSharedContext(
                        new VideoPlayerLifecyleEventHandler(),
                        adUriProxy,
                        new AdTransitioner(executor),
                        executor,
                        videoPresentation.getPlayer(),
                        videoPresentation.getDiagnosticsController(),
                        videoPresentation.getSpecification(),
                        contentId,
                        playbackSession.getContext()),
                playbackSession.getResources().getTimelineMonitor(),
                executor,
                planFactory,
                new AdBreakSelector(),
                volumeManager,
                Preconditions.checkNotNull(advertisingIdCollectorProvider, "advertisingIdCollectorProvider"),
                AdsConfig.getInstance(),
                diagnosticsToggler,
                videoPresentation,
                contentId,
                adPlayerRenderingController,
                playbackSession.getResources().getPlaybackEventTransport(),
                playbackSession.getResources().getAdEventBus(),
                AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG.shouldUnifyMediaEventReporters() ? playbackSession.getResources().getMediaEventReporters() : playbackSession.getResources().getMediaEventReportersAd(),
                playbackSession.getResources().getPmetAcquisitionEventListener(),
                playbackSession.getResources().getContentManagementEventBus(),
                serverInsertedManifestTimelineManager,
                AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG.shouldUnifyMediaEventReporters()
                );
    }

    /**
     * Each call builds a fresh set of state objects, a new ad plan retriever and a new live ad
     * tracking manager, and wires them into this machine. It ends by firing a prepare trigger, so
     * the machine leaves the uninitialized state before this method returns.
     */
    @Override
    public void initialize() {
        // No legacy reporters when unify code enabled.
        if (!mShouldUnifyMediaEventReporters) {
            mPlaybackMediaEventReporters.initialize(mAdEnabledVideoPlayer, null, false);
            // Cyclic reporting on the legacy reporters is left paused right after they are
            // initialized, so periodic reports do not begin from this point.
            mPlaybackMediaEventReporters.setCyclicReportingPaused(true);
        }

        // The acquisition listener is registered as a handler on its own event bus, so it receives
        // acquisition events from here on.
        mPmetAcquisitionEventListener.mEventBus.registerEventBusHandler(mPmetAcquisitionEventListener);

        // The context must be initialized with this machine and the ad player before any state is
        // created, because every state below is constructed with this context.
        mContext.initialize(this, mAdEnabledVideoPlayer);

        final ActiveState activeState = new ActiveState(mContext);
        final ShutdownState shutdownState = new ShutdownState(mContext);
        final AdEnabledPlaybackState uninitializedState = new AdEnabledPlaybackState(StandardPlayerStateType.UNINITIALIZED, mContext);

        // All preparing states
        final AdEnabledPlaybackState adPlanIsLoadingState = new AdEnabledPlaybackState(AdEnabledPlayerStateType.WAITING_FOR_PRIMARY_PLAYER, mContext);
        // The waiting state is given the offer type and is also handed to the retriever below,
        // which needs it while the ad plan is still being fetched.
        final WaitingForAdsState waitingForAdsState = new WaitingForAdsState(AdEnabledPlayerStateType.WAITING_FOR_AD_PLAN, mContext, mOfferType);
        // Plan retrieval is timed with the ad clip prepare timeout. This one instance is added as
        // a presentation event listener, stored on the session context and given to the preparing
        // state, so all three use the same retriever.
        final AsyncAdPlanRetriever asyncPlanPreparer = new AsyncAdPlanRetriever(
                mContext,
                mPlanFactory,
                mExecutor,
                new AdEnabledPlaybackTimer(mConfig.getAdClipPrepareTimeout()),
                mOfferType,
                waitingForAdsState,
                mAdEventTransport,
                mServerInsertedManifestTimelineManager,
                mPlaybackEventTransport);

        mContext.getPresentationEventListener().addConcreteListener(asyncPlanPreparer);
        mContext.getPlaybackSessionContext().setAsyncAdPlanRetriever(asyncPlanPreparer);

        final PreparingState preparingContentState = new PreparingState(mContext, asyncPlanPreparer);
        // Whether ads may preload before initialization is read from config once, when the state
        // is built.
        final PreparedState preparedContentState = new PreparedState(StandardPlayerStateType.PREPARED, mContext, mConfig.getPreInitAdPreloadingEnabled());
        final PreparedSeekingState preparedSeekingState = new PreparedSeekingState(mContext);

        // All primary states
        final ServerInsertedAdCheckPrerollState adCheckPrerollStart = new ServerInsertedAdCheckPrerollState(mContext, mBreakSelector, mPlaybackMediaEventReporters.getContentReporter());
        final PrimaryContentState primaryContentPlaying = new PrimaryContentState(mContext, mPlaybackMediaEventReporters.getContentReporter());
        // The live ad tracking manager is created here and handed only to the monitoring state,
        // which initializes it on every entry. It shares the playback event transport, the
        // reporters, the timeline monitor and the context with the other states.
        final ServerInsertedMonitoringPrimaryState monitoringPrimaryContent = new ServerInsertedMonitoringPrimaryState(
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
                        AloysiusReportingExtensions.SingletonHolder.INSTANCE, mPlaybackMediaEventReporters.getAloysiusErrorEventReporter()),
                mServerInsertedManifestTimelineManager);

        // Primary-content seeks land in this state, which gets the break selector and manifest
        // timeline manager so it can either resume monitoring or begin an ad break.
        final ServerInsertedSeekState serverInsertedSeekState = new ServerInsertedSeekState(mContext, mBreakSelector, mServerInsertedManifestTimelineManager);
        final ErrorState errorState = new ErrorState(mContext);

        // Ad Break playback states
        final ServerInsertedAdBreakState adBreakStartingState = new ServerInsertedAdBreakState(mContext, mPlaybackEventTransport, mPlaybackMediaEventReporters, mTimelineMonitor, mServerInsertedManifestTimelineManager);
        final AdBreakErrorState adBreakErrorState = new AdBreakErrorState(mContext);

        // All clip playback states
        final ServerInsertedAdClipState adClipIsPlayingState = new ServerInsertedAdClipState(mContext, mDiagnosticsToggler, mAdEventTransport, mPlaybackMediaEventReporters, mTimelineMonitor, mVolumeManager, mPlaybackEventTransport, mServerInsertedManifestTimelineManager);
        // Ad clips are played by this state using the ad config, the timeline monitor and the
        // volume manager.
        final PlayClipState playClipState = new PlayClipState(mContext, mConfig, mTimelineMonitor, mVolumeManager, mPlaybackEventTransport);
        final ClipErrorState clipErrorState = new ClipErrorState(mContext);
        final PreparingClipState preparingClipState = new PreparingClipState(mContext, mConfig.getAdClipPrepareTimeout());

        // Post primary content states
        final PostPrimaryContentState postPrimaryContentCompletion = new PostPrimaryContentState(mContext, mBreakSelector);
        final CompletedState completedState = new CompletedState(mContext);

        // Pause state
        final PausedState pauseState = new PausedState(mContext);

        // Transition states
        final TransitionState transitionInState = new TransitionState(mContext, TransitionState.TransitionType.TRANSITION_IN, mConfig.getAdTransitionInTime());
        // This state is built with the transition-out-from-primary type and the transition-out
        // time. transitionOutClipState on the next line uses the same type and time as
        // transitionInState, and it is the state entered when a break ends, is skipped or fails.
        final TransitionState transitionOutState = new TransitionState(mContext, TransitionState.TransitionType.TRANSITION_OUT_FROM_PRIMARY, mConfig.getAdTransitionOutTime());
        final TransitionState transitionOutClipState = new TransitionState(mContext, TransitionState.TransitionType.TRANSITION_IN, mConfig.getAdTransitionInTime());

        // The ad pause state is reached from ad clip playback on PAUSE.
        final AdEnabledPlaybackState adPauseState = new AdPauseState(mContext);


        // Begin Building the state machine
        this.setupState(shutdownState);
        // The shutdown and ad pause states are set up without a second argument. Most states below
        // pass activeState as their second argument.
        this.setupState(adPauseState);
        // SHUTDOWN and ERROR are registered only on the active state, which is the second
        // setupState argument for most states below.
        this.setupState(activeState).registerTransition(StandardPlayerTriggerType.SHUTDOWN, shutdownState)
                .registerTransition(StandardPlayerTriggerType.ERROR, errorState);

        // Preparing
        this.setupState(uninitializedState, activeState)
                .registerTransition(StandardPlayerTriggerType.PREPARE, preparingContentState);
        // AD_PLAN_READY and PREPARED may arrive in either order. For example, PREPARED first leads
        // to waitingForAdsState, where the later AD_PLAN_READY moves on to the prepared state.
        // AD_PLAN_READY first leads to adPlanIsLoadingState, where the later PREPARED does the
        // same.
        this.setupState(preparingContentState, activeState)
                .registerTransition(AdEnabledPlayerTriggerType.AD_PLAN_READY, adPlanIsLoadingState)
                .registerTransition(StandardPlayerTriggerType.PREPARED, waitingForAdsState);
        // This handles the case where the content was prepared first and only the ad plan was
        // missing.
        this.setupState(waitingForAdsState, activeState)
                .registerTransition(AdEnabledPlayerTriggerType.AD_PLAN_READY, preparedContentState);
        // This handles the case where the ad plan was ready first and only the primary player was
        // missing.
        this.setupState(adPlanIsLoadingState, activeState)
                .registerTransition(StandardPlayerTriggerType.PREPARED, preparedContentState);

        // Prepared state machine
        this.setupState(preparedContentState, activeState)
                .registerTransition(StandardPlayerTriggerType.SEEK, preparedSeekingState)
                .registerTransition(StandardPlayerTriggerType.PLAY, adCheckPrerollStart);

        // Prepared seeking state machine
        this.setupState(preparedSeekingState, activeState)
                .registerTransition(StandardPlayerTriggerType.SEEK, preparedSeekingState)
                .registerTransition(StandardPlayerTriggerType.PREPARED, preparedContentState);

        // Preroll check
        this.setupState(adCheckPrerollStart, activeState)
                .registerTransition(StandardPlayerTriggerType.PLAY, primaryContentPlaying)
                .registerTransition(AdEnabledPlayerTriggerType.BEGIN_AD_BREAK, adBreakStartingState);

        // Ad break starting
        this.setupState(adBreakStartingState, activeState)
                .registerTransition(AdEnabledPlayerTriggerType.PLAY_AD, adClipIsPlayingState)
                .registerTransition(AdEnabledPlayerTriggerType.NO_MORE_ADS_SKIP_TRANSITION, primaryContentPlaying)
                .registerTransition(AdEnabledPlayerTriggerType.NEXT_AD_CLIP_SERVER_INSERTED, adClipIsPlayingState)
                .registerTransition(AdEnabledPlayerTriggerType.NO_MORE_ADS, transitionOutClipState)
                .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, transitionOutClipState)
                .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, transitionOutClipState);

        // Reached from clipErrorState on AD_CLIP_ERROR. It registers no transitions of its own,
        // and its second argument is the break-starting state, which maps AD_CLIP_ERROR to
        // transitionOutClipState.
        this.setupState(adBreakErrorState, adBreakStartingState);

        // Transition out starting
        this.setupState(transitionOutState, adBreakStartingState)
                .registerTransition(AdEnabledPlayerTriggerType.PLAY_AD, adClipIsPlayingState);

        // Leaving a break takes two steps. NO_MORE_ADS, SKIP_CURRENT_AD_BREAK or AD_CLIP_ERROR
        // first moves the break-starting state here, and the same trigger fired again from here
        // moves on to primary content.
        this.setupState(transitionOutClipState, adBreakStartingState)
                .registerTransition(AdEnabledPlayerTriggerType.NO_MORE_ADS, primaryContentPlaying)
                .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, primaryContentPlaying)
                .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, primaryContentPlaying);

        // Ad clip playback
        this.setupState(adClipIsPlayingState, adBreakStartingState)
                .registerTransition(StandardPlayerTriggerType.SEEK, adClipIsPlayingState)
                .registerTransition(AdEnabledPlayerTriggerType.PREPARE_AD, preparingClipState)
                .registerTransition(StandardPlayerTriggerType.COMPLETED, adClipIsPlayingState)
                .registerTransition(AdEnabledPlayerTriggerType.NEXT_AD_CLIP_SERVER_INSERTED, adClipIsPlayingState)
                .registerTransition(StandardPlayerTriggerType.PAUSE, adPauseState);

        // Preparing ad clip
        this.setupState(preparingClipState, adClipIsPlayingState)
                .registerTransition(StandardPlayerTriggerType.PREPARED, transitionInState)
                .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, transitionOutClipState)
                .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, clipErrorState);

        // Transition in playing
        this.setupState(transitionInState, adClipIsPlayingState)
                .registerTransition(StandardPlayerTriggerType.PREPARED, playClipState);

        // A clip error escalates to the break error state when AD_CLIP_ERROR is fired from here.
        this.setupState(clipErrorState, adClipIsPlayingState)
                .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, adBreakErrorState);

        // Playing content
        this.setupState(primaryContentPlaying, activeState)
                .registerTransition(AdEnabledPlayerTriggerType.BEGIN_AD_BREAK, adBreakStartingState)
                .registerTransition(AdEnabledPlayerTriggerType.MONITOR_PRIMARY_CONTENT, monitoringPrimaryContent)
                .registerTransition(StandardPlayerTriggerType.SEEK, serverInsertedSeekState)
                .registerTransition(StandardPlayerTriggerType.COMPLETED, postPrimaryContentCompletion);

        // After a seek in primary content, this state either returns to monitoring or begins an ad
        // break.
        this.setupState(serverInsertedSeekState, primaryContentPlaying)
                .registerTransition(AdEnabledPlayerTriggerType.MONITOR_PRIMARY_CONTENT, monitoringPrimaryContent)
                .registerTransition(AdEnabledPlayerTriggerType.BEGIN_AD_BREAK, adBreakStartingState);

        // Monitor primary content starting
        this.setupState(monitoringPrimaryContent, primaryContentPlaying)
                .registerTransition(StandardPlayerTriggerType.PAUSE, pauseState)
                .registerTransition(StandardPlayerTriggerType.PLAY, primaryContentPlaying)
                .registerTransition(AdEnabledPlayerTriggerType.AD_PLAN_READY, monitoringPrimaryContent);

        // The pause state registers no transitions of its own. Its second argument is the
        // monitoring state, which maps PLAY back to primary content.
        this.setupState(pauseState, monitoringPrimaryContent);

        // Once primary content reports COMPLETED, an ad break can still begin. A further COMPLETED
        // ends in completedState.
        this.setupState(postPrimaryContentCompletion, activeState)
                .registerTransition(StandardPlayerTriggerType.COMPLETED, completedState)
                .registerTransition(AdEnabledPlayerTriggerType.BEGIN_AD_BREAK, adBreakStartingState);

        // Error
        this.setupState(errorState, activeState);

        // completedState registers no transitions of its own, so only the active state's SHUTDOWN
        // and ERROR are registered for it.
        this.setupState(completedState, activeState);


        // Starting must follow every setupState call so that all transitions exist before the
        // first trigger. The prepare trigger then moves the uninitialized state to the preparing
        // state with the primary presentation.
        this.start(uninitializedState);

        // Move to preparing
        this.doTrigger(new PrepareTrigger(mPrimaryVideoPresentation));
    }

    /**
     * The PLSM presentation type is reported to the diagnostics reporter, as a PMET counter and as
     * a metric on the primary event reporter. All three reports are made before the parent handles
     * the prepared callback.
     */
    @Override
    public void onPrepared(final VideoPresentation videoPresentation, final PlaybackDataSource playbackDataSource) {
        final PlaybackEventReporter primaryEventReporter = mContext.getPrimaryEventReporter();
        mPlaybackMediaEventReporters.getDiagnosticsReporter().handlePresentationEvent(new PresentationEvent(PresentationEvent.PresentationType.PLSM));
        // Report the presentation type to PMET and to the primary event reporter
        final PresentationMetrics metric = Preconditions.checkNotNull(PresentationMetrics.PLSM, "metric");
        // The counter takes a list of parameter lists. Here it is given one list that holds the
        // single PLSM metric.
        Profiler.reportCounterWithValueParameters(EnumeratedPlaybackPmetMetrics.PLAYBACK_PRESENTATION_TYPE_METRICS, ImmutableList.of(ImmutableList.of(metric)));
        // The metric is sent as an AdEvent named after the presentation type, with the value PLSM
        // and the remaining arguments null.
        primaryEventReporter.reportMetric("AdEvent", QOSEventName.PresentationType.toString(), null, "PLSM", null);
        super.onPrepared(videoPresentation, playbackDataSource);
    }

    @Override
    public void pause() {
        // Pause acts only on the primary player and fires no trigger, unlike play, so this method
        // drives no PAUSE transition in the machine.
        mContext.mPrimaryVideoPlayer.pause();
    }

    @Override
    public void play() {
        // The primary player is started before PLAY is triggered. PLAY moves the prepared state to
        // the preroll check, moves the preroll check to primary content, and moves monitoring back
        // to primary content.
        mContext.mPrimaryVideoPlayer.start();
        doTrigger(PlayerTriggers.PLAY);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void seekTo(final @Nonnull TimeSpan position) {
        // Where a seek leads depends on the current state. Prepared and prepared-seeking go to
        // prepared-seeking, primary content goes to the server inserted seek state, and an ad clip
        // re-enters itself.
        doTrigger(new SeekTrigger(position));
    }
}
