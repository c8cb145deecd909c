/*
 * Drives one ad clip of a server-inserted ad stream as a state of the ad playback state machine,
 * reporting VAST tracking, metrics and SIMID creative events as the clip starts, pauses, resumes,
 * is skipped and ends. Entering on a next-clip trigger schedules a timeline task at the clip's end
 * that fires the same trigger again, so consecutive clips chain through exit and enter. Entering
 * on a seek instead seeks the primary player and flags a skip, which the seek-end handler or exit
 * later resolves. The context's current ad clip is the shared state: enter sets it, exit clears
 * it, and the event-bus handlers and volume listener do nothing while it is null.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.ads.api.AdInfoErrorCode;
import com.amazon.avod.ads.parser.vast.VastTrackingEventType;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.fsm.SimpleTrigger;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdClipVideoPlayerUnsetEvent;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdClip;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.diagnostics.DiagnosticsOverlayToggler;
import com.amazon.avod.media.framework.volume.VolumeChangeListener;
import com.amazon.avod.media.framework.volume.VolumeManager;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.monitoring.TimelineMonitoringTask;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDiagnosticEvent;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.media.playback.state.trigger.SeekTrigger;
import com.amazon.avod.media.playback.state.trigger.StandardPlayerTriggerType;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.event.playback.AdCompletedEvent;
import com.amazon.avod.playback.event.playback.AdStartEvent;
import com.amazon.avod.playback.event.playback.PauseEvent;
import com.amazon.avod.playback.event.playback.ResumeEvent;
import com.amazon.avod.playback.event.playback.SeekEndEvent;
import com.amazon.avod.playback.player.actions.SeekAction;
import com.amazon.avod.playback.session.iva.simid.message.EndCreativeCode;
import com.amazon.avod.playback.smoothstream.ServerInsertedManifestTimelineManager;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.pmet.ServerInsertedStreamPmetMetrics;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.reporter.AloysiusDiagnosticsState;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/** State for playing an ad clip inside a server-inserted ad stream. */
public class ServerInsertedAdClipState extends AdClipState {
    public final DiagnosticsOverlayToggler mDiagnosticsToggler;
    public final AdEventTransport mAdEventTransport;
    public final PlaybackMediaEventReporters mPlaybackMediaEventReporters;
    public final TimelineMonitor mTimelineMonitor;
    public final VolumeManager mVolumeManager;
    public final PlaybackEventTransport mPlaybackEventTransport;
    public final PlaybackPmetMetricReporter mPmetMetricReporter;
    /**
     * Set when a seek-triggered entry starts a skip. Whichever of the seek-end handler or exit
     * reads it first clears it with getAndSet, so only that one reports on the skip.
     */
    public final AtomicBoolean mIsAdSkipInProgress = new AtomicBoolean(false);
    /**
     * Set when a clip starts so the first ResumeEvent afterwards is not sent as a VAST resume; a
     * pause in between clears it, so the resume after that pause is reported.
     */
    public final AtomicBoolean mIsStartOfAdClip = new AtomicBoolean(false);
    /**
     * Manifest position in milliseconds requested by the last skip; the seek-end handler compares
     * the player's actual seek target against it.
     */
    public long mSkipTargetPositionMillis;

    /**
     * The transports, reporters, timeline monitor, volume manager and manifest timeline manager
     * are null-checked here, so a missing one fails at construction rather than mid-playback.
     */
    public ServerInsertedAdClipState(final AdPlaybackStateMachineContext context,
                                     final DiagnosticsOverlayToggler diagnosticsToggler,
                                     final AdEventTransport adEventTransport,
                                     final PlaybackMediaEventReporters playbackMediaEventReporters,
                                     final TimelineMonitor timelineMonitor,
                                     final VolumeManager volumeManager,
                                     final PlaybackEventTransport playbackEventTransport,
                                     final ServerInsertedManifestTimelineManager manifestTimelineManager) {
        super(context, diagnosticsToggler, adEventTransport, playbackMediaEventReporters);
        mDiagnosticsToggler = diagnosticsToggler;
        this.mAdEventTransport = Preconditions.checkNotNull(adEventTransport, "adEventTransport");
        this.mPlaybackMediaEventReporters = Preconditions.checkNotNull(playbackMediaEventReporters, "playbackMediaEventReporters");
        this.mTimelineMonitor = Preconditions.checkNotNull(timelineMonitor, "timelineMonitor");
        mVolumeManager = Preconditions.checkNotNull(volumeManager, "volumeManager");
        mPlaybackEventTransport = Preconditions.checkNotNull(playbackEventTransport, "playbackEventTransport");
        Preconditions.checkNotNull(manifestTimelineManager, "ServerInsertedManifestTimelineManager");
        // Metrics go through the process-wide singleton reporter, not an injected one.
        mPmetMetricReporter = PlaybackPmetMetricReporter.SingletonHolder.INSTANCE;
    }

