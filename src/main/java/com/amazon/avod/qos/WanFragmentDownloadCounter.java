package com.amazon.avod.qos;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Represents a pair of counters for the number of media fragments downloaded
 * over WANs (Wide Area Networks) as well as the total number of fragments downloaded.
 *
 * This is not multi-thread safe, so thread boundaries need to be established so that there is some ordering
 * to these fields.
 */
@NotThreadSafe
public class WanFragmentDownloadCounter {
    /**
     * Both counters start at zero. Callers update the fields directly, with no locking.
     */
    public int mFragmentsDownloadedOnWan = 0;
    public int mFragmentsDownloadedTotal = 0;
}
