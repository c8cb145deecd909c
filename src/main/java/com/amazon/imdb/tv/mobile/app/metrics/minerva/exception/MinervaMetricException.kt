/*
 * Generic Minerva reporting exception, built from a message or a cause.
 */
package com.amazon.imdb.tv.mobile.app.metrics.minerva.exception

internal class MinervaMetricException : Exception {
    constructor(message: String) : super(message)
    constructor(throwable: Throwable) : super(throwable)
}
