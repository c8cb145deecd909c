// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.model;

/** Outcome of recording a trigger. */
public enum MobileWeblabTriggerResult {
    SUCCESSFUL,
    OVERRIDDEN,
    OVERRIDDEN_LOCALLY,
    REJECTED_FOR_ALLOCATION_MISMATCH
}
