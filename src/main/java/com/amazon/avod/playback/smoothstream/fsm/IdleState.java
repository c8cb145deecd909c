/*
 * Keeps the lifecycle machine idle. Entering does nothing and exiting only checks the trigger, so
 * there is no setup or teardown to pair.
 */
package com.amazon.avod.playback.smoothstream.fsm;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.google.common.base.Preconditions;

/**
 * Idle state from which activation can be initiated for playback.
 */
@Deprecated
public class IdleState extends PlayerLifecycleState {

    public IdleState(final PlayerLifecycleStateMachine sm, final PlaybackSessionResources playbackSessionResources,
            final PlaybackSessionContext playbackSessionContext) {
        super(sm, Type.IDLE, playbackSessionResources, playbackSessionContext);
    }

    @Override
    public void exit(final Trigger<Triggers.Type> trigger) {
        // A null trigger fails with NullPointerException; nothing is released, because doEnter
        // acquires nothing.
        Preconditions.checkNotNull(trigger, "exit() must be called with a valid trigger.");
    }

    @Override
    public void doEnter(final Trigger<Triggers.Type> trigger) {
        //Do Nothing
    }
}
