package com.amazon.weblab.mobile.cache;

import com.amazon.weblab.mobile.model.TreatmentAssignment;
import com.amazon.weblab.mobile.settings.Interval;

import java.util.concurrent.TimeUnit;

/**
 * Cache treatments. Treatments stay in cache until TTL expires.
 *
 */
public class OnFirstPolicy extends LocalPolicy {

    /**
     * Default constructor of OnFirstPolicy
     * @param ttl is a time interval after which cache must be updated.
     */
    public OnFirstPolicy(Interval ttl) {
        super(ttl);
    }

    /**
     * A treatment expires only once now is strictly past dateModified + ttl. For example, with
     * dateModified 1000 ms and a 500 ms TTL, it is still valid at 1500 ms and expired at 1501 ms.
     */
    @Override
    public boolean hasExpired(TreatmentAssignment treatment) {
        if (treatment == null) {
            throw new IllegalArgumentException("treatment can't be null");
        }

        long dateModified = treatment.getDateModified();

        long ttl = mTtl.convertTo(TimeUnit.MILLISECONDS);
        return dateModified + ttl < System.currentTimeMillis();
    }
}
