/*
 * Turns the SYE player's callbacks into the app's playback reporting: each callback reads the
 * current position from the timeline holder, then notifies the playback listener proxy, posts
 * events on the event transport and feeds the Aloysius reporters. Shared flags track progress:
 * egress and frontend contact, loading, start, seek and interruption, and they decide which
 * callbacks report anything. Failures go to the error termination handler, directly or from
 * executor timers that fire when egress is not contacted in time or an ordinal-4 state lasts too
 * long. onError first tries the next SYE domain from the vending machine.
 */
package com.amazon.avod.playback.sye.listeners;

import app.util.CodecMappingKt;

import com.amazon.avod.content.event.LiveStreamingRestartEvent;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackReporter;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.playback.PlaybackBufferEventType;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.event.playback.AudioTrackChangeEvent;
import com.amazon.avod.playback.event.playback.BufferStartEvent;
import com.amazon.avod.playback.event.playback.PauseEvent;
import com.amazon.avod.playback.event.playback.PlaybackLoadedEvent;
import com.amazon.avod.playback.event.playback.PlaybackStopEvent;
import com.amazon.avod.playback.event.playback.ResumeEvent;
import com.amazon.avod.playback.event.playback.SeekStartEvent;
import com.amazon.avod.playback.sye.SyeDomainHolder;
import com.amazon.avod.playback.sye.SyeDomainVendingMachine;
import com.amazon.avod.playback.sye.events.SyeErrorEvent;
import com.amazon.avod.playback.sye.events.SyePlaybackStartEvent;
import com.amazon.avod.qos.reporter.HeuristicPlatform;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.SyeConfig;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.valvovik.sye.syeClient.ISyePlayer;
import com.valvovik.sye.syeClient.SyeSystem;
import com.valvovik.sye.syeClient.audio.ISyeAudioStreamInfo;
import com.valvovik.sye.syeClient.audio.ISyeAudioTrack;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState;
import com.valvovik.sye.syeClient.playerListeners.IAudioTrackListener;
import com.valvovik.sye.syeClient.playerListeners.IEgressInfoListener;
import com.valvovik.sye.syeClient.playerListeners.IErrorListener;
import com.valvovik.sye.syeClient.playerListeners.IStateChangeListener;
import com.valvovik.sye.syeClient.playerListeners.IStatusListener;
import com.valvovik.sye.syeClient.playerListeners.ITeardownListener;
import com.valvovik.sye.syeClient.playerListeners.IVideoTrackListener;
import com.valvovik.sye.syeClient.status.SyeFrontendInfo;
import com.valvovik.sye.syeClient.video.ISyeVideoStreamInfo;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Listens to events from SYE player and forwards them to playback listener proxy for playback reporting.
 */
