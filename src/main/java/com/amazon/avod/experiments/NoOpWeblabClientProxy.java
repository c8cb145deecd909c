/*
 * Answers weblab calls without contacting any service, handing back the given treatment and only
 * logging triggers.
 */
package com.amazon.avod.experiments;

import com.amazon.avod.util.DLog;

/**
 * No-op weblab client proxy.
 */
public class NoOpWeblabClientProxy implements WeblabClientProxy {

    @Override
    public TreatmentFetchResult fetchResult(final String weblabName, final WeblabTreatment treatmentToProcess) {
        // The passed treatment comes back unchanged with reason DefaultDueToNoOp; weblabName is
        // not used here.
        return new TreatmentFetchResult(treatmentToProcess, true, "DefaultDueToNoOp");
    }

    @Override
    public void trigger(final String weblabName, final boolean isSplitedRequest, final WeblabTreatment eventPayload) {
        // Only the weblab name is logged; the split flag and payload are ignored.
        DLog.logf("MobileWeblab: no-op trigger() called on %s", weblabName);
    }

}
