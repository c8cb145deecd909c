// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile;

import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;

import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/** A weblab: its treatment, and recording that the customer saw it. */
public interface IMobileWeblab {
    IMobileWeblabTreatmentAndTriggerResult getTreatmentAndRecordTrigger() throws RejectedExecutionException;

    String getTreatmentAssignment();

    Future<MobileWeblabTriggerResult> recordTrigger() throws RejectedExecutionException;
}
