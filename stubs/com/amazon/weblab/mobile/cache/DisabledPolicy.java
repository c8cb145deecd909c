// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.cache;

import com.amazon.weblab.mobile.model.TreatmentAssignment;

/** Never refreshes the cache on reads. */
public class DisabledPolicy implements ICachePolicy {
    @Override
    public void setListener(ICacheRefresher refresher) {
    }

    @Override
    public void applyPolicy(TreatmentAssignment treatment) {
    }
}
