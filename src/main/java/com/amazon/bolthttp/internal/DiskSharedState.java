package com.amazon.bolthttp.internal;

import com.amazon.bolthttp.BoltConfig;

/**
 * Access to the {@link com.amazon.bolthttp.BoltConfig}, {@link Dispatcher}, {@link Logger}
 * for Commands with the disk affinity.
 */
public final class DiskSharedState extends BaseSharedState<Affinity.DiskAffinity> {

    /**
     * Adds nothing to the base. The type parameter ties it to the disk affinity.
     */
    public DiskSharedState(final Dispatcher dispatcher, final BoltConfig config) {
        super(dispatcher, config);
    }
}
