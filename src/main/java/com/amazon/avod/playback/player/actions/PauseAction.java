/*
 * Carries no data; the Pause action type is all the state machine reads from it.
 */
package com.amazon.avod.playback.player.actions;

/**
 * Moves the playback engine to the Paused state.
 */
public class PauseAction extends Action {
    @Override
    public ActionType getActionType() {
        return ActionType.Pause;
    }
}
