package com.amazon.avod.media.playback.state.trigger;

/**
 * The type of a trigger of the player state machine, e.g. {@link StandardPlayerTriggerType}.
 */
public interface PlayerTriggerType {
}
