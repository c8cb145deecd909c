package com.amazon.imdb.tv.logging

/**
 * Built on first use, named after the receiver's runtime class.
 */
fun Any.piiAwareLogger(): Lazy<PIIAwareLoggerDelegate> = lazy { PIIAwareLoggerDelegate(javaClass) }

/**
 * The same logger for [owner], for callers that name their owner.
 */
@JvmName("piiAwareLoggerOf")
fun piiAwareLogger(owner: Any): Lazy<PIIAwareLoggerDelegate> = owner.piiAwareLogger()
