package com.amazon.avod.playback.player.actions;

/**
 * A request queued to the playback state machine. The state machine looks up the next state by
 * the current state and the action's type.
 */
public abstract class Action {
    /**
     * @return the type of this action, the column of the transition table it is looked up in.
     */
    public abstract ActionType getActionType();
}
