package com.amazon.avod.content;

/**
 * Specifies the state of a {@link ContentSession} with respect to its attachment to a Player.
 */
public enum PlayerBindState {
    /**
     * The {@link ContentSession} is not attached to a Player.
     */
    UNATTACHED,

    /**
     * The {@link ContentSession} is attached to a Player and is still loading.
     */
    ATTACHED_LOADING,

    /**
     * The {@link ContentSession} is attached to a Player and has finished loading.
     */
    ATTACHED_LOADED;
}
