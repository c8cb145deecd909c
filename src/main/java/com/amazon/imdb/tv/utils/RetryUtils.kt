package com.amazon.imdb.tv.utils

object RetryUtils {

    /**
     *  Runs [block], retrying it up to [retries] more times when it throws.
     *  [catchBlock] receives every failure and [finallyBlock] runs after every attempt.
     *  Once the retries are used up the last exception is thrown again when [rethrowException]
     *  is set, as it is by default, and swallowed otherwise.
     * */
    inline fun retry(
            retries: Int,
            block: () -> Unit,
            exceptionTypes: List<Class<out Throwable>> = listOf(),
            catchBlock: (Exception) -> Unit = {},
            finallyBlock: () -> Unit = {},
            rethrowException: Boolean = true
    ) {
        // Counts failures. With retries = 2 the block runs at most 3 times, and retries of 0 or
        // less allow only one attempt.
        var attemptCount = 0
        do {
            // Only Exception is caught, so an Error ends the loop on its first occurrence, after
            // finallyBlock has run.
            try {
                block.invoke()
                // Leaving through break still runs the finally block, so finallyBlock also follows
                // the successful attempt.
                break
            } catch (exception: Exception) {
                // catchBlock also sees the last failure, before it is swallowed or rethrown.
                catchBlock(exception)
                attemptCount++
                if (attemptCount > retries) {
                    if (rethrowException) throw exception else return
                }
            } finally {
                finallyBlock.invoke()
            }
        } while (true)
    }
}
