package com.amazon.avod.playback.player.states;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionState;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackState;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.AVSyncDebugReporter;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.event.playback.LiveManifestRefreshEvent;
import com.amazon.avod.playback.event.playback.SeekEndEvent;
import com.amazon.avod.playback.event.playback.SeekStartEvent;
import com.amazon.avod.playback.event.playback.SeekUpdateEvent;
import com.amazon.avod.playback.player.RendererSampleReceiver;
import com.amazon.avod.playback.player.VideoPlaybackTimeline;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.player.actions.PauseAction;
import com.amazon.avod.playback.player.actions.PlayAction;
import com.amazon.avod.playback.player.actions.SeekAction;
import com.amazon.avod.playback.player.actions.SeekAction.SeekCause;
import com.amazon.avod.playback.subtitles.SubtitlesEngine;
import com.amazon.avod.qos.internal.DurationTimer;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * State in which the player seeks to a new position in the stream.
 */
public class SeekingState extends BufferingBaseState {
    /**
     * Taken from the process-wide singleton rather than from the dependencies, so every
     * SeekingState shares one instance.
     */
    @Nonnull
    public final MediaSystemSharedDependencies mMediaSystemSharedDependencies;

    /**
     * Holds the seek target. It is set on entering and replaced by each further seek; it is null
     * until the first onEnter.
     */
    public TimeSpan mToTime = null;
    public boolean mIsInCachedRegion = false;
    public SeekCause mSeekCause = SeekCause.MANUAL;
    /**
     * Cleared when a restart replaces the seek. It is set back to true on each entry.
     */
    public boolean mSendBufferStopOnExit = true;

    public SeekingState(@Nonnull final PlaybackStateDependencies playbackStateDependencies,
                        @Nonnull final PlaybackStateContext playbackStateContext) {
        // The tick interval comes from the playback config, so this state is driven at the state
        // machine's configured rate.
        super(playbackStateDependencies,
                playbackStateContext,
                Tickers.ANDROID_TICKER,
                playbackStateDependencies.mPlaybackConfig.getPlaybackStateMachineTickInterval());

        final MediaSystemSharedDependencies mediaSystemSharedDependencies =
                MediaSystemSharedDependencies.SingletonHolder.sInstance;
        // Construction throws NullPointerException if the shared dependencies singleton has not
        // been set yet.
        mMediaSystemSharedDependencies = Preconditions.checkNotNull(mediaSystemSharedDependencies, "mediaSystemSharedDependencies");
    }

    @Nonnull
    @Override
    public PlaybackState getState() {
        return PlaybackState.Seeking;
    }

    /**
     * Handles a further seek while already in the {@link SeekingState}.
     *
     * @param seekAction the {@link SeekAction} to handle
     * @param currentState the current state
     * @return always {@code null}
     */
    @Nullable
    @Override
    public PlaybackState handleSeekAction(@SuppressWarnings("null") @Nonnull final SeekAction seekAction,
                                             @Nullable final PlaybackState currentState) throws MediaException {
        // Returning null keeps the player in Seeking, and the new target replaces the previous one
        // in place.
        handleSeekActionInternal(seekAction, false);
        return null;
    }