    /**
     * Returns a fresh builder carrying the clip's ad id and the "AdEvent" type; callers set the
     * subtype ("AdClipBegin" or "AdClipEnd") before reporting it.
     */
    private MetricsBuilder constructMetricsBuilder(final AdManagerBasedAdClip currentAdClip) {
        MetricsBuilder metricsBuilder = new MetricsBuilder();
        metricsBuilder.adId = currentAdClip.getAdId();
        metricsBuilder.eventType = "AdEvent";
        return metricsBuilder;
    }

    /**
     * Entry takes one of three paths: a seek with a current break becomes an ad skip; a break with
     * no unplayed clip fires NO_MORE_ADS_SKIP_TRANSITION; a NEXT_AD_CLIP_SERVER_INSERTED trigger
     * starts the next clip. Any other trigger type does nothing once a next clip exists.
     */
    @Override
    public void enter(final Trigger<PlayerTriggerType> triggerThatTransitionedIntoThisState) {
        final AdBreak currentAdBreak = mContext.mCurrentBreak;
        // A seek into this state is treated as a skip: the seek target replaces normal clip start,
        // and the method returns before any clip is chosen.
        if (currentAdBreak != null && triggerThatTransitionedIntoThisState.getType() == StandardPlayerTriggerType.SEEK) {
            final SeekTrigger seekTrigger = CastUtils.castTo(triggerThatTransitionedIntoThisState, SeekTrigger.class);
            Preconditions.checkNotNull(seekTrigger, "onlySeekTriggers are handled.");
            final TimeSpan seekTarget = seekTrigger.mSeekTarget;

            DLog.logf("ServerInsertedPlaybackSession: Skipping ad clip to position: %s", seekTarget);

            mIsAdSkipInProgress.set(true);
            mSkipTargetPositionMillis = seekTarget.getTotalMilliseconds();
            // Seek first, then start, so playback resumes at the skip target; the SeekEndEvent for
            // this seek is checked against mSkipTargetPositionMillis.
            mContext.mPrimaryVideoPlayer.seekToManifestPosition(mSkipTargetPositionMillis, SeekAction.SeekCause.AD_SKIP);
            mContext.mPrimaryVideoPlayer.start();
            return;
        }

        final AdManagerBasedAdClip nextClip = CastUtils.castTo(currentAdBreak.findNextUnplayedClip(), AdManagerBasedAdClip.class);

        // With no unplayed clip left in the break, control goes straight on to the transition to
        // main content.
        if (nextClip == null) {
            // If there are no more ad clips, then skip through to the transition to main content
            doTrigger(new SimpleTrigger<>(AdEnabledPlayerTriggerType.NO_MORE_ADS_SKIP_TRANSITION));
            return;
        }

        if (triggerThatTransitionedIntoThisState.getType() == AdEnabledPlayerTriggerType.NEXT_AD_CLIP_SERVER_INSERTED) {
            mIsStartOfAdClip.set(true);
            Preconditions.checkNotNull(nextClip, "nextClip");
            // Fires the same next-clip trigger when the timeline reaches the clip's end, which
            // exits this clip and re-enters for the next one.
            final Runnable endAdClipTask = new Runnable() {
                @Override
                public void run() {
                    doTrigger(new SimpleTrigger<>(AdEnabledPlayerTriggerType.NEXT_AD_CLIP_SERVER_INSERTED));
                }
            };
            final VideoPlayer videoPlayer = mContext.mPrimaryVideoPlayer;
            // The end time is the player's current position plus the clip duration; for example,
            // at position 120000 ms with a 15000 ms clip the task is scheduled for 135000 ms.
            mTimelineMonitor.scheduleTask(
                    videoPlayer,
                    new TimelineMonitoringTask(
                        endAdClipTask,
                        TimeSpan.fromMilliseconds(videoPlayer.getCurrentPosition() + nextClip.getDuration().getTotalMilliseconds()),
                        false,
                        true));

            Preconditions.checkNotNull(nextClip, "nextClip");

            // Registration lets the pause, resume and seek-end handlers below receive events; exit
            // unregisters only on the next-clip path.
            mPlaybackEventTransport.registerEventBusHandler(this);

            // A clip that starts at volume 0 gets a mute tracking event immediately, since no
            // volume change will report it.
            if (mVolumeManager.getCurrentVolume() == 0) {
                final String offerType = mContext.getOfferType();
                nextClip.sendEvent(VastTrackingEventType.mute, offerType);
            }

            mVolumeManager.startListening(mVolumeChangeListener);
            // Set before the begin metrics and AdStartEvent so the volume listener and bus
            // handlers see this clip as current.
            mContext.setCurrentAdClip(nextClip);
            Preconditions.checkNotNull(nextClip, "nextClip");
            final MetricsBuilder metricsBuilderWithEventSubType = constructMetricsBuilder(nextClip);
            metricsBuilderWithEventSubType.eventSubtype = "AdClipBegin";
            final PlaybackEventReporter eventReporter = mContext.getPrimaryEventReporter();
            // Builds a message such as "AdClipId: <id>, AdClipDurationInMS: 15000", both reported
            // and logged.
            final String clipEventMessage = String.format(Locale.US, "AdClipId: %s, AdClipDurationInMS: %d", nextClip.getAdId(),
                    nextClip.getDuration().getTotalMilliseconds());
            eventReporter.reportMetric(metricsBuilderWithEventSubType);
            eventReporter.reportMetric("AdEvent", "AdClipInformation", null, clipEventMessage, null);
            DLog.logf("AdClipInformation: %s", clipEventMessage);
            mPlaybackEventTransport.postEvent(new AdStartEvent());

            // The SIMID creative is started only for clips in the break's IVA clip list that also
            // carry a SIMID player.
            if (currentAdBreak != null && currentAdBreak.getIvaClips().contains(nextClip)) {
                if (nextClip.mAdClipSimidPlayer != null) {
                    nextClip.mAdClipSimidPlayer.startCreative();
                }
            }
        }
    }

