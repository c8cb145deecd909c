package com.amazon.avod.playback.player.states;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.BufferingAnalysis;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.playback.player.RendererSampleReceiver;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.player.actions.ActionType;
import com.amazon.avod.playback.player.actions.SeekAction;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;

import java.util.concurrent.TimeUnit;

/**
 * A Base State Machine for the playback Buffering states, implementing all shared behaviors
 */
public abstract class BufferingBaseState extends PlaybackEngineState
{
    /**
     * Times the wait since the last "still waiting" log line. It is restarted after each such
     * line, so the line appears at most about once every 10 seconds.
     */
    public final Stopwatch mLoggingStopwatch;
    // Time to sleep between ticks while waiting for content
    public final int mSleepTimeMillis;
    // Whether the end-of-stream error has already been reported for this state.
    public boolean mIsEndOfStreamErrorReported;
    // Some actions got dropped when we were waiting for rendering to complete in some other state
    // (e.g. Failover). We store outgoing action here firing which will initiate the intended transition.
    public Action mOutgoingAction = null;

    
    /**
     * Initialize player state environment. Any actions which cannot be performed in this state
     * will be dropped, and handled by other states, (e.g. Detached).
     *
     * @param dependencies Playback State Dependencies.
     * @param context Playback State Context (for global state).
     */
    public BufferingBaseState(final PlaybackStateDependencies dependencies,
                       final PlaybackStateContext context,
                       final Ticker playbackEngineTicker,
                       final TimeSpan playbackStateMachineTickInterval)
    {
        super(dependencies, context, playbackEngineTicker);
        mLoggingStopwatch = Stopwatch.createUnstarted(playbackEngineTicker);
        Preconditions.checkNotNull(playbackStateMachineTickInterval, "playbackStateMachineTickInterval");
        // The tick interval is cut to whole milliseconds for sleep(). For example, 33.4 ms gives
        // 33.
        mSleepTimeMillis = (int) playbackStateMachineTickInterval.getTotalMilliseconds();
    }
    
    /**
     * Takes a snapshot of how far content and renderer have each got, per stream. Each buffer is
     * the content position minus the renderer position: video content at 12 s with the renderer at
     * 10 s gives a 2 s video buffer. With no protocol, content positions are 0, so the buffers
     * come out zero or negative.
     */
    public BufferingAnalysis getBufferingAnalysis() {
        PlaybackSessionProtocol protocol = mPlaybackStateContext.mProtocol;
        long lastVideoContentPositionNanos = (protocol == null) ? 0L : protocol.getLastAvailablePositionInNanos(StreamType.VIDEO),
             lastAudioContentPositionNanos = (protocol == null) ? 0L : protocol.getLastAvailablePositionInNanos(StreamType.AUDIO),
             lastVideoPlayerPositionNanos  = mPlaybackStateDependencies.mVideoRenderer.getLastTimeStampPassedToRendererInNanos(SampleType.VIDEO_SAMPLE),
             lastAudioPlayerPositionNanos  = mPlaybackStateDependencies.mVideoRenderer.getLastTimeStampPassedToRendererInNanos(SampleType.AUDIO_SAMPLE);
        BufferingAnalysis.Builder builder = new BufferingAnalysis.Builder();
        builder.mPlayHeadNanos = getPlaybackTimeInNanoseconds();
        builder.mIsRendererStall = mPlaybackStateDependencies.mVideoRenderer.needsMoreSamplesToStartPlaying();
        builder.mIsContentReady = isContentReadyToWatch();
        builder.mLastVideoPlayerPositionNanos = lastVideoPlayerPositionNanos;
        builder.mLastVideoContentPositionNanos = lastVideoContentPositionNanos;
        builder.mLastAudioPlayerPositionNanos = lastAudioPlayerPositionNanos;
        builder.mLastAudioContentPositionNanos = lastAudioContentPositionNanos;
        long videoBufferNanos = lastVideoContentPositionNanos - lastVideoPlayerPositionNanos;
        long audioBufferNanos = lastAudioContentPositionNanos - lastAudioPlayerPositionNanos;
        BufferingAnalysis.BufferType type;
        // A type is only assigned when the renderer is stalled. If content is ready, the renderer
        // itself is short. Otherwise the stream with the smaller buffer is blamed, and video wins
        // ties. For example, video 1 s and audio 3 s gives VIDEO_CONTENT_UNDERRUN.
        if (builder.mIsRendererStall) {
            type = builder.mIsContentReady
                    ? BufferingAnalysis.BufferType.RENDERER_UNDERRUN
                    : ((videoBufferNanos <= audioBufferNanos)
                            ? BufferingAnalysis.BufferType.VIDEO_CONTENT_UNDERRUN
                            : BufferingAnalysis.BufferType.AUDIO_CONTENT_UNDERRUN);
        } else {
            type = BufferingAnalysis.BufferType.UNKNOWN;
        }
        return new BufferingAnalysis(
                type, builder.mIsRendererStall, builder.mIsContentReady,
                builder.mPlayHeadNanos, videoBufferNanos, audioBufferNanos, 
                lastVideoPlayerPositionNanos, lastVideoContentPositionNanos, 
                lastAudioPlayerPositionNanos, lastAudioContentPositionNanos);
    }
    
