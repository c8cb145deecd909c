/*
 * Checks the player engine's transition table. A chain of play, buffer, pause and seek actions
 * walks through the lifecycle, and actions a state has no entry for give null. Every state except
 * Shutdown goes to Shutdown.
 */
package com.amazon.avod.playback.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.player.actions.BufferAction;
import com.amazon.avod.playback.player.actions.PauseAction;
import com.amazon.avod.playback.player.actions.PlayAction;
import com.amazon.avod.playback.player.actions.SeekAction;
import com.amazon.avod.playback.player.actions.ShutdownAction;
import com.amazon.avod.playback.player.states.PlaybackState;

import org.junit.Test;

/** The player engine's next state for each state and queued action. */
public class PlaybackStateTransitionTableTest {
    /**
     * Only the action's type is looked up, so any action of a given type gives the same next
     * state; null means the table has no entry for that pair.
     */
    private static PlaybackState next(final PlaybackState state, final Action action) {
        return PlaybackStateTransitionTable.mTransitionTable.get(state, action.getActionType());
    }

    @Test
    public void actionsMoveThePlayerAlongItsLifecycle() {
        // One seek action serves for every seek check because only its type reaches the lookup.
        final Action seek = new SeekAction(null, PlaybackState.Playing, SeekAction.SeekCause.MANUAL);
        assertEquals(PlaybackState.Playing, next(PlaybackState.Launching, new PlayAction(PlaybackState.Launching)));
        assertEquals(PlaybackState.Buffering, next(PlaybackState.Playing, new BufferAction()));
        assertEquals(PlaybackState.Paused, next(PlaybackState.Buffering, new PauseAction()));
        assertEquals(PlaybackState.Seeking, next(PlaybackState.Paused, seek));
        // A seek while already seeking stays in Seeking, so one seek can follow another.
        assertEquals(PlaybackState.Seeking, next(PlaybackState.Seeking, seek));
        assertEquals(PlaybackState.Playing, next(PlaybackState.Seeking, new PlayAction(PlaybackState.Seeking)));

        // Actions a state does not take leave it where it is.
        assertNull(next(PlaybackState.Paused, new BufferAction()));
        assertNull(next(PlaybackState.Uninitialized, new PlayAction(PlaybackState.Uninitialized)));
        assertNull(next(PlaybackState.Launching, seek));
    }

    @Test
    public void everyStateButShutdownTakesShutdown() {
        for (final PlaybackState state : PlaybackState.values()) {
            // Shutdown has no entry for a further shutdown, so its lookup gives null.
            assertEquals(state == PlaybackState.Shutdown ? null : PlaybackState.Shutdown, next(state, new ShutdownAction(false)));
        }
    }
}
