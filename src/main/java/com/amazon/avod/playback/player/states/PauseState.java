/*
 * Holds playback in a paused state. Entering it pauses the renderer, logs the position in
 * milliseconds and posts a pause event to the event transport and the reporter. Each onExecute
 * call still forwards a sample to the renderer. A full renderer buffer makes it wait for the next
 * action, and a seek-over result makes it return at once. Exiting does nothing.
 */
package com.amazon.avod.playback.player.states;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.event.playback.PauseEvent;
import com.amazon.avod.playback.player.RendererSampleReceiver;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;

/**
 * This state is used to pause the stream.
 */
public class PauseState extends PlaybackEngineState {

    /**
     * @param stateDependencies - dependencies needed by all playback states.
     * @param stateContext the context object
     */
    public PauseState(final PlaybackStateDependencies stateDependencies, final PlaybackStateContext stateContext) {
        // No tick interval is passed here, unlike in LoadingState.
        super(stateDependencies, stateContext, Tickers.ANDROID_TICKER);
    }

    @Override
    public PlaybackState getState() {
        return PlaybackState.Paused;
    }

    @Override
    public void onEnter(final Action action) throws MediaException {
        // Pausing video renderer
        mPlaybackStateDependencies.mVideoRenderer.pause();

        // Log time.
        DLog.logf("Entering pause state current time (ms): %d", getPlaybackTimeInNanoseconds() / NANOSECONDS_IN_A_MILLISECOND);

        // Post event
        final PauseEvent event = new PauseEvent(new TimeSpan(getPlaybackTimeInNanoseconds()));
        mPlaybackStateDependencies.mEventTransport.postEvent(event);
        // The same event object goes to both the transport and the reporter.
        mPlaybackStateDependencies.mPlaybackReporter.handlePauseEvent(event);
    }

    @Override
    public void onExecute() throws MediaException {
        final RendererSampleReceiver.ForwardSampleReturnCode returnCode = forwardSampleToRenderer();
        // A seek-over result returns without waiting, so the next call forwards again right away.
        if (returnCode == RendererSampleReceiver.ForwardSampleReturnCode.STREAM_SEEK_OVER_EXCEPTION) {
            return;
        }

        // Any other code falls through and returns, and forwarding continues on the next call.
        if (returnCode == RendererSampleReceiver.ForwardSampleReturnCode.RENDERER_BUFFER_FULL) {
            waitForNextAction();
        }
    }

    @Override
    public void onExit() {
        // do nothing
    }
}
