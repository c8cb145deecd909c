package com.amazon.video.sdk

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * [Future] which wraps a [ListenableFuture]. It also binds an [ObservableFutureCallback]
 * which is notified based on the state of the [ListenableFuture].
 */
public class ListenableFutureWrappingObservableFuture(
    public val listenableFuture: ListenableFuture<Any>
) : ObservableFuture {
    // callback notified with the result or failure of the backing [ListenableFuture]
    public lateinit var observableFutureCallback: ObservableFutureCallback
    /**
     * Shared with the adapter, which flips it on the first response so only one success or failure
     * is delivered.
     */
    var callbackResponseSent = AtomicBoolean(false)

    override fun addListener(callback: ObservableFutureCallback, executor: Executor) {
        observableFutureCallback = callback
        Futures.addCallback(listenableFuture, ObservableFutureCallbackAdapter(this), executor)
    }

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean =
        listenableFuture.cancel(mayInterruptIfRunning)

    /**
     * A null result throws NullPointerException here, whereas the callback path reports it as
     * NULL_RESULT.
     */
    override fun get(): Any = listenableFuture.get()!!

    override fun isCancelled(): Boolean = listenableFuture.isCancelled

    override fun isDone(): Boolean = listenableFuture.isDone

    override fun get(timeout: Long, unit: TimeUnit): Any =
        listenableFuture.get(timeout, unit)!!

    /** Error codes that represent the different failure reasons. */
    public enum class ObservableFutureFailureErrorCode : FailureErrorCode {
        NULL_RESULT,
        UNEXPECTED_EXCEPTION;

        /**
         * The code string is the constant's name, such as "NULL_RESULT".
         */
        override fun errorCode(): String {
            return this.name
        }
    }
}