    @Override
    public void exit(final Trigger<PlayerTriggerType> triggerThatTransitionedOutOfThisState) {
        // A skip still flagged at exit means no SeekEndEvent arrived for it first; clearing it
        // here keeps the flag from leaking into the next clip.
        if (mIsAdSkipInProgress.getAndSet(false)) {
            DLog.warnf("ServerInsertedPlaybackSession: Ad clip skip attempt ignored");
            mPmetMetricReporter.reportServerInsertedStreamMetrics(ServerInsertedStreamPmetMetrics.AD_CLIP_SKIP_IGNORED);
        }

        final AdManagerBasedAdClip currentAdClip = mContext.mCurrentAdClip;

        // With no current clip, exit does nothing further; no AdCompletedEvent is posted.
        if (currentAdClip == null) {
            return;
        }

        // Leaving by a seek sends the skip tracking event and ends the creative as
        // player-initiated, then continues through the general exit path below.
        if (triggerThatTransitionedOutOfThisState != null && triggerThatTransitionedOutOfThisState.getType() == StandardPlayerTriggerType.SEEK) {
            currentAdClip.sendSkipClipEvent(mContext.getOfferType());
            final EndCreativeCode endCreativeCode = EndCreativeCode.PLAYER_INITIATED;
            if (currentAdClip.mAdClipSimidPlayer != null) {
                currentAdClip.mAdClipSimidPlayer.endCreative(endCreativeCode);
            }
        }

        // Posted on every exit that has a current clip, before the trigger-specific handling.
        mPlaybackEventTransport.postEvent(new AdCompletedEvent());

        // The next-clip path ends the creative with AUTO_CLOSE, undoes enter's volume listening
        // and bus registration, reports the end metric and diagnostic, then returns before the
        // player-unset event and presentation release below.
        if (triggerThatTransitionedOutOfThisState != null
            && triggerThatTransitionedOutOfThisState.getType() == AdEnabledPlayerTriggerType.NEXT_AD_CLIP_SERVER_INSERTED) {
            EndCreativeCode endCreativeCode = EndCreativeCode.AUTO_CLOSE;
            if (currentAdClip.mAdClipSimidPlayer != null) {
                currentAdClip.mAdClipSimidPlayer.endCreative(endCreativeCode);
            }

            mVolumeManager.stopListening();
            mPlaybackEventTransport.unregisterEventBusHandler(this);

            final MetricsBuilder metricsBuilderWithEventSubtype = constructMetricsBuilder(currentAdClip);
            metricsBuilderWithEventSubtype.eventSubtype = "AdClipEnd";
            final PlaybackEventReporter eventReporter = mContext.getPrimaryEventReporter();
            eventReporter.reportMetric(metricsBuilderWithEventSubtype);

            mPlaybackMediaEventReporters.getDiagnosticsReporter().handleDiagnosticsEvent(
                    new AloysiusDiagnosticEvent(
                            "AdClipEnd",
                            String.format(Locale.US, "AdId: %s", currentAdClip.getAdId()),
                            AloysiusDiagnosticsState.Discrete));

            // Marking the clip played and clearing the context's current clip makes the handlers
            // ignore further events until the next clip is set.
            currentAdClip.mIsPlayed = true;
            mContext.setCurrentAdClip(null);
            return;
        }

        // Notify that we're exiting the state and about to release the player
        mAdEventTransport.postEvent(new AdClipVideoPlayerUnsetEvent(currentAdClip.getPlayer()));

        // COMPLETED sends the complete event and ends the creative with AUTO_CLOSE; SHUTDOWN sends
        // close and USER_INITIATED; AD_CLIP_ERROR ends with PLAYER_INITIATED and reports
        // UNDEFINED_ERROR to the creative. Other triggers, including SEEK, get none of these here.
        if (triggerThatTransitionedOutOfThisState != null) {
            if (triggerThatTransitionedOutOfThisState.getType() == StandardPlayerTriggerType.COMPLETED) {
                currentAdClip.sendCompleteEvent(mContext.getOfferType());
                final EndCreativeCode endCreativeCode = EndCreativeCode.AUTO_CLOSE;
                if (currentAdClip.mAdClipSimidPlayer != null) {
                    currentAdClip.mAdClipSimidPlayer.endCreative(endCreativeCode);
                }
            } else if (triggerThatTransitionedOutOfThisState.getType() == StandardPlayerTriggerType.SHUTDOWN) {
                final String offerType = mContext.getOfferType();
                currentAdClip.sendEvent(VastTrackingEventType.close, offerType);
                final EndCreativeCode endCreativeCode = EndCreativeCode.USER_INITIATED;
                if (currentAdClip.mAdClipSimidPlayer != null) {
                    currentAdClip.mAdClipSimidPlayer.endCreative(endCreativeCode);
                }
            } else if (triggerThatTransitionedOutOfThisState.getType() == AdEnabledPlayerTriggerType.AD_CLIP_ERROR) {
                final EndCreativeCode endCreativeCode = EndCreativeCode.PLAYER_INITIATED;
                if (currentAdClip.mAdClipSimidPlayer != null) {
                    currentAdClip.mAdClipSimidPlayer.endCreative(endCreativeCode);
                }
                final AdInfoErrorCode adInfoErrorCode = AdInfoErrorCode.UNDEFINED_ERROR;
                Preconditions.checkNotNull(adInfoErrorCode, "adInfoErrorCode");
                if (currentAdClip.mAdClipSimidPlayer != null) {
                    currentAdClip.mAdClipSimidPlayer.reportIVAError(adInfoErrorCode);
                }
            }
        }

        // The general path reports its own "AdClipEnd" metric, so each exit with a current clip
        // reports exactly one.
        final MetricsBuilder metricsBuilderWithEventSubtype = constructMetricsBuilder(currentAdClip);
        metricsBuilderWithEventSubtype.eventSubtype = "AdClipEnd";
        final PlaybackEventReporter eventReporter = mContext.getPrimaryEventReporter();
        eventReporter.reportMetric(metricsBuilderWithEventSubtype);

        // Reset video presentation.
        final VideoPresentation presentation = currentAdClip.mPresentation;
        // When the clip holds a presentation, the toggler receives the clip's diagnostics
        // controller and the primary one before the presentation is released.
        if (null != presentation) {
            final DiagnosticsController primaryDiagnosticsController = mContext.mPrimaryDiagnosticsController;
            mDiagnosticsToggler.toggle(presentation.getDiagnosticsController(), primaryDiagnosticsController);
            currentAdClip.releasePresentation();
        }

        // Same cleanup as the next-clip path: marked played and cleared from the context.
        currentAdClip.mIsPlayed = true;
        mContext.setCurrentAdClip(null);
    }

