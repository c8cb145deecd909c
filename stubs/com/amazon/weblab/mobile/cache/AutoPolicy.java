// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.cache;

import com.amazon.weblab.mobile.model.TreatmentAssignment;

/** Refreshes the cache when a treatment read is past the expiration the service suggested. */
public class AutoPolicy implements ICachePolicy {
    private ICacheRefresher mRefresher;

    @Override
    public void setListener(ICacheRefresher refresher) {
        mRefresher = refresher;
    }

    @Override
    public void applyPolicy(TreatmentAssignment treatment) {
        if (mRefresher != null && treatment.getSuggestedExpiration() < System.currentTimeMillis()) {
            mRefresher.refresh();
        }
    }
}
