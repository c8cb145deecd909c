package com.amazon.avod.media.framework.retry;

/**
 * Decides whether a {@link RetriableCall} is made again.
 *
 * @param <T> the result type of the call
 */
public interface RetryPolicy<T> {
    /**
     * @param exception what the last attempt threw
     * @return true to try again
     */
    boolean shouldRetryOnException(Exception exception);

    /**
     * @param result what the last attempt returned
     * @return true to try again
     */
    boolean shouldRetryWithResult(T result);
}
