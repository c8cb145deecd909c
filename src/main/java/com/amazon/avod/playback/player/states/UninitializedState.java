/*
 * Stands for the player before setup and reports itself as Uninitialized. Entering, ticking and
 * leaving it do nothing, so unlike other states it accepts any entry action without a type check.
 */
package com.amazon.avod.playback.player.states;

import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.threading.Tickers;

import javax.annotation.Nonnull;

/**
 * The player has not yet been initialized.
 */
public class UninitializedState extends PlaybackEngineState {
    public UninitializedState(@Nonnull final PlaybackStateDependencies playbackStateDependencies,
                              @Nonnull final PlaybackStateContext playbackStateContext) {
        super(playbackStateDependencies, playbackStateContext, Tickers.ANDROID_TICKER);
    }

    @Nonnull
    @Override
    public PlaybackState getState() {
        return PlaybackState.Uninitialized;
    }

    @Override
    public void onEnter(@Nonnull final Action enterAction) {
    }

    @Override
    public void onExecute() {
    }

    @Override
    public void onExit() {
    }
}
