/*
 * Copies three of the context's values (session, customer and marketplace) into a MutableContext
 * it owns, and overwrites them on each update.
 */
package com.amazon.client.metrics.nexus;

/**
 * The run context values that the events of one event file were written under: taken from the
 * {@link RunContext} at first, then from each context update.
 */
public class RunContextHolder {
    private final MutableContext mContext;

    public RunContextHolder(final RunContext runContext) {
        mContext = new MutableContext()
                .withSessionId(runContext.getSessionId())
                .withCustomerId(runContext.getCustomerId())
                .withMarketplaceId(runContext.getMarketplaceId());
    }

    /**
     * Only these three fields are taken from the argument; any other values in it are ignored.
     */
    public synchronized void updateContext(final MutableContext runContext) {
        mContext.withSessionId(runContext.getSessionId())
                .withCustomerId(runContext.getCustomerId())
                .withMarketplaceId(runContext.getMarketplaceId());
    }

    /**
     * Returns the owned object itself rather than a copy, so later updates show through it.
     */
    public synchronized MutableContext getContext() {
        return mContext;
    }
}
