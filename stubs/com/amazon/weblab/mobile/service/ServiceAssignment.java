// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.service;

/** A treatment as the service returned it; treatment and version are null for an invalid weblab. */
public class ServiceAssignment {
    public final String mWeblab;
    public final String mTreatment;
    public final String mAllocationVersion;
    public final boolean mMayTrigger;

    public ServiceAssignment(String weblab, String treatment, String allocationVersion, boolean mayTrigger) {
        mWeblab = weblab;
        mTreatment = treatment;
        mAllocationVersion = allocationVersion;
        mMayTrigger = mayTrigger;
    }
}
