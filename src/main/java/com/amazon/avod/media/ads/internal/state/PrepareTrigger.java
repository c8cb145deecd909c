package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.state.trigger.StandardPlayerTriggerType;

import java.util.Locale;
import java.util.Objects;

/**
 * A trigger for beginning video clip preparation.
 */
public class PrepareTrigger implements Trigger {
    
    public final VideoPresentation mPresentation;
    
    /**
     * Constructs a PrepareTrigger.
     * 
     * @param presentation The presentation to be prepared.  May not be null.
     */
    public PrepareTrigger(final VideoPresentation presentation) {
        // Rejecting null here lets toString and PreparingState use mPresentation without their own
        // null checks.
        Objects.requireNonNull(presentation);
        mPresentation = presentation;
    }

    @Override
    public Object getType() {
        return StandardPlayerTriggerType.PREPARE;
    }
    
    @Override
    public String toString() {
        // Locale.US keeps this text the same whatever the device locale is.
        return String.format(Locale.US, "PrepareTrigger:%s", mPresentation.getSpecification());
    }
}