    @Override
    public PlaybackState getNextState(final Action action) throws MediaException
    {
        // The base class picks the target first, and this method may hold it back. A Seek always
        // goes to handleSeekAction, even when not ready. Any other action except Shutdown is
        // parked until renderer and content are ready.
        final PlaybackState nextState = super.getNextState(action);
        if (action.getActionType() == ActionType.Seek) {
            Preconditions.checkState(action instanceof SeekAction, "Only SeekAction should have an ActionType of Seek.");
            final Action outgoingAction = mOutgoingAction;
            DLog.logf("Seek within seek/buffer, outgoing action is %s", 
                    outgoingAction != null ? outgoingAction.getActionType() : "(null)");
            return handleSeekAction((SeekAction)action, nextState);
        } else if (nextState != null &&
                   nextState != PlaybackState.Shutdown &&
                   !isRendererAndContentReadyToWatch())
        {
            // If the next state is not Shutdown, and we're not ready to move forward yet, stay put,
            // but update the action for when we can move forward.
            DLog.logf("Not ready to leave %s yet - Updating outgoing action to %s", getClass().getSimpleName(), action.getActionType());
            // Only the latest deferred action is kept. A later one overwrites an earlier one.
            mOutgoingAction = action;
            return null;
        }
        return nextState;
    }

    /** To be called from {@link #onExecute()} right before we leave Buffering state to wait for human input. */
    public void handleReadyToWatch() {
        // We normally report a full buffer status event in some loop of this state, but to make sure that at least one event is sent, report now.
        sendBufferStatusEvents(1.0f);
        // The deferred action is enqueued, so it goes through getNextState again. mOutgoingAction
        // is not cleared here, so every call enqueues it again.
        if (mOutgoingAction != null) {
            // Because we had an action that initiated a state change which was not possible at the time, force this action into the queue.
            enqueueAction(mOutgoingAction);
        }
    }
    
    /**
     * Ready means the renderer needs no more samples and content is ready to watch. This call also
     * logs a full buffering analysis every 10,000 ms of waiting and restarts the stopwatch.
     */
    public final boolean isRendererAndContentReadyToWatch() {
        boolean rendererNeeds      = mPlaybackStateDependencies.mVideoRenderer.needsMoreSamplesToStartPlaying();
        boolean contentReady       = isContentReadyToWatch();
        boolean ret = !rendererNeeds && contentReady;
        if (mLoggingStopwatch.elapsed(TimeUnit.MILLISECONDS) >= 10000) {
            DLog.logf("Still waiting in state %s (outgoing action %s, ); %s", getClass().getSimpleName(),
                    mOutgoingAction != null ? mOutgoingAction.getActionType() : "none", getBufferingAnalysis());
            mLoggingStopwatch.reset().start();
        }
        return ret;
    }
    
