// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.cache;

import com.amazon.weblab.mobile.model.TreatmentAssignment;
import com.amazon.weblab.mobile.settings.Interval;

/** Refreshes the cache when a treatment read has outlived the time to live. */
public abstract class LocalPolicy implements ICachePolicy {
    protected final Interval mTtl;
    private ICacheRefresher mRefresher;

    protected LocalPolicy(Interval ttl) {
        if (ttl == null) {
            throw new IllegalArgumentException("ttl can't be null");
        }
        mTtl = ttl;
    }

    public abstract boolean hasExpired(TreatmentAssignment treatment);

    @Override
    public void setListener(ICacheRefresher refresher) {
        mRefresher = refresher;
    }

    @Override
    public void applyPolicy(TreatmentAssignment treatment) {
        if (mRefresher != null && hasExpired(treatment)) {
            mRefresher.refresh();
        }
    }
}
