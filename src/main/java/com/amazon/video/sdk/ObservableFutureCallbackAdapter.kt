/*
 * Passes Guava callback events on to the wrapping future's ObservableFutureCallback. That callback
 * is lateinit, so it must be set first; addListener sets it before it registers this adapter.
 */
package com.amazon.video.sdk

import com.google.common.util.concurrent.FutureCallback

/** Callback used to delegate success/failure of [ListenableFuture]; only the first response is sent. */
class ObservableFutureCallbackAdapter(
    private val future: ListenableFutureWrappingObservableFuture
) : FutureCallback<Any?> {
    override fun onFailure(e: Throwable) {
        // getAndSet is atomic and the flag lives on the future. If several adapters share one
        // future, only the first event to arrive reaches the callback.
        if (!future.callbackResponseSent.getAndSet(true)) {
            future.observableFutureCallback.onFailure(
                e,
                ListenableFutureWrappingObservableFuture.ObservableFutureFailureErrorCode.UNEXPECTED_EXCEPTION
            )
        }
    }

    override fun onSuccess(result: Any?) {
        if (!future.callbackResponseSent.getAndSet(true)) {
            if (result != null) {
                future.observableFutureCallback.onSuccess(result)
            } else {
                // A null result is reported as a NULL_RESULT failure instead of a success.
                future.observableFutureCallback.onFailure(
                    Exception("Async computation returned a null result"),
                    ListenableFutureWrappingObservableFuture.ObservableFutureFailureErrorCode.NULL_RESULT
                )
            }
        }
    }
}