    @Override
    public void onExecute() throws MediaException
    {
        // We don't forward samples during stream seek over exception handling cycle.
        if (mPendingAudioStreamSeekOverException != null && mPendingVideoStreamSeekOverException != null) {
            // No samples are forwarded while both audio and video stream-seek-over exceptions are
            // pending. When the attempt returns false, the state proceeds as if ready to watch.
            if (!attemptToHandleStreamSeekOver()) {
                this.handleReadyToWatch();
            }
            return;
        }
        
        final RendererSampleReceiver.ForwardSampleReturnCode forwardCode = forwardSampleToRenderer();
        // Ends the tick without the ready check or the sleep, so the next tick starts at once and
        // can take the pending-exception branch.
        if (forwardCode == RendererSampleReceiver.ForwardSampleReturnCode.STREAM_SEEK_OVER_EXCEPTION) {
            return;
        }
    
        if (this.isRendererAndContentReadyToWatch()) {
            this.handleReadyToWatch();
        } else {
            // A SUCCESS tick skips the sleep, so samples keep flowing at full rate until ready.
            if (forwardCode != RendererSampleReceiver.ForwardSampleReturnCode.SUCCESS) {
                // Reported at most once per buffering episode. BufferingState resets the flag in
                // onEnter.
                if (!mIsEndOfStreamErrorReported &&
                    forwardCode == RendererSampleReceiver.ForwardSampleReturnCode.NO_SAMPLES_AVAILABLE)
                {
                    DLog.warnf("Reached end-of-stream without content being ready to watch!  This may be indicative of an infinite spinner state");
                    final RetriablePlaybackErrorEvent event = new RetriablePlaybackErrorEvent(TimeSpan.now(),
                            new PlaybackException("Reached end-of-stream without content being ready to watch!  This may be indicative of an infinite spinner state"));
                    mPlaybackStateDependencies.mEventTransport.postEvent(event);
                    mIsEndOfStreamErrorReported = true;
                }
                
                if (forwardCode == RendererSampleReceiver.ForwardSampleReturnCode.CONTENT_BUFFERING) {
                    if (!isContentReadyToWatch()) {    
                        // This check short-circuits. waitForContentViewUpdates is only called when
                        // playback is not restricted to buffered content. hasDownloadErrors is
                        // only consulted when that wait returns true.
                        if (mPlaybackStateContext.mContentSession.getContext().mState.mIsPlaybackRestrictedToBufferedContent
                                || !waitForContentViewUpdates()
                                || mPlaybackStateContext.mProtocol.hasDownloadErrors())
                        {
                            ensureDataConnection();
                        }
                    }
                }
                // Every non-success tick reports 0% and then sleeps one tick interval, so the loop
                // does not spin.
                sendBufferStatusEvents(0.0f);
                sleep(mSleepTimeMillis);
            }
        }
    }

    ////////////////////////////////////////////////////
    /////// Abstract Members Implemented By Subclass
    ////////////////////////////////////////////////////

    /**
     * Handle a SeekAction that was requested during buffering.
     * @param seekAction The action that has been requested.
     * @param nextState The next state requested as a result of the action.
     * @return The next state that should be transitioned to.
     * @throws MediaException
     */
    public abstract PlaybackState handleSeekAction(final SeekAction seekAction, PlaybackState nextState) throws MediaException;

    public abstract boolean isContentReadyToWatch();

    public abstract void sendBufferStatusEvents(float percentage);
    
    /**
     * @param cursor A TimeSpan specifying a playback position in nanoseconds.
     * @param forwardFn a boolean value specifying whether a window boundary should be identified
     *                  moving forward (true) or backward (false).
     * @return a new TimeSpan instance reflecting the logic of the content session state's
     *         resolveToMediaTimeWindowBoundary. */
    public TimeSpan resolveToTimeWindowBoundary(final TimeSpan cursor, final boolean forwardFn)
            throws ContentException
    {
        // Fails with NullPointerException when there is no content session or context. The cursor
        // is passed in nanoseconds.
        ContentSession session = mPlaybackStateContext.mContentSession;
        Preconditions.checkNotNull(session, "mPlaybackStateContext.getContentSession()");
        ContentSessionContext ctxt = session.getContext();
        Preconditions.checkNotNull(ctxt, "contentSession.getContext()");
        return new TimeSpan(ctxt.mState.resolveToMediaTimeWindowBoundary(cursor.mTimeNanoSeconds, forwardFn));
    }
}