    /**
     * Reports a tracking event only on a transition into or out of the volume manager's minimum
     * volume, so changes between two non-minimum levels send nothing.
     */
    public final VolumeChangeListener mVolumeChangeListener = new VolumeChangeListener() {
        @Override
        public void onVolumeChange(final int newVolume, final int previousVolume) {
            final AdManagerBasedAdClip currentAdClip = mContext.mCurrentAdClip;

            // Volume changes with no current clip are ignored.
            if (currentAdClip == null) {
                return;
            }

            if (newVolume == mVolumeManager.getMinimumVolume() && previousVolume != mVolumeManager.getMinimumVolume()) {
                final String offerType = mContext.getOfferType();
                currentAdClip.sendEvent(VastTrackingEventType.unmute, offerType);
            }

            if (newVolume != mVolumeManager.getMinimumVolume() && previousVolume == mVolumeManager.getMinimumVolume()) {
                final String offerType = mContext.getOfferType();
                currentAdClip.sendEvent(VastTrackingEventType.mute, offerType);
            }
        }
    };

    /**
     * Pause events arrive through the bus registration made in enter.
     */
    @Subscribe
    public void handlePlaybackPauseEvent(final PauseEvent event) {
        if (mContext.mCurrentAdClip == null) {
            return;
        }

        // Clearing the start flag makes the resume that follows this pause count as a real resume.
        mIsStartOfAdClip.set(false);

        final AdManagerBasedAdClip currentAdClip = mContext.mCurrentAdClip;
        final String currentOfferType = mContext.getOfferType();
        currentAdClip.sendEvent(VastTrackingEventType.pause, currentOfferType);
        if (currentAdClip.mAdClipSimidPlayer != null) {
            currentAdClip.mAdClipSimidPlayer.postMediaPause();
        }
    }

