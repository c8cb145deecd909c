/*
 * A small synchronized state machine for the primary player's session. Each transition always sets
 * the new state. The return value says whether the move counts as a session change, so repeated
 * start or stop events can be ignored.
 */
package com.amazon.avod.media.ads.internal.state;

/**
 * Follows the start, restart and stop of the primary player's session, so that a session's
 * start and stop are told apart from repeated events.
 */
public class PrimaryPlayerStateTracker {
    /** States of the primary player's session. */
    public enum PlayerState {
        UNINITIALIZED,
        STARTED,
        RESTARTING,
        STOPPED
    }

    /** Events that move the session. */
    public enum PlayerStateTransitions {
        STARTING,
        RESTARTING,
        STOPPING
    }

    public PlayerState mPlayerCurrentState = PlayerState.UNINITIALIZED;

    /**
     * Records the transition.
     *
     * @return whether it moves the session: a start when not started, a restart or a stop of a
     * started (or restarting) session.
     */
    public synchronized boolean isSessionTransition(final PlayerStateTransitions transition) {
        // The state is updated even when false is returned. Two STARTING calls in a row give true,
        // then false. STOPPING after RESTARTING gives true, while a second STOPPING gives false.
        final PlayerState previous = mPlayerCurrentState;
        switch (transition) {
            case STARTING:
                mPlayerCurrentState = PlayerState.STARTED;
                return previous != PlayerState.STARTED;
            case RESTARTING:
                mPlayerCurrentState = PlayerState.RESTARTING;
                return previous == PlayerState.STARTED;
            // Only STOPPING reaches the default branch.
            default:
                mPlayerCurrentState = PlayerState.STOPPED;
                return previous == PlayerState.STARTED || previous == PlayerState.RESTARTING;
        }
    }
}
