package com.amazon.avod.util;

import com.amazon.bolthttp.HttpInterceptor;

import javax.annotation.Nullable;

/**
 * An {@link HttpInterceptor} that wraps another one (e.g. to observe or replace its work).
 */
public interface HttpInterceptorWrapper extends HttpInterceptor {
    /**
     * @return the interceptor to use in place of {@code interceptor}.
     */
    HttpInterceptor wrap(@Nullable HttpInterceptor interceptor);
}
