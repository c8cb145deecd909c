/*
 * Tells listeners which presentation kind an ad session uses. Each PresentationType constant
 * carries a string equal to its own name, and that string is what the constant's presentationType
 * field returns.
 */
package com.amazon.avod.playback.event.playback;

/**
 * Posted with the kind of presentation a server-inserted ad session uses.
 */
public class PresentationEvent {
    public final PresentationType mPresentationType;

    public PresentationEvent(final PresentationType presentationType) {
        mPresentationType = presentationType;
    }

    /**
     * How the session is driven: by the task graph (DAG) or by the player lifecycle state machine (PLSM).
     */
    public enum PresentationType {
        DAG("DAG"),
        PLSM("PLSM");

        public final String presentationType;

        PresentationType(final String presentationType) {
            this.presentationType = presentationType;
        }
    }
}
