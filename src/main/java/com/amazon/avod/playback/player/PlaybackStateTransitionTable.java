package com.amazon.avod.playback.player;

import com.amazon.avod.playback.player.actions.ActionType;
import com.amazon.avod.playback.player.states.PlaybackState;
import com.google.common.collect.ArrayTable;
import com.google.common.collect.Table;

import java.util.Arrays;

/**
 * A state transition table dictated the state machine behavior. This table stores the guideline of applying
 * actions to intended states and provide a fine-grained view of PlaybackStateMachine's behavior.
 * It needs to be updated when playback states are created or modified.
 */

public class PlaybackStateTransitionTable {

    /**
     * Use row to represent current state, columns to represent available actions, and cells to represent state for
     * next state. Thus table(r, c) can locate the next state if apply action of column header on row header.
     * This table is initialized statically.
     */
    public static final Table<PlaybackState, ActionType, PlaybackState> mTransitionTable =
            ArrayTable.create(Arrays.asList(PlaybackState.values()), Arrays.asList(ActionType.values()));

    static {
        // Initialize states transition table
        addTransition(PlaybackState.Uninitialized, ActionType.Initialize, PlaybackState.Initializing);
        // ArrayTable fixes rows and columns to every enum value; any pair not added here maps to
        // null.
        addTransition(PlaybackState.Initializing, ActionType.InitialLoad, PlaybackState.Loading);
        addTransition(PlaybackState.Loading, ActionType.LaunchPlayback, PlaybackState.Launching);
        addTransition(PlaybackState.Launching, ActionType.Play, PlaybackState.Playing);
        addTransition(PlaybackState.Buffering, ActionType.Play, PlaybackState.Playing);
        addTransition(PlaybackState.Buffering, ActionType.Seek, PlaybackState.Seeking);
        addTransition(PlaybackState.Buffering, ActionType.Pause, PlaybackState.Paused);
        addTransition(PlaybackState.Paused, ActionType.Play, PlaybackState.Playing);
        addTransition(PlaybackState.Paused, ActionType.Seek, PlaybackState.Seeking);
        addTransition(PlaybackState.Playing, ActionType.Buffer, PlaybackState.Buffering);
        addTransition(PlaybackState.Playing, ActionType.Pause, PlaybackState.Paused);
        addTransition(PlaybackState.Playing, ActionType.Seek, PlaybackState.Seeking);
        addTransition(PlaybackState.Playing, ActionType.Shutdown, PlaybackState.Shutdown);
        addTransition(PlaybackState.Seeking, ActionType.Pause, PlaybackState.Paused);
        addTransition(PlaybackState.Seeking, ActionType.Play, PlaybackState.Playing);
        addTransition(PlaybackState.Seeking, ActionType.Seek, PlaybackState.Seeking);

        /// Unless engine state in Shutdown state, it can always accept shutdown action
        for (final PlaybackState state : PlaybackState.values()) {
            if (state != PlaybackState.Shutdown) {
                addTransition(state, ActionType.Shutdown, PlaybackState.Shutdown);
            }
        }
    }

    public static void addTransition(final PlaybackState currentState, final ActionType nextAction, final PlaybackState nextState) {
        // ArrayTable is not thread-safe, so writes are serialized on the table itself.
        synchronized (mTransitionTable) {
            mTransitionTable.put(currentState, nextAction, nextState);
        }
    }
}
