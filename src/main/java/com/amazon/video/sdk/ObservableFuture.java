package com.amazon.video.sdk;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * A {@link Future} whose outcome can be observed through an {@link ObservableFutureCallback}.
 */
public interface ObservableFuture extends Future<Object> {
    /**
     * @param callback told of the outcome once the future completes.
     * @param executor runs the callback.
     */
    void addListener(ObservableFutureCallback callback, Executor executor);
}
