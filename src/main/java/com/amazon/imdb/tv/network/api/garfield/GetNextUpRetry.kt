/*
 * Turns GetNextUp's retryWhen into a callable predicate for Flow.retry.
 */
package com.amazon.imdb.tv.network.api.garfield

class GetNextUpRetry(private val nextUp: GetNextUp) {

    suspend operator fun invoke(cause: Throwable): Boolean = nextUp.retryWhen(cause)
}