    /**
     * Main handler for {@link SeekAction}s
     */
    public final void handleSeekActionInternal(@Nonnull final SeekAction seekAction,
                                          final boolean isManifestRefreshTriggered) throws MediaException {
        // check that content session has been started before trying to seek
        final ContentSession contentSession = mPlaybackStateContext.mContentSession;
        Preconditions.checkNotNull(contentSession, "Content session should be initialized in LoadingState");

        final SeekAction.SeekCause seekCause = seekAction.mSeekCause;
        // A STREAM_SEEK_OVER seek keeps any pending seek-over exceptions. Every other cause clears
        // both of them.
        if (seekCause != SeekCause.STREAM_SEEK_OVER) {
            // ensure previous seek over parameters are reset if there is a new seek
            mPendingAudioStreamSeekOverException = null;
            mPendingVideoStreamSeekOverException = null;
        }

        // seek the protocol, flagging seek-over and ad related causes
        final TimeSpan toTime = mPlaybackStateContext.mProtocol.seekTo(seekAction.mToTime,
                seekCause == SeekCause.STREAM_SEEK_OVER
                        || seekCause == SeekCause.AD_SKIP
                        || seekCause == SeekCause.AD_SEEK_OVER);

        // on seek flush sample data
        mPlaybackStateDependencies.mVideoRenderer.flush();

        // reset subtitle state, restarting the subtitle stream if the manifest was refreshed
        final SubtitlesEngine subtitlesEngine = mPlaybackStateContext.mSubtitlesEngine;
        // The protocol may return a target other than the requested one, so everything below uses
        // the returned toTime, not seekAction.mToTime.
        subtitlesEngine.mLastRenderedFragmentEndTimestampNanos = -1L;
        subtitlesEngine.mWaitIOCount = 0;
        if (isManifestRefreshTriggered) {
            // This is only ever set to true here. A seek without a manifest refresh leaves the
            // flag as it was.
            subtitlesEngine.mShouldStartSubtitleStreamAfterFlushOrRestart = true;
        }

        // update the play position in the playback protocol
        mPlaybackStateContext.mProtocol.setPlayPositionInNanos(toTime.mTimeNanoSeconds);

        // This is computed for the new target. The update event below must be built while mToTime
        // and mIsInCachedRegion still describe the previous target.
        final boolean canResumeFromTime = canResumeFromTimeInNanos(toTime.mTimeNanoSeconds);

        // the update event carries both the previous and the new seek target
        final SeekUpdateEvent seekUpdateEvent = new SeekUpdateEvent(
                new TimeSpan(getPlaybackTimeInNanoseconds()),
                mToTime,
                mIsInCachedRegion,
                toTime,
                canResumeFromTime);

        mPlaybackStateDependencies.mEventTransport.postEvent(seekUpdateEvent);

        // remember the new seek target
        mToTime = toTime;
        mIsInCachedRegion = canResumeFromTime;

        // override the timeline position with the seek target
        final VideoPlaybackTimeline timeline = mPlaybackStateDependencies.mTimeline;
        // Both override fields are written under the timeline mutex so readers never see a new
        // time paired with an old anchor.
        synchronized (timeline.mMutex) {
            timeline.mOverrideTimeInNanoseconds = toTime.mTimeNanoSeconds;
            timeline.mOverrideSetAtInNanoseconds = timeline.mLastObservedTimeInNanoseconds;
        }
    }

    @Override
    public boolean isContentReadyToWatch() {
        // This is evaluated against the latest seek target, so a further seek changes the answer.
        return canResumeFromTimeInNanos(mToTime.mTimeNanoSeconds);
    }

