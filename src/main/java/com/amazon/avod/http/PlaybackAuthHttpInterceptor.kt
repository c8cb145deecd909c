/*
 * Adds headers to every request before it executes: a retry counter taken from the request's
 * attempt count and, when a session context is present, every header the auth provider builds from
 * that context.
 */
package com.amazon.avod.http

import com.amazon.bolthttp.HttpInterceptor
import com.amazon.bolthttp.policy.NetworkContext
import com.google.common.base.Preconditions

/**
 * An HTTP interceptor carrying the playback auth provider and the session context.
 */
internal class PlaybackAuthHttpInterceptor(
        val authProvider: PlaybackAuthProvider,
        val sessionContext: Map<String, String>?) : HttpInterceptor {

    override fun beforeExecute(params: HttpInterceptor.Params, networkContext: NetworkContext) {
        Preconditions.checkNotNull(networkContext, "context")
        val headersBuilder = params.mHeaders.newBuilder()
        // The count is zero-based, so an attemptCount of 1 sends 0 and an attemptCount of 3 sends
        // 2.
        headersBuilder.set("x-retry-count", (networkContext.mRequestContext.attemptCount - 1).toString())
        if (sessionContext != null) {
            for ((key, value) in authProvider.getHeaders(sessionContext)) {
                headersBuilder.set(key, value)
            }
        }
        params.mHeaders = headersBuilder.build()
    }
}
