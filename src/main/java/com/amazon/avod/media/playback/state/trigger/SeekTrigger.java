package com.amazon.avod.media.playback.state.trigger;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;

import java.util.Objects;

/**
 * A special {@link Trigger} implementation that associates with {@link SeekState},
 * containing a {@link TimeSpan} indicated by the caller.
 */
public class SeekTrigger implements Trigger {
    public final TimeSpan mSeekTarget;
    
    /** Constructs a {@link SeekTrigger} instance with the given target {@link TimeSpan}.
     * @param target The target {@link TimeSpan} used to implement seek.
     */
    public SeekTrigger(final TimeSpan target) {
        // A null target throws NullPointerException here, so mSeekTarget is never null.
        Objects.requireNonNull(target);
        mSeekTarget = target;
    }
    
    @Override
    public Object getType() {
        // Every seek trigger has the same type whatever its target; the target is read from
        // mSeekTarget.
        return StandardPlayerTriggerType.SEEK;
    }
}
