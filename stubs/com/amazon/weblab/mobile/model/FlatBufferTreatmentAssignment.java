// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.model;

import com.amazon.weblab.mobile.model.flatbuffer.Assignment;

/** A treatment read from the flatbuffer store. */
public class FlatBufferTreatmentAssignment extends TreatmentAssignment {
    public FlatBufferTreatmentAssignment(Assignment assignment) {
        super(assignment.name(), assignment.treatment(), assignment.version(), assignment.keepInCacheDateInMillis(),
                0L, assignment.canTrigger(), assignment.keepInCacheDateInMillis());
        mLocked = assignment.isLocked();
    }
}
