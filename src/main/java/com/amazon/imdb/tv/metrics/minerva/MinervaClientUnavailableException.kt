/*
 * Thrown when a Minerva client is missing; it carries either a message or a cause.
 */
package com.amazon.imdb.tv.metrics.minerva

internal class MinervaClientUnavailableException : Exception {
    constructor(message: String) : super(message)
    constructor(throwable: Throwable) : super(throwable)
}
