package com.amazon.avod.util;

import com.amazon.bolthttp.HttpInterceptor;
import com.amazon.bolthttp.policy.NetworkContext;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A passthrough {@link HttpInterceptorWrapper} that will do whatever the supplied {@link HttpInterceptor} does.
 * It does not do any other processing/message manipulating other than delegating to the input
 * {@link HttpInterceptor}.
 */
public class PassThroughHttpInterceptorWrapper implements HttpInterceptorWrapper {

    /** The HTTP interceptor to wrap (delegate to, once configured). */
    public Optional<HttpInterceptor> mOptionalHttpInterceptor = Optional.absent();

    /**
     * Delegates beforeExecute to the supplied {@link HttpInterceptor}, if any.
     */
    @Override
    public void beforeExecute(@Nonnull final HttpInterceptor.Params params,
                              @Nonnull final NetworkContext networkContext) throws IOException {
        // Arguments are checked even when no delegate is set, so null input fails the same way
        // either way.
        Preconditions.checkNotNull(params, "params");
        Preconditions.checkNotNull(networkContext, "context");

        // Before wrap is called, or after wrap(null), this is a no-op.
        if (mOptionalHttpInterceptor.isPresent()) {
            mOptionalHttpInterceptor.get().beforeExecute(params, networkContext);
        }
    }

    /**
     * Since this is a passthrough interceptor, we can simply wrap directly.
     */
    @Override
    public HttpInterceptor wrap(@Nullable final HttpInterceptor interceptor) {
        // Each call replaces the previous delegate. Returning this means callers hold this
        // wrapper, not the interceptor they passed.
        mOptionalHttpInterceptor = Optional.fromNullable(interceptor);

        return this;
    }
}
