package com.amazon.bolthttp;

/**
 * An interface for an HTTP interceptor.
 */
public interface HttpInterceptor
{
}
