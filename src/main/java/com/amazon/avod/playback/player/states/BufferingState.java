/*
 * Pauses the renderer while playback waits for enough content, and tracks whether the playhead
 * sits in a region that can be resumed from. onEnter resets the per-visit flags, posts a
 * buffer-start event with a buffering analysis, and preloads a Play action. The base class's tick
 * loop fires that action once the renderer and content are ready. The in-cached-region flag is
 * shared by the start, status and stop events, so each status event can report both the previous
 * and the current value. When the content session asks for an audio adaptation set switch, a
 * restart event is posted instead, and onExit then sends no buffer-stop event.
 */
package com.amazon.avod.playback.player.states;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackState;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.BufferingAnalysis;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.event.playback.BufferStartEvent;
import com.amazon.avod.playback.event.playback.BufferStatusEvent;
import com.amazon.avod.playback.event.playback.BufferStopEvent;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.player.actions.ActionType;
import com.amazon.avod.playback.player.actions.PlayAction;
import com.amazon.avod.playback.player.actions.SeekAction;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

/**
 * The state machine for buffering/underrun state
 */
public final class BufferingState extends BufferingBaseState
{
    /**
     * Taken from the process-wide singleton in the constructor; used only in onEnter to report the
     * cached network state as a metric.
     */
    public final NetworkConnectionManager mNetworkConnectionManager;
    
    /**
     * Last observed result of isContentReadyToWatch, reported as the "old" value in the next
     * start, status or stop event.
     */
    public boolean mOldInCachedRegion = false;
    /**
     * Set back to true on every entry; cleared only when an audio adaptation set switch is
     * requested, so onExit skips the buffer-stop callback and event.
     */
    public boolean mSendBufferStopOnExit = true;

    /**
     * Initialize player state environment. Any actions which cannot be performed in this state
     * will be dropped, and handled by other states, (e.g. Detached).
     *
     * @param dependencies Playback State Dependencies.
     * @param context Playback State Context (for global state).
     */
    public BufferingState(final PlaybackStateDependencies dependencies,
                   final PlaybackStateContext context)
    {
        // The configured state-machine tick interval becomes the base class's sleep time between
        // onExecute ticks that do not make progress.
        super(dependencies, context, Tickers.ANDROID_TICKER, dependencies.mPlaybackConfig.getPlaybackStateMachineTickInterval());
        NetworkConnectionManager connectionManager = NetworkConnectionManager.SingletonHolder.sInstance;
        Preconditions.checkNotNull(connectionManager, "connectionManager");
        mNetworkConnectionManager = connectionManager;
    }

    @Override
    public PlaybackState getState()
    {
        return PlaybackState.Buffering;
    }

    @Override
    public PlaybackState handleSeekAction(final SeekAction seekAction, final PlaybackState nextState)
    {
        // Relies on mOutgoingAction being set, which onEnter does with a Play action; if
        // getNextState later replaced it with another action type, the seek ends in Paused instead
        // of Playing.
        ActionType outgoingActionType = mOutgoingAction.getActionType();
        if (outgoingActionType == ActionType.Play) {
            seekAction.mOutgoingState = PlaybackState.Playing;
        } else {
            seekAction.mOutgoingState = PlaybackState.Paused;
        }
        return nextState;
    }

    @Override
    public boolean isContentReadyToWatch()
    {
        // Content counts as ready when playback can resume from the current playhead position.
        return canResumeFromTimeInNanos(getPlaybackTimeInNanoseconds());
    }

    @Override
    public void onEnter(final Action action) throws MediaException
    {
        // Restarts the stopwatch that throttles the periodic "still waiting" log in
        // isRendererAndContentReadyToWatch to one line per 10 seconds.
        mLoggingStopwatch.reset().start();
        // Allows one end-of-stream error event per visit to this state.
        mIsEndOfStreamErrorReported = false;
        mSendBufferStopOnExit = true;

        Heuristics heuristics = mPlaybackStateContext.mContentSession.getContext().mHeuristics;
        if (heuristics != null) {
            heuristics.onPlaybackStateChange(HeuristicsPlaybackState.Buffering);
        }

        /* Pause the renderer while buffering. */
        mPlaybackStateDependencies.mVideoRenderer.pause();

        DLog.logf("Entering buffering state current time (ms): %d", (getPlaybackTimeInNanoseconds() / NANOSECONDS_IN_A_MILLISECOND));

        // Captures whether buffering began with the playhead already in resumable content; this
        // value goes into the start event and seeds the first status event.
        mOldInCachedRegion = isContentReadyToWatch();

        mPlaybackStateContext.mProtocol.onBufferingStart();
        BufferingAnalysis analysis = getBufferingAnalysis();
        DLog.logf("Buffering-Analysis: %s", analysis);
        BufferStartEvent bufferStartEvent = new BufferStartEvent(new TimeSpan(getPlaybackTimeInNanoseconds()), mOldInCachedRegion, analysis);
        mPlaybackStateDependencies.mEventTransport.postEvent(bufferStartEvent);
        mPlaybackStateDependencies.mPlaybackReporter.handleBufferStartEvent(bufferStartEvent);
        
        PlaybackEventReporter reporter = (mPlaybackStateContext.mContentSession.getContext() == null)
                ? null
                : mPlaybackStateContext.mContentSession.getContext().mPlaybackEventReporter;
        if (reporter != null) {
            String mNetworkConnectionStatus = "NetworkConnectionStatus: " + mNetworkConnectionManager.getCachedNetworkInfo().mNetworkState;
            reporter.reportMetric(QOSEventName.Information.toString(), null, TimeSpan.ZERO, mNetworkConnectionStatus, null);
        }

        // Default exit path: when the renderer and content become ready, handleReadyToWatch
        // enqueues this Play action, so playback resumes unless a later action replaces it.
        mOutgoingAction = new PlayAction(this.getState());

        if (mPlaybackStateContext.mContentSession.shouldSwitchAudioAdaptationSet()) {

            // The posted restart event takes over for this buffering episode, so the matching
            // buffer stop is suppressed.
            mSendBufferStopOnExit = false;

            mPlaybackStateDependencies.mEventTransport.postEvent(
                    new PlaybackRestartEvent(
                        PlaybackRestartEvent.AUDIO_ADAPTATION_SET_CHANGE_BUFFER,
                        -1L, -1L, null, null, null, false, null, null)
            );
        }
        
    }

    @Override
    public void onExit() throws MediaException
    {
        mLoggingStopwatch.stop();

        if (mSendBufferStopOnExit) {
            mPlaybackStateContext.mProtocol.onBufferingStop();
            final BufferStopEvent bufferStopEvent = new BufferStopEvent(new TimeSpan(getPlaybackTimeInNanoseconds()), mOldInCachedRegion);
            mPlaybackStateDependencies.mEventTransport.postEvent(bufferStopEvent);
        }
    }

    @Override
    public void sendBufferStatusEvents(final float percentage)
    {
        boolean newInCachedRegion = isContentReadyToWatch();
        
        final BufferStatusEvent bufferStatusEvent = new BufferStatusEvent(new TimeSpan(getPlaybackTimeInNanoseconds()), percentage, mOldInCachedRegion, newInCachedRegion);
        mPlaybackStateDependencies.mEventTransport.postEvent(bufferStatusEvent);

        // Stored so the next status event reports this value as its previous state, for example
        // false then true when the playhead enters buffered content.
        mOldInCachedRegion = newInCachedRegion;
    }
}
