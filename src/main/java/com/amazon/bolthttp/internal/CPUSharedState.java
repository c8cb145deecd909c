package com.amazon.bolthttp.internal;

import com.amazon.bolthttp.BoltConfig;

/**
 * Access to the {@link com.amazon.bolthttp.BoltConfig}, {@link Dispatcher}, {@link Logger}
 * for Commands with the CPU affinity.
 */
public final class CPUSharedState extends BaseSharedState<Affinity.CPUAffinity> {


    /**
     * Adds nothing to the base. The type parameter ties it to the CPU affinity.
     */
    public CPUSharedState(final Dispatcher dispatcher, final BoltConfig config) {
        super(dispatcher, config);
    }
}
