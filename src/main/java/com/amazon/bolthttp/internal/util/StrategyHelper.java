package com.amazon.bolthttp.internal.util;

import com.amazon.bolthttp.BoltConfig;
import com.amazon.bolthttp.NetworkStrategy;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.RequestStrategy;
import com.amazon.bolthttp.policy.RequestContext;
import com.google.common.base.Preconditions;

/**
 * This class provides object encapsulation for a few different objects.
 * <p>
 * For example, this object holds both the underlying {@link Request} and a {@link RequestContext}
 * object, together with the strategies used for the request.
 *
 * @param <T> The type of the response for this request.
 */
public final class StrategyHelper<T> {

    /**
     * The actual HTTP/S request. Never null.
     */
    public final Request<T> mRequest;


    /**
     * The request context.
     */
    public RequestContext mRequestContext;


    /**
     * Create a new data and strategy holder, based on the given request and user-defined
     * strategies. If a strategy is not explicitly defined on the request, the one from the
     * configuration is used.
     *
     * @param request The request that is being run in this helper.
     * @param config The Bolt runtime configuration.
     */
    public StrategyHelper(final Request<T> request, final BoltConfig config) {
        super();

        Preconditions.checkNotNull(request, "request");
        mRequest = request;

        // config is required even when the request sets both strategies itself.
        Preconditions.checkNotNull(config, "config");
        // A strategy set on the request overrides the configuration's; a null one falls back to
        // config. The fallback itself is not null-checked here.
        this.mRequestStrategy = mRequest.mRequestStrategy != null
                ? mRequest.mRequestStrategy : config.mRequestStrategy;
        // Chosen independently of the request strategy, so a request can override one strategy and
        // inherit the other.
        this.mNetworkStrategy = mRequest.mNetworkStrategy != null
                ? mRequest.mNetworkStrategy : config.mNetworkStrategy;
    }

    /**
     * The request strategy.
     */
    public final RequestStrategy mRequestStrategy;

    /**
     * The network strategy.
     */
    public final NetworkStrategy mNetworkStrategy;
}
