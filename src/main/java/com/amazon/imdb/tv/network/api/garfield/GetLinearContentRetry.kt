package com.amazon.imdb.tv.network.api.garfield

class GetLinearContentRetry(private val linearContent: GetLinearContent) {

    /**
     * Uses linearContent's retryWhen, so that instance's growing delay is shared.
     */
    suspend operator fun invoke(cause: Throwable): Boolean = linearContent.retryWhen(cause)
}
