package com.amazon.weblab.mobile;

import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;

import java.util.concurrent.Future;

/**
 * An IMobileWeblabTreatmentAndTriggerResult data holder which contains a treatment name and a
 * result of whether the trigger call has completed successfully or not.
 *
 */
public class MobileWeblabTreatmentAndTriggerResult implements IMobileWeblabTreatmentAndTriggerResult
{
    /**
     * The treatment assigned
     */
    public String mTreatment;

    /**
     * A future whose get blocks until the record trigger call completes and returns a
     * MobileWeblabTriggerResult.
     */
    public Future<MobileWeblabTriggerResult> mFuture;

    /**
     * @param treatment
     *            the treatment assigned to the customer for this weblab
     * @param trigger
     *            a Future whose get blocks until record trigger call completes. The returned
     *            MobileWeblabTriggerResult describes whether the trigger call got completed
     *            successfully or not.
     * @throws IllegalArgumentException
     *             if treatment or trigger is null
     */
    public MobileWeblabTreatmentAndTriggerResult(String treatment, Future<MobileWeblabTriggerResult> trigger) throws IllegalArgumentException
    {
        // Both checks run before any field is set. Only null is rejected, so an empty treatment
        // string is accepted.
        if (treatment == null)
        {
            throw new IllegalArgumentException("treatment can't be null");
        }
        if (trigger == null)
        {
            throw new IllegalArgumentException("trigger can't be null");
        }
        mTreatment = treatment;
        // Callers block on mFuture.get() until the trigger task finishes. That task was submitted
        // before this object was built.
        mFuture = trigger;
    }
}
