/*
 * Base class for every state of the playback engine's state machine. Subclasses supply onEnter,
 * onExecute, onExit and getState, and the final helpers here handle the shared action queue,
 * network checks, sample forwarding and recovery from stream seek-over errors. Actions live in the
 * deque inside the dependencies' action queue, and getNextState maps the current state plus an
 * action's type to a successor through the static transition table. forwardSampleToRenderer stores
 * each StreamSeekOverException in the two pending fields, and attemptToHandleStreamSeekOver
 * consumes them once both are set, turning them into a seek action. All states built by one
 * factory share the same dependencies and context objects, so a write to the context by one state
 * is visible to the others.
 */
package com.amazon.avod.playback.player.states;

import com.amazon.avod.content.ContentException.ContentError;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.exceptions.StreamSeekOverException;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.playback.player.PlaybackActionQueue;
import com.amazon.avod.playback.player.PlaybackStateTransitionTable;
import com.amazon.avod.playback.player.RendererSampleReceiver;
import com.amazon.avod.playback.player.RendererSampleReceiver.ForwardSampleReturnCode;
import com.amazon.avod.playback.player.VideoPlaybackTimeline;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.player.actions.ActionType;
import com.amazon.avod.playback.player.actions.SeekAction;
import com.amazon.avod.playback.player.actions.SeekAction.SeekCause;
import com.amazon.avod.playbackclient.config.PlaybackConfig;
import com.amazon.avod.userdownload.DownloadWanConfig;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;
import com.google.common.collect.Table;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class PlaybackEngineState
{
    /**
     * Conversion factor from TimeUnit: 1,000,000 nanoseconds per millisecond.
     */
    public static final long NANOSECONDS_IN_A_MILLISECOND = TimeUnit.MILLISECONDS.toNanos(1);
    /** State information */
    public final PlaybackStateDependencies mPlaybackStateDependencies;
    /**
     * Mutable per-session data shared with every other state built by the same factory, so values
     * seen here may have been written by whichever state ran before.
     */
    public final PlaybackStateContext mPlaybackStateContext;

    /**
     * Null means nothing is pending. forwardSampleToRenderer fills one field per failing stream,
     * or both at once for disk and boundary errors. attemptToHandleStreamSeekOver requires both to
     * be non-null and clears both after queueing its seek.
     */
    public StreamSeekOverException mPendingAudioStreamSeekOverException = null;
    public StreamSeekOverException mPendingVideoStreamSeekOverException = null;
    /**
     * Measures how long waitForContentViewUpdates has gone without a content view update, reading
     * time from the ticker given to the constructor.
     */
    public final Stopwatch mWaitTimerOnContentViewUpdates;
    /** Read lazily from the playback config on first use. */
    public Long seekTriggerProximityThresholdInNanoseconds = null;

    /**
     * The stopwatch is created unstarted and is started by the first waitForContentViewUpdates
     * call.
     */
    public PlaybackEngineState(@Nonnull final PlaybackStateDependencies playbackStateDependencies,
                        @Nonnull final PlaybackStateContext playbackStateContext,
                        @Nonnull final Ticker ticker)
    {
        this.mPlaybackStateDependencies = playbackStateDependencies;
        this.mPlaybackStateContext = playbackStateContext;
        this.mWaitTimerOnContentViewUpdates = Stopwatch.createUnstarted(ticker);
    }

    /**
     * Blocks until the queue holds an action but does not consume it: the action taken from the
     * head is pushed back to the head, so the next reader still sees it first.
     */
    public final void waitForNextAction()
    {
        final PlaybackActionQueue actionQueue = this.mPlaybackStateDependencies.mActionQueue;
        try {
            // Block until an action is available, then put it back at the head so the event loop can handle it.
            final Action action = actionQueue.mActionsQueue.takeFirst();
            actionQueue.mActionsQueue.addFirst(action);
        }
        catch (final InterruptedException e) {
            // The exception is swallowed, so the interrupt flag is restored to let code further up
            // the loop see the interruption. If takeFirst was interrupted, nothing was removed and
            // the queue is unchanged.
            Thread.currentThread().interrupt();
            DLog.exceptionf(e, "Interrupted while waiting for the next action");
        }
    }

    public abstract void onEnter(@Nonnull Action action) throws MediaException;

    /**
     * Subclasses implement a single iteration of the playback engine event loop here.
     */
    public abstract void onExecute() throws MediaException;

    public abstract void onExit() throws MediaException;

    @Nonnull
    public abstract PlaybackState getState();

    @Nullable
    public String getConsumptionId()
    {
        // Returns null until a content session has been stored in the shared context.
        final ContentSession contentSession = this.mPlaybackStateContext.mContentSession;
        return (contentSession == null) ? null : contentSession.getConsumptionId();
    }

    /**
     * Looks up the successor for the current state and the action's type. A null result, logged as
     * a warning, means the table has no transition for that pair, and callers must handle it.
     * Lookups from any state serialize on the shared static table object.
     */
    @Nullable
    public PlaybackState getNextState(@Nonnull Action action) throws MediaException
    {
        final PlaybackState currentState = this.getState();
        final ActionType actionType = action.getActionType();
        final Table<PlaybackState, ActionType, PlaybackState> transitionTable = PlaybackStateTransitionTable.mTransitionTable;

        synchronized (transitionTable) {
            final PlaybackState nextState = transitionTable.get(currentState, actionType);
            if (nextState == null) {
                DLog.warnf("In state: %s missing action for: %s", currentState, actionType);
            }

            return nextState;
        }
    }

    public final void enqueueAction(@Nonnull Action action)
    {
        final PlaybackActionQueue actionQueue = this.mPlaybackStateDependencies.mActionQueue;
        // The null check runs before logging and queueing, so a null action throws
        // NullPointerException and leaves the queue untouched.
        Preconditions.checkNotNull(action, "newAction");
        DLog.logf("Enqueue action: %s", action.getActionType());
        actionQueue.mActionsQueue.add(action);
    }

    /**
     * Puts the action at the head so it runs before everything already queued.
     * forwardSampleToRenderer uses this so recovery seeks go ahead of other actions.
     */
    public final void enqueueActionToHead(@Nonnull Action action)
    {
        final PlaybackActionQueue actionQueue = this.mPlaybackStateDependencies.mActionQueue;
        Preconditions.checkNotNull(action, "newAction");
        DLog.logf("Enqueue action to the head: %s", ActionType.Seek);
        actionQueue.mActionsQueue.addFirst(action);
    }

    /**
     * Fixed 3000 ms window, used by waitForContentViewUpdates as the longest gap allowed without a
     * content view update.
     */
    public static int getUpdateContentViewRetryTimeoutMilliseconds()
    {
        return 3_000; // in milliseconds = 3 seconds
    }

    /**
     * Returns false only when no update is pending and at least 3000 ms have passed since the
     * stopwatch last started; otherwise it returns true. Stopwatch.reset zeroes and stops the
     * timer, so the next call starts a fresh window. Example: the first call at 0 ms starts the
     * timer, and with no updates a call at 3100 ms returns false. If an update had been seen at
     * 2000 ms, the timer would have reset and the window would restart on the following call.
     */
    public final boolean waitForContentViewUpdates()
    {
        // Start the timer if it isn't running yet.
        if (!this.mWaitTimerOnContentViewUpdates.isRunning()) {
            this.mWaitTimerOnContentViewUpdates.start();
        }

        final PlaybackSessionProtocol playbackSessionProtocol = this.mPlaybackStateContext.mProtocol;
        final boolean receivedContentViewUpdate = playbackSessionProtocol.hasUpdatesForContentView();

        // Playback may continue unless the retry timeout has elapsed without any contentView update.
        if (!receivedContentViewUpdate
                && (this.mWaitTimerOnContentViewUpdates.elapsed(TimeUnit.MILLISECONDS) >= getUpdateContentViewRetryTimeoutMilliseconds())) {
            return false;
        }

        if (receivedContentViewUpdate) {
            // Whenever contentView is received we should reset the timer since a fresh update has been received.
            this.mWaitTimerOnContentViewUpdates.reset();
        }

        return true;
    }

    public final boolean canResumeFromTimeInNanos(final long timeInNanos)
    {
        // Passes the position in nanoseconds straight to the protocol held in the shared context.
        final PlaybackSessionProtocol playbackSessionProtocol = this.mPlaybackStateContext.mProtocol;

        return playbackSessionProtocol.canResumeFromTimeInNanos(timeInNanos);
    }

    /**
     * Throws PlaybackException when there is no data connection at all. It also throws when on WAN
     * and the user setting for this kind of session forbids WAN use; otherwise it returns
     * normally. With a WAN connection, the context's content session must be non-null because its
     * effective session type is read.
     */
    public final void ensureDataConnection() throws MediaException
    {
        if (!this.mPlaybackStateDependencies.mNetworkConnectionManager.hasDataConnection()) {
            final String message = String.format(Locale.US, "Not able to continue playback due to lack of network connection - %s",
                    this.mPlaybackStateContext.mProtocol.getContentDebugInfo());
            throw new PlaybackException(PlaybackException.PlaybackError.CONTENT_BUFFERING_NO_DATA_CONNECTION, message);
        }

        if (this.mPlaybackStateDependencies.mNetworkConnectionManager.hasWANConnection()) {
            final ContentSessionType sessionType = this.mPlaybackStateContext.mContentSession.getContext().getEffectiveSessionType();
            boolean isWANDisabledByUser;
            // Cases group the session type's enum ordinals as the comments below mark them. Any
            // other ordinal throws IllegalStateException, so a new session type that can reach
            // this point needs its own case.
            switch (sessionType.ordinal()) {
                // Streaming session types
                case 0:
                case 1:
                    isWANDisabledByUser = PlaybackConfig.SingletonHolder.INSTANCE.mIsWANStreamingDisabledByUser.getValue().booleanValue();
                    break;
                // Download session types
                case 2:
                case 5:
                    isWANDisabledByUser = DownloadWanConfig.Holder.sInstance.mIsWANDownloadingDisabledByUser.getValue().booleanValue();
                    break;
                default:
                    throw new IllegalStateException(String.format(Locale.US, "Should not be in PlaybackEngineState with content session type %s", sessionType));
            }
        
            if (isWANDisabledByUser) {
                final String message = String.format(Locale.US, "Not able to continue playback since we are restricted to playing buffered content and we have reached the end of the buffer - content info - %s",
                        this.mPlaybackStateContext.mProtocol.getContentDebugInfo());
        
                // The error code separates streaming from download sessions, so the reported
                // restriction matches the setting that caused it.
                final PlaybackException.PlaybackError playbackError = ContentSessionType.isStreamingSession(sessionType)
                        ? PlaybackException.PlaybackError.PLAYBACK_CONTENT_BUFFERING_CONNECTION_RESTRICTED
                        : PlaybackException.PlaybackError.DOWNLOAD_CONTENT_BUFFERING_CONNECTION_RESTRICTED;
        
                throw new PlaybackException(playbackError, message);
            }
        }
    }

    public final long getPlaybackTimeInNanoseconds()
    {
        final VideoPlaybackTimeline videoPlaybackTimeline = this.mPlaybackStateDependencies.mTimeline;
        // Read from the shared timeline on every call; no value is cached here.
        final long playHeadPositionInNanoseconds = videoPlaybackTimeline.getCurrentPlayTimeInNanos();

        return playHeadPositionInNanoseconds;
    }

    public final RendererSampleReceiver.ForwardSampleReturnCode forwardSampleToRenderer() throws MediaException
    {
        try {
            // Both pending seek-over exceptions are passed along with the current state, so the
            // receiver sees any unresolved seek-over while submitting.
            final ForwardSampleReturnCode forwardSampleStatus =
                    this.mPlaybackStateDependencies.mDataForwarder.submitSample(this.getState(), this.mPendingAudioStreamSeekOverException, this.mPendingVideoStreamSeekOverException);
            // On a dead audio track or a recreated video surface, a seek to the time recorded by
            // the receiver is pushed to the queue head. The status is still returned, so the
            // caller also sees the condition.
            if (forwardSampleStatus == ForwardSampleReturnCode.AUDIO_TRACK_IS_DEAD_ERROR) {
                this.enqueueActionToHead(new SeekAction(this.mPlaybackStateDependencies.mDataForwarder.mAudioTrackRecreationTime, this.getState(), SeekCause.AUDIO_TRACK_RECREATION));
            } else if (forwardSampleStatus == ForwardSampleReturnCode.VIDEO_SURFACE_RECREATED) {
                this.enqueueActionToHead(new SeekAction(this.mPlaybackStateDependencies.mDataForwarder.mVideoSurfaceRecreationTime, this.getState(), SeekCause.VIDEO_SURFACE_RECREATION));
            }

            return forwardSampleStatus;
        }
        catch (final StreamSeekOverException streamSeekOverException) {
            // Disk errors and out-of-range boundary errors set both pending fields to the same
            // exception, which meets attemptToHandleStreamSeekOver's precondition at once. Other
            // errors set only the field for the stream that failed, and any stream type other than
            // audio counts as video. The exception is not rethrown; STREAM_SEEK_OVER_EXCEPTION is
            // returned instead.
            if (ContentError.DISK_ERROR.equals(streamSeekOverException.getErrorCode()) || ContentError.VIDEOSTREAM_BOUNDARY_NOT_IN_RANGE.equals(streamSeekOverException.getErrorCode())) {
                // Register the StreamSeekOverException for video and audio.
                mPendingVideoStreamSeekOverException = streamSeekOverException;
                mPendingAudioStreamSeekOverException = streamSeekOverException;
            }
            else {
                if (streamSeekOverException.mStreamType == StreamType.AUDIO) {
                    this.mPendingAudioStreamSeekOverException = streamSeekOverException;
                }
                else {
                    this.mPendingVideoStreamSeekOverException = streamSeekOverException;
                }
            }

            return ForwardSampleReturnCode.STREAM_SEEK_OVER_EXCEPTION;
        }
    }

    public final void sleep(final int milliseconds)
    {
        try {
            // An interrupt ends the sleep early and is only logged; the caller receives no
            // exception.
            Thread.sleep(milliseconds);
        }
        catch (final InterruptedException e) {
            DLog.exceptionf(e, "Interrupted while waiting for state: " + this.getClass().getSimpleName());
        }
    }

    public final boolean attemptToHandleStreamSeekOver()
    {
        // Polled while seek-overs are pending. Until the play head nears the earliest seek-from
        // position, it sleeps 15 ms and returns false. Then it posts a retriable error event,
        // queues a seek to the latest seek-to position, clears both pending fields and returns
        // true. If either pending field is null, the check throws IllegalStateException.
        Preconditions.checkState(this.mPendingAudioStreamSeekOverException != null
                        && this.mPendingVideoStreamSeekOverException != null,
                "Pending audio and video exceptions cannot be null when this method is called.");

        // The earlier of the two seek-from positions decides when to act, so the seek fires as
        // soon as either stream reaches its seek-over point.
        final long minSeekFromPositionInNanoseconds = Math.min(
                this.mPendingVideoStreamSeekOverException.mSeekFromPositionInNanoseconds,
                this.mPendingAudioStreamSeekOverException.mSeekFromPositionInNanoseconds);
        final long currentPlayHeadInNanoseconds = getPlaybackTimeInNanoseconds();
        final long deltaInNanoseconds = currentPlayHeadInNanoseconds - minSeekFromPositionInNanoseconds;
        // The threshold is fetched from config once per state instance and reused on later polls.
        if (this.seekTriggerProximityThresholdInNanoseconds == null) {
            this.seekTriggerProximityThresholdInNanoseconds =
                    this.mPlaybackStateDependencies.mPlaybackConfig.mSeekTriggerProximityThreshold.getValue().mTimeNanoSeconds;
        }
        // Any one condition is enough: within the threshold on either side, at or past the
        // position, or the renderer needing more samples. Example: seek-from 10.0 s, play head 9.8
        // s and threshold 0.5 s give a delta of -0.2 s. Its absolute value, 0.2 s, is within 0.5
        // s, so the seek triggers early.
        final boolean reachedSeekOverPosition =
                (Math.abs(deltaInNanoseconds) <= this.seekTriggerProximityThresholdInNanoseconds) ||
                        (currentPlayHeadInNanoseconds >= minSeekFromPositionInNanoseconds) ||
                        this.mPlaybackStateDependencies.mVideoRenderer.needsMoreSamplesToContinuePlaying();
        if (reachedSeekOverPosition) {
            DLog.warnf("Reached seek-over position: currentPlayHeadInNanoseconds: %s minSeekFromPositionInNanoseconds: %s deltaInNanoseconds: %s",
                    currentPlayHeadInNanoseconds,
                    minSeekFromPositionInNanoseconds,
                    Math.abs(deltaInNanoseconds));
        }

        if (!reachedSeekOverPosition) {
            // Since we did not reach the seek-over position yet we just sleep for a little bit to ensure we consume less CPU by polling.
            this.sleep(15);
            return false;
        }

        // The later of the two seek-to positions, so the seek target lies at or beyond both
        // streams' seek-to points.
        final long maxSeekToPositionInNanoseconds = Math.max(this.mPendingAudioStreamSeekOverException.mSeekToPositionInNanoseconds,
                this.mPendingVideoStreamSeekOverException.mSeekToPositionInNanoseconds);
        // The event carries the video exception even when the two fields hold different
        // exceptions.
        final RetriablePlaybackErrorEvent retriablePlaybackErrorEvent =
                new RetriablePlaybackErrorEvent(new TimeSpan(this.getPlaybackTimeInNanoseconds()), this.mPendingVideoStreamSeekOverException);
        this.mPlaybackStateDependencies.mEventTransport.postEvent(retriablePlaybackErrorEvent);
        DLog.warnf("Seeking triggered because of: %s", this.mPendingVideoStreamSeekOverException.getMessage());

        // Appended at the tail, unlike the recreation seeks, which go to the head. The fields are
        // cleared afterwards, so a later call without new exceptions fails the precondition.
        this.enqueueAction(new SeekAction(new TimeSpan(maxSeekToPositionInNanoseconds), this.getState(), SeekCause.STREAM_SEEK_OVER));
        this.mPendingAudioStreamSeekOverException = null;
        this.mPendingVideoStreamSeekOverException = null;

        return true;
    }
}
