// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile;

/** A treatment with the pending result of its trigger. */
public interface IMobileWeblabTreatmentAndTriggerResult {
}
