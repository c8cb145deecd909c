package com.amazon.avod.media.playback.state;

/**
 * The type of a player state; the player state machines key their states by it.
 */
public interface PlayerStateType {
}
