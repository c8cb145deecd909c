/*
 * Carries no data; the Buffer action type is all the state machine reads from it.
 */
package com.amazon.avod.playback.player.actions;

/**
 * Moves the playback engine to the Buffering state.
 */
public class BufferAction extends Action {
    @Override
    public ActionType getActionType() {
        return ActionType.Buffer;
    }
}
