package com.amazon.avod.playback.player.states;

import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.threading.Tickers;

/**
 * The state machine for Error state
 */
public class ErrorState extends PlaybackEngineState
{
    /**
     * Initialize player state environment. Any actions which cannot be performed in this state
     * will be dropped, and handled by other states.
     *
     * @param dependencies Playback State Dependencies.
     * @param context Playback State Context (for global state).
     */
    public ErrorState(final PlaybackStateDependencies dependencies,
               final PlaybackStateContext context)
    {
        super(dependencies, context, Tickers.ANDROID_TICKER);
    }

    @Override
    public PlaybackState getState()
    {
        return PlaybackState.Error;
    }

    /**
     * No work per tick. It only waits, so leaving Error depends entirely on the next action that
     * arrives.
     */
    @Override
    public void onExecute()
    {
        /* Do nothing with available actions */
        waitForNextAction();
    }

    @Override
    public void onEnter(final Action action)
    {
        /* Do nothing here */
    }

    @Override
    public void onExit()
    {
        /* Do nothing here */
    }
}
