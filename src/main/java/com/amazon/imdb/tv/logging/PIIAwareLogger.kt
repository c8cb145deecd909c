package com.amazon.imdb.tv.logging

/**
 * Built on first use, named after the receiver's runtime class.
 */
fun Any.piiAwareLogger(): Lazy<PIIAwareLoggerDelegate> = lazy { PIIAwareLoggerDelegate(javaClass) }
