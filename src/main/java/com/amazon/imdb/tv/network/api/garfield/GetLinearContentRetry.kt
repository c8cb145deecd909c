package com.amazon.imdb.tv.network.api.garfield

class GetLinearContentRetry(private val content: GetLinearContent) {

    /**
     * Uses the content's retryWhen, so that instance's growing delay is shared.
     */
    suspend operator fun invoke(cause: Throwable): Boolean = content.retryWhen(cause)
}
