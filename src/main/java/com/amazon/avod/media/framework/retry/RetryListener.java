package com.amazon.avod.media.framework.retry;

/**
 * The listener is called between attempts only, never after the last one. STOP ends retrying with
 * RetryStopException; CONTINUE or null lets retrying continue.
 */
public interface RetryListener<T> {

    /**
     * Notify of a failure and attempt to change the state of processing upstream and provide instruction back to RetryCall.
     * 
     * @param exception Can be {@code null}
     * @param result Can be {@code null}
     * @param tryFailureCount the number of tries made so far
     * @param wasExceptionError whether the failure was caused by an exception
     * @return Can be {@code null}.
     */
    RetriableCall.RetryCode onRetriableFailure(final Exception exception, final T result, final int tryFailureCount, final boolean wasExceptionError);
}
