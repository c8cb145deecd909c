package com.amazon.bolthttp.internal;

import com.amazon.bolthttp.BoltConfig;

/**
 * Access to the {@link com.amazon.bolthttp.BoltConfig}, {@link Dispatcher}, {@link Logger}
 * and the {@link ResponseHandlerMultimap} for Commands run by the {@link Overlord}.
 */
public class OverlordSharedState extends BaseSharedState<Affinity.OverlordAffinity> {
    /**
     * Lives in the Overlord's shared state, whose Commands run one at a time on a single thread.
     */
    public final ResponseHandlerMultimap mResponseHandlerMultimap = new ResponseHandlerMultimap();

    public OverlordSharedState(final Dispatcher dispatcher, final BoltConfig config) {
        super(dispatcher, config);
    }
}