    @Override
    public void onEnter(@SuppressWarnings("null") @Nonnull final Action enterAction) throws MediaException {
        // The stopwatch restarts on every entry, so it times only this seek.
        mLoggingStopwatch.reset();
        mLoggingStopwatch.start();
        // Cleared so that an end-of-stream error can be reported again for this seek.
        mIsEndOfStreamErrorReported = false;
        mSendBufferStopOnExit = true;

        // check that content session has been started before trying to seek
        final ContentSession contentSession = mPlaybackStateContext.mContentSession;
        Preconditions.checkNotNull(contentSession, "Content session should be initialized in LoadingState");

        final Heuristics audioHeuristics = contentSession.getContext().mHeuristics;
        // The heuristics may be absent; they are only notified when present.
        if (audioHeuristics != null) {
            audioHeuristics.onPlaybackStateChange(HeuristicsPlaybackState.Seeking);
        }

        // Pause the video renderer, then proceed with seek attempt
        mPlaybackStateDependencies.mVideoRenderer.pause();

        //reset first timestamps after seek/resume.
        final AVSyncDebugReporter avSyncDebugReporter = mPlaybackStateDependencies.mDataForwarder.mAVSyncDebugReporter;
        // These are cleared so the first audio and video samples after the seek are recorded
        // fresh.
        avSyncDebugReporter.mFirstAudioSamplePtsInNs = null;
        avSyncDebugReporter.mFirstVideoSamplePtsInNs = null;

        // Throws IllegalStateException for any other action type. The cast below relies on this
        // check.
        Preconditions.checkState(enterAction instanceof SeekAction,
                "Only a SeekAction should be used to enter the SeekingState.");
        final SeekAction action = (SeekAction)enterAction;

        // For live streams the requested time is resolved against the window boundary. For other
        // streams it is used as given.
        mToTime = contentSession.getContext().mVideoSpec.isLiveStream()
                ? resolveToTimeWindowBoundary(action.mToTime, false)
                : action.mToTime;

        // Integer division truncates any sub-millisecond remainder.
        final long currentTime = getPlaybackTimeInNanoseconds() / NANOSECONDS_IN_A_MILLISECOND;

        DLog.logf("Entering seeking state, seekto time (ms): %d, current time (ms): %d", mToTime.getTotalMilliseconds(), currentTime);

        // Computed before any event, so the start, refresh and end events all report the same
        // cached-region flag.
        mIsInCachedRegion = canResumeFromTimeInNanos(mToTime.mTimeNanoSeconds);

        // The position is captured before the seek moves anything. It is reused for the start
        // event, the interaction report and the refresh event.
        final TimeSpan currentTimeSpan = new TimeSpan(getPlaybackTimeInNanoseconds());
        mSeekCause = action.mSeekCause;

        final SeekStartEvent seekStartEvent = new SeekStartEvent(
                currentTimeSpan,
                mToTime,
                mIsInCachedRegion);

        mPlaybackStateDependencies.mEventTransport.postEvent(seekStartEvent);

        // Only report manual or ad skip seeks, and not for the SDK player
        if (((mSeekCause == SeekCause.MANUAL) || (mSeekCause == SeekCause.AD_SKIP)) &&
                !mMediaSystemSharedDependencies.isSDKPlayer()) {
            mPlaybackStateDependencies.mInteractionReporter.reportSeekEvent(currentTimeSpan, mToTime);
        }

        mPlaybackStateDependencies.mPlaybackReporter.handleSeekStart(seekStartEvent);

        // Any other outgoing state leaves mOutgoingAction unchanged.
        if (action.mOutgoingState == PlaybackState.Playing) {
            mOutgoingAction = new PlayAction(PlaybackState.Seeking);
        } else if (action.mOutgoingState == PlaybackState.Paused) {
            mOutgoingAction = new PauseAction();
        }

        // Content counts as ad-tracked when the current content URL carries an ads tracking
        // endpoint.
        boolean isAdTriggered = contentSession.getContentUrlSelector().getCurrentContentUrl().adsTrackingEndpoint != null;

        // Determine if the player should initiate a manifest refresh triggered by this seek action
        boolean isManifestRefreshTriggered = mPlaybackStateContext.mVideoSpec.isLiveStream()
                && ((mSeekCause == SeekCause.LIVE_OUT_OF_WINDOW) || (mSeekCause == SeekCause.MANUAL))
                && !isAdTriggered;

        // A refresh happens only for live streams, only for MANUAL or LIVE_OUT_OF_WINDOW seeks,
        // and never for ad-tracked content.
        if (isManifestRefreshTriggered) {
            DLog.logf("Triggering manifest refresh due to seek action, cause: " + mSeekCause);
            // The start time is set by hand just before the refresh, so the duration covers only
            // the synchronous refresh.
            DurationTimer timer = new DurationTimer();
            timer.mStartTime = TimeSpan.now();

            // The manifest is refreshed synchronously on this thread.
            contentSession.refreshManifest();

            TimeSpan duration = timer.elapsedUntil(TimeSpan.now());
            RendererSampleReceiver dataForwarder = mPlaybackStateDependencies.mDataForwarder;

            // After a refresh, the data forwarder is pointed at the session's current protocol and
            // state. Both must be non-null, or a NullPointerException is thrown.
            final PlaybackSessionProtocol sessionProtocol = contentSession.getProtocol();
            final ContentSessionState sessionState = contentSession.getContext().mState;
            Preconditions.checkNotNull(sessionProtocol, "protocol");
            dataForwarder.mSessionProtocol = sessionProtocol;
            Preconditions.checkNotNull(sessionState, "state");
            dataForwarder.mSessionState = sessionState;

            // The cached-region flag here was computed before the refresh.
            final LiveManifestRefreshEvent liveManifestRefreshEvent = new LiveManifestRefreshEvent(
                    currentTimeSpan, mToTime, action, duration, mIsInCachedRegion);

            mPlaybackStateDependencies.mEventTransport.postEvent(liveManifestRefreshEvent);
        }

        // Restart playback instead of seeking if the audio adaptation set has to be switched
        if (!mIsInCachedRegion && mPlaybackStateContext.mContentSession.shouldSwitchAudioAdaptationSet()) {
            // The restart event takes over, so no SeekEndEvent is sent on exit.
            mSendBufferStopOnExit = false;
            // The current position is given in milliseconds. The protocol is not seeked and the
            // renderer is not flushed on this path.
            mPlaybackStateDependencies.mEventTransport.postEvent(new PlaybackRestartEvent(
                    PlaybackRestartEvent.AUDIO_ADAPTATION_SET_CHANGE_SEEK, currentTime, -1, null, null, null, false, null, null));
        } else {
            // Passing the refresh flag makes the subtitle stream restart after a refreshed
            // manifest.
            handleSeekActionInternal(action, isManifestRefreshTriggered);
        }
    }

    @Override
    public void onExit() throws MediaException {
        // The stopwatch stops on every exit, whether or not an end event is sent.
        mLoggingStopwatch.stop();

        if (mSendBufferStopOnExit) {
            // Reports the final seek target and the cause name from the most recent entry.
            final SeekEndEvent seekEndEvent = new SeekEndEvent(
                    new TimeSpan(getPlaybackTimeInNanoseconds()),
                    mToTime,
                    mIsInCachedRegion,
                    mSeekCause.name());

            mPlaybackStateDependencies.mEventTransport.postEvent(seekEndEvent);
        }
    }

    /**
     * This is intentionally a no-op, so no buffer status events are sent while seeking.
     */
    @Override
    public void sendBufferStatusEvents(final float downloadPercentage) {
        // this state does not send buffer status events
    }
}
