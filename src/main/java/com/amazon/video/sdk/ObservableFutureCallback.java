package com.amazon.video.sdk;

/**
 * Receives the outcome of an {@link ObservableFuture}: exactly one of the two methods is called.
 */
public abstract class ObservableFutureCallback {
    /**
     * @param result the non-null result of the computation.
     */
    public abstract void onSuccess(Object result);

    /**
     * @param t the cause of the failure.
     * @param errorCode the code that classifies the failure.
     */
    public abstract void onFailure(Throwable t, FailureErrorCode errorCode);
}