public class SyeEventForwarder implements IStateChangeListener, IVideoTrackListener, IAudioTrackListener,
        ITeardownListener, IErrorListener, IEgressInfoListener, IStatusListener, ISeekActionListener {
    public final ISyePlayer mSyePlayer;
    public final PlaybackListenerProxy mPlaybackListenerProxy;
    public final PlaybackEventTransport mPlaybackEventBus;
    public final SyeTimelineHolder mTimelineHolder;
    public final SyeDomainVendingMachine mSyeDomainVendingMachine;
    public final ScheduledExecutorService mExecutor;
    public final SyeConfig mConfig;
    public final PlaybackMediaEventReporters mReporters;
    public final VideoSpecification mVideoSpecification;
    public final AloysiusPlaybackReporter mAloysiusPlaybackReporter;
    public final SyeErrorTerminationHandler mErrorTerminationHandler;

    /**
     * Pending midstream-error timer started on entering ordinal-4 state; onStateChange cancels and
     * clears it when the player leaves that state, so only a stay longer than the configured retry
     * timeout ends playback.
     */
    public ScheduledFuture<?> mAISTimeoutFuture;
    /**
     * Runs from the first egress allocation before start; it is never stopped or reset, so it also
     * stops further allocations from scheduling a second timeout.
     */
    public Stopwatch mEgressContactingStopwatch = Stopwatch.createUnstarted(Tickers.ANDROID_TICKER);
    /**
     * Set after the first initial-loading buffer start, so that callback is sent at most once.
     */
    public boolean mHasLoaded = false;
    /**
     * Becomes true on the first Loading-to-ordinal-2 transition; seek, buffer and resume reporting
     * is ignored until then.
     */
    public boolean mHasStarted = false;
    /**
     * Marks an open buffering interruption so that buffer start and buffer end are each reported
     * once per interruption.
     */
    public boolean mInterrupted = false;
    public boolean mSeekStarted = false;
    public boolean mTimeToFirstFrameReported = false;
    /**
     * Volatile because the egress timeout lambda reads this flag on the executor thread, not the
     * thread that sets it.
     */
    public volatile boolean mHasContactedEgress = false;
    public volatile boolean mHasContactedFrontend = false;

    public SyeEventForwarder(
            final ISyePlayer syePlayer,
            final PlaybackListenerProxy playbackListenerProxy,
            final PlaybackEventTransport eventTransport,
            final SyeTimelineHolder timelineHolder,
            final SyeDomainVendingMachine syeDomainVendingMachine,
            final ScheduledExecutorService executor,
            final SyeConfig config,
            final PlaybackMediaEventReporters reporters,
            final VideoSpecification specification,
            final SyeErrorTerminationHandler errorTerminationHandler) {
        mSyePlayer = Preconditions.checkNotNull(syePlayer, "syePlayer");
        mPlaybackListenerProxy = Preconditions.checkNotNull(playbackListenerProxy, "playbackListenerProxy");
        mPlaybackEventBus = Preconditions.checkNotNull(eventTransport, "eventTransport");
        mTimelineHolder = Preconditions.checkNotNull(timelineHolder, "timelineHolder");
        mSyeDomainVendingMachine = Preconditions.checkNotNull(syeDomainVendingMachine, "syeDomainVendingMachine");
        mExecutor = Preconditions.checkNotNull(executor, "executor");
        mConfig = Preconditions.checkNotNull(config, "config");
        mReporters = Preconditions.checkNotNull(reporters, "reporters");
        mVideoSpecification = Preconditions.checkNotNull(specification, "specification");
        // The playback reporter is fetched once here and reused; all other dependencies are
        // null-checked.
        mAloysiusPlaybackReporter = mReporters.getPlaybackReporter();
        mErrorTerminationHandler = Preconditions.checkNotNull(errorTerminationHandler, "errorTerminationHandler");
    }

    @Override
    public void onAudioStreamChange(final ISyeAudioStreamInfo streamInfo) {
        // The same position is used for both the proxy callback and the posted event, so the two
        // agree.
        final long currentPositionMs = mTimelineHolder.getCurrentPosUtcMillis();
        mPlaybackListenerProxy.onAudioQualityChanged(streamInfo.getSampleRate(),
                CodecMappingKt.fromSyeAudioCodec(streamInfo.getCodec(),
                        streamInfo.getCodecProfile()),
                new PlaybackEventContext(currentPositionMs, PlaybackEventContext.PlayerType.MAIN_PLAYER));

        final TimeSpan currentPosition = TimeSpan.fromMilliseconds(currentPositionMs);
        final String audioLanguage = streamInfo.getLanguage();

        mReporters.getAloysiusInteractionReporter().reportAudioTrackChange();
        // The stream's language is passed in both language slots of the event, along with the
        // current domain's consumption id.
        mPlaybackEventBus.postEvent(new AudioTrackChangeEvent(currentPosition, audioLanguage,
                mSyeDomainVendingMachine.currentSyeDomain().consumptionId, audioLanguage));
    }

    @Override
    public void onAvailableAudioTracks(List<ISyeAudioTrack> availableTracks) {
        // leaving empty for now
    }

    @Override
    public void onEgressAllocated(final int egressIndex) {
        // Measure the time until egress is contacted and check it against the configured threshold
        if (!mHasStarted && !mEgressContactingStopwatch.isRunning()) {
            mEgressContactingStopwatch.start();
            // The future is not kept, so contact does not cancel it; the lambda checks
            // mHasContactedEgress when it fires. Example: threshold 5000 ms, allocation at 0 ms
            // and contact at 1200 ms, so the flag is true at 5000 ms and nothing happens; with no
            // contact, handleStartupError runs.
            mExecutor.schedule(() -> {
                if (!mHasContactedEgress) {
                    DLog.errorf("SyeEventListener#onEgressAllocated, Egress is not contacted after %s ms, aborting",
                            mEgressContactingStopwatch.elapsed(TimeUnit.MILLISECONDS));
                    final String consumptionId = mSyeDomainVendingMachine.currentSyeDomain().consumptionId;
                    mErrorTerminationHandler.handleStartupError(consumptionId);
                }
            }, mConfig.getEgressContactTimeThresholdMillis(), TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void onEgressContact(final int egressIndex) {
        // Contact after playback has started is only ignored; the flag matters just for startup
        // checks here and in onError and onStateChange.
        if (!mHasStarted) {
            DLog.logf("SyeEventForwarder#onEgressContact after %s ms",
                    mEgressContactingStopwatch.elapsed(TimeUnit.MILLISECONDS));
            mHasContactedEgress = true;
        }
    }

    @Override
    public void onError(final SyePlayerError error, final String reason) {
        DLog.errorf("%s: %s", error, reason);
        // On TimeshiftOutOfRange, try to play the stream resuming from live.
        if (SyePlayerError.TimeshiftOutOfRange.equals(error)) {
            DLog.warnf("Encountered %s, attempting to play from live", error);
            mSyePlayer.playFromLive(mSyeDomainVendingMachine.currentSyeDomain().channelId);
        } else {
            // Read before nextSyeDomain so the logs, the failover event and the termination paths
            // can name the consumption id being left.
            final String oldConsumptionId = mSyeDomainVendingMachine.currentSyeDomain().consumptionId;
            final SyeDomainHolder syeDomainHolder = mSyeDomainVendingMachine.nextSyeDomain();
            // A null holder means no further domain is available; the player is then re-pointed at
            // the new domain's system and token and resumed.
            if (syeDomainHolder != null) {
                DLog.logf("SyeEventForwarder#onError, switching to SyeDomain %s : %s", syeDomainHolder.syeDomain.getBaseUrl(),
                        syeDomainHolder.syeDomain.getName());
                DLog.logf("SyeEventForwarder#onError, switching consumptionId from %s : to %s",
                        oldConsumptionId, syeDomainHolder.consumptionId);
                // The reporter is moved to the new consumption id before playback resumes, so
                // later reports carry it.
                mReporters.getPlaybackReporter().updateConsumptionId(syeDomainHolder.consumptionId);

                final SyeSystem syeSystem = new SyeSystem(syeDomainHolder.syeDomain, syeDomainHolder.token);
                mSyePlayer.updateSyeSystem(syeSystem);
                mSyePlayer.playResume();

                // The failover restart event is reported only if the failed domain had reached
                // both frontend and egress; failures earlier in startup switch domains silently.
                if (mHasContactedFrontend && mHasContactedEgress) {
                    final LiveStreamingRestartEvent event = LiveStreamingRestartEvent.newOriginSwitchEvent(
                            mSyeDomainVendingMachine.currentSyeDomain().consumptionId, null, System.currentTimeMillis(),
                            false, null, null, oldConsumptionId, null);
                    mReporters.getAloysiusFailoverReporter().handleLiveStreamingRestartEvent(event);
                }
            } else if (mHasContactedFrontend && !mHasContactedEgress) {
                DLog.warnf("SyeEventForwarder#onError, SyeDomains are exhausted, Egress not contacted");
                mErrorTerminationHandler.handleStartupError(oldConsumptionId);
            } else {
                DLog.warnf("SyeEventForwarder#onError, SyeDomains are exhausted, notifying error");
                DLog.warnf("SyeErrorTerminationHandler#handleSyePlaybackError, notifying SyeMediaErrorCode");
                // Posts on the termination handler's own event bus and proxy rather than this
                // class's fields.
                mErrorTerminationHandler.mPlaybackEventBus.postEvent(
                        new SyeErrorEvent(error, reason, false, oldConsumptionId));
                mErrorTerminationHandler.mPlaybackListenerProxy.onError(new SyeMediaErrorCode(error, reason));
            }
        }
    }

    @Override
    public void onErrorRetry(final SyePlayerError error, final String reason, final int retryCount) {
        // leaving empty for now
    }

    @Override
    public void onFrontendError(final SyePlayerError error,
            final SyeFrontendInfo syeFrontendInfo, final String errorMessage) {
        DLog.warnf("SyeEventForwarder#onFrontendError %s : %s : %s", error, errorMessage, syeFrontendInfo);
    }

    @Override
    public void onFrontendSuccess(final SyeFrontendInfo syeFrontendInfo) {
        mHasContactedFrontend = true;
        DLog.logf("SyeEventForwarder#onFrontendSuccess : %s, %s",
                syeFrontendInfo, mSyeDomainVendingMachine.currentSyeDomain().consumptionId);
    }

    @Override
    public void onSeekStart(final long positionMillis) {
        final long currentPositionMs = mTimelineHolder.getCurrentPosUtcMillis();
        final TimeSpan currentPosition = TimeSpan.fromMilliseconds(currentPositionMs);
        final TimeSpan newPosition = TimeSpan.fromMilliseconds(positionMillis);
        // Seeks before playback start are dropped; mSeekStarted set here is consumed by the next
        // ordinal-2 state change, which reports the seek end.
        if (mHasStarted) {
            mReporters.getAloysiusInteractionReporter().reportSeekEvent(currentPosition, newPosition);
            mPlaybackListenerProxy.onSeekStart(currentPosition,
                    new PlaybackEventContext(currentPositionMs, PlaybackEventContext.PlayerType.MAIN_PLAYER));
            SeekStartEvent seekStartEvent = new SeekStartEvent(currentPosition, newPosition, false);
            mAloysiusPlaybackReporter.handleSeekStart(seekStartEvent);
            mSeekStarted = true;
        }
    }

    @Override
    public void onStateChange(final SyePlayerState fromState, final SyePlayerState toState) {
        DLog.logf("SyeEventForwarder#onStateChange from %s -> %s", fromState, toState);

        final long currentPositionMs = mTimelineHolder.getCurrentPosUtcMillis();
        final PlaybackEventContext eventContext = new PlaybackEventContext(
                currentPositionMs, PlaybackEventContext.PlayerType.MAIN_PLAYER);
        final TimeSpan currentPosition = TimeSpan.fromMilliseconds(currentPositionMs);
        // Buffer events after start are always reported as unexpected; only the first loading uses
        // INITIAL_LOADING.
        final PlaybackBufferEventType bufferEventType = PlaybackBufferEventType.UNEXPECTED;

        // Player states are matched by their ordinal; ordinal 4 is the AIS state
        if (fromState.ordinal() == 4 && mAISTimeoutFuture != null) {
            // Leaving ordinal 4 in any direction cancels the pending midstream timer, interrupting
            // it if it is running.
            mAISTimeoutFuture.cancel(true);
            mAISTimeoutFuture = null;
        }

        switch (toState.ordinal()) {
            case 1:
                // Only the first entry into ordinal 1 before start reports initial loading; its
                // matching buffer end comes from onTimeToFirstFrame.
                if (!mHasStarted && !mHasLoaded) {
                    mPlaybackListenerProxy.onBufferStart(PlaybackBufferEventType.INITIAL_LOADING, eventContext, null);
                    mHasLoaded = true;
                }
                break;
            case 4:
                // AIS before egress has been contacted is treated as a startup error
                if (!mHasContactedEgress) {
                    DLog.warnf("SyeEventForwarder#onStateChange, state AIS before mHasContactedEgress is true");
                    final String oldConsumptionId = mSyeDomainVendingMachine.currentSyeDomain().consumptionId;
                    mErrorTerminationHandler.handleStartupError(oldConsumptionId);
                    // Returns without scheduling a timer, since the startup error already ends
                    // this attempt.
                    return;
                }
                // Fires handleMidstreamError after the configured retry timeout unless the state
                // leaves ordinal 4 first; the consumption id is read when the timer fires, not
                // when it is scheduled.
                this.mAISTimeoutFuture = mExecutor.schedule(() -> {
                    final String oldConsumptionId = mSyeDomainVendingMachine.currentSyeDomain().consumptionId;
                    mErrorTerminationHandler.handleMidstreamError(oldConsumptionId);
                }, mConfig.getMaxRetryTimeoutMillis(), TimeUnit.MILLISECONDS);
                break;
            case 3:
            case 5:
                // Both states open a buffering interruption; mInterrupted stops a 3-then-5
                // sequence from reporting two buffer starts.
                if (mHasStarted && !mInterrupted) {
                    mPlaybackListenerProxy.onBufferStart(bufferEventType, eventContext, null);

                    final BufferStartEvent bufferStartEvent = new BufferStartEvent(currentPosition, false, null);
                    mPlaybackEventBus.postEvent(bufferStartEvent);
                    mAloysiusPlaybackReporter.handleBufferStartEvent(bufferStartEvent);
                    mInterrupted = true;
                }
                break;
            case 2:
                // Example: after start, moving to 3 reports buffer start and sets mInterrupted;
                // moving to 2 then reports resume, any pending seek end, then buffer end, and
                // clears the flag.
                if (mHasStarted) {
                    mPlaybackListenerProxy.onResume(eventContext);

                    final ResumeEvent resumeEvent = new ResumeEvent(currentPosition);
                    mPlaybackEventBus.postEvent(resumeEvent);
                    mAloysiusPlaybackReporter.handleResumeEvent(resumeEvent);

                    if (mSeekStarted) {
                        mPlaybackListenerProxy.onSeekEnd(eventContext);
                        mSeekStarted = false;
                    }
                    if (mInterrupted) {
                        mPlaybackListenerProxy.onBufferEnd(bufferEventType, eventContext);
                    }
                    mInterrupted = false;
                }
                // Checked after the resume block, so the first start does not also report a
                // resume; reaching ordinal 2 from any state other than Loading before start
                // reports nothing.
                if (!mHasStarted && SyePlayerState.Loading.equals(fromState)) {
                    final SyePlaybackStartEvent syePlaybackStartEvent = new SyePlaybackStartEvent(currentPosition);
                    mPlaybackEventBus.postEvent(syePlaybackStartEvent);
                    mAloysiusPlaybackReporter.handleSyePlaybackStartEvent(syePlaybackStartEvent);
                    mHasStarted = true;
                }
                break;
            case 0:
                // Pause is reported whether or not playback has started.
                mPlaybackListenerProxy.onPause(eventContext);

                final PauseEvent pauseEvent = new PauseEvent(currentPosition);
                mPlaybackEventBus.postEvent(pauseEvent);
                mAloysiusPlaybackReporter.handlePauseEvent(pauseEvent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onStreamingError(final SyePlayerError error, final String reason) {
        // Only logged and posted as an event; playback is neither ended nor moved to another
        // domain here.
        DLog.warnf("SyeEventForwarder#onStreamingError %s : %s", error, reason);
        final String consumptionId = mSyeDomainVendingMachine.currentSyeDomain().consumptionId;
        mPlaybackEventBus.postEvent(
                new SyeErrorEvent(error, reason, false, consumptionId));
    }

    @Override
    public void onTeardown() {
        final long currentPositionMs = mTimelineHolder.getCurrentPosUtcMillis();

        // Order: proxy stop, then the stop event on the bus, then onTerminated as the last
        // notification.
        mPlaybackListenerProxy.onStop(new PlaybackEventContext(currentPositionMs,
                PlaybackEventContext.PlayerType.MAIN_PLAYER));

        final TimeSpan currentPosition = TimeSpan.fromMilliseconds(currentPositionMs);
        final PlaybackStopEvent playbackStopEvent = new PlaybackStopEvent(currentPosition,
                "SyeVideoPlayer", DrmScheme.NONE.name(), null, null, null, null);
        mPlaybackEventBus.postEvent(playbackStopEvent);

        mPlaybackListenerProxy.onTerminated();
    }

    @Override
    public synchronized void onTimeToFirstFrame(final int egressTTFFMillis, final int totalTTFFMillis) {
        DLog.logf("SyeEventForwarder#onTimeToFirstFrame - egressTTFFMillis %s,  totalTTFFMillis %s", egressTTFFMillis, totalTTFFMillis);

        // Synchronized so the check and set of this flag happen together and the startup sequence
        // runs once; later calls, such as after a domain switch, only log.
        if (!mTimeToFirstFrameReported) {
            mTimeToFirstFrameReported = true;

            final long currentPositionMs = mTimelineHolder.getCurrentPosUtcMillis();
            final TimeSpan currentPosition = TimeSpan.fromMilliseconds(currentPositionMs);

            // Sequence prepared, start, end of initial-loading buffer, started; the buffer end
            // closes the one opened in onStateChange for ordinal 1.
            mPlaybackListenerProxy.onPrepared(PlaybackDataSource.STREAMING);
            mPlaybackListenerProxy.onStart(new PlaybackEventContext(
                    currentPositionMs, PlaybackEventContext.PlayerType.MAIN_PLAYER));
            mPlaybackListenerProxy.onBufferEnd(PlaybackBufferEventType.INITIAL_LOADING, new PlaybackEventContext(
                    currentPositionMs, PlaybackEventContext.PlayerType.MAIN_PLAYER));
            mPlaybackListenerProxy.onStarted(PlaybackDataSource.STREAMING);

            final String consumptionId = mSyeDomainVendingMachine.currentSyeDomain().consumptionId;
            final PlaybackLoadedEvent playbackLoadedEvent = new PlaybackLoadedEvent(currentPosition, consumptionId);
            mPlaybackEventBus.postEvent(playbackLoadedEvent);

            mAloysiusPlaybackReporter.handlePlaybackLoadedEvent(playbackLoadedEvent);

            // The heuristic event is reported only when playback settings exist, using the
            // settings id or null if it is absent.
            if (mVideoSpecification.mPlaybackSettings != null) {
                mReporters.getAloysiusPlayerHeuristicReporter()
                        .reportAloysiusPlayerHeuristicEvent(mVideoSpecification.mPlaybackSettings.settingsId.orNull(), HeuristicPlatform.Miyagi);
            }
            DLog.logf("SyeEventForwarder#onTimeToFirstFrame - Player started");
        } else {
            DLog.logf("SyeEventForwarder#onTimeToFirstFrame - Player restarted");
        }
    }

    @Override
    public void onVideoStreamChange(final ISyeVideoStreamInfo streamInfo) {
        final VideoResolution activeVideoResolution = new VideoResolution(
                streamInfo.getWidth(), streamInfo.getHeight(), -1.0);
        // The list of all resolutions holds just the active one, built from the stream's width and
        // height.
        final VideoResolution allVideoResolution[] = new VideoResolution[1];
        allVideoResolution[0] = activeVideoResolution;

        final long currentPositionMs = mTimelineHolder.getCurrentPosUtcMillis();
        mPlaybackListenerProxy.onVideoQualityChanged(streamInfo.getBitrate(), activeVideoResolution,
                allVideoResolution, new PlaybackEventContext(currentPositionMs, PlaybackEventContext.PlayerType.MAIN_PLAYER));
    }
}
