package com.amazon.imdb.tv.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RetryUtilsTest {
    /** Once the retries are used up, the last failure is thrown when rethrowException is set and swallowed when it is not. */
    @Test
    fun lastFailureIsRethrownOnlyWhenRethrowExceptionIsSet() {
        var attempts = 0
        assertThrows(IllegalStateException::class.java) {
            RetryUtils.retry(1, { attempts++; throw IllegalStateException("down") }, rethrowException = true)
        }
        RetryUtils.retry(1, { attempts++; throw IllegalStateException("down") }, rethrowException = false)
        assertEquals(4, attempts)
    }
}
