// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.cache;

import com.amazon.weblab.mobile.model.TreatmentAssignment;

/** Decides, each time a cached treatment is read, whether the cache is refreshed. */
public interface ICachePolicy {
    void setListener(ICacheRefresher refresher);

    void applyPolicy(TreatmentAssignment treatment);
}