    @Subscribe
    public void handlePlaybackResumeEvent(final ResumeEvent event) {
        // getAndSet runs first, so the start flag is consumed by the first resume even when no
        // clip is current; only later resumes send the VAST resume event and SIMID media-play.
        if (!mIsStartOfAdClip.getAndSet(false) &&
            mContext.mCurrentAdClip != null) {
            final AdManagerBasedAdClip currentAdClip = mContext.mCurrentAdClip;
            final String currentOfferType = mContext.getOfferType();
            currentAdClip.sendEvent(VastTrackingEventType.resume, currentOfferType);
            if (currentAdClip.mAdClipSimidPlayer != null) {
                currentAdClip.mAdClipSimidPlayer.postMediaPlay();
            }
        }
    }

    /**
     * Acts only while a skip is flagged, consuming the flag so exit will not also report the skip
     * as ignored.
     */
    @Subscribe
    public void handlePlaybackSeekEndEvent(final SeekEndEvent seekEndEvent) {
        if (mIsAdSkipInProgress.getAndSet(false)) {
            final long statefulPlayerSeekTarget = seekEndEvent.mTargetSeekTime.getTotalMilliseconds();
            // A mismatch is logged, counted and reported; for example a skip to 90000 ms whose
            // seek ended at 89000 ms is reported with both values.
            if (statefulPlayerSeekTarget != mSkipTargetPositionMillis) {
                final String adClipSkipErrorMessage = String.format(
                        "ServerInsertedPlaybackSession: Ad clip skip attempted with seek to %s but actual seek was to %s",
                        mSkipTargetPositionMillis,
                        statefulPlayerSeekTarget);

                DLog.warnf(adClipSkipErrorMessage);
                mPmetMetricReporter.reportServerInsertedStreamMetrics(ServerInsertedStreamPmetMetrics.AD_CLIP_SKIP_SEEK_INCORRECT);
                mContext.getPrimaryEventReporter().reportMetric("AdEvent", "AdClipSkipError", null, adClipSkipErrorMessage, null);
            }
        }
    }
}
