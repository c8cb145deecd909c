package com.amazon.bolthttp;

import com.amazon.bolthttp.internal.Dispatcher;
import com.amazon.bolthttp.internal.Logger;
import com.google.common.base.Preconditions;

/**
 * The Bolt HTTP client.
 * <p>
 * This client can be configured at creation time by passing a {@link BoltConfig} to the
 * constructor.
 */
public final class BoltHttpClient
{
    public final Logger mLogger;
    public final Dispatcher mDispatcher;

    /**
     * Construct a new {@link BoltHttpClient}
     * @param config {@link BoltConfig} containing the client configuration
     */
    public BoltHttpClient(final BoltConfig config)
    {
        // Checked first so a null config fails before anything is built; the dispatcher shares
        // this client's logger.
        Preconditions.checkNotNull(config, "config");
        mLogger = new Logger(config);
        mDispatcher = new Dispatcher(config, mLogger);
    }
}
