/*
 * Exception for an unavailable session id, created from either a message or a wrapped cause.
 */
package com.amazon.imdb.tv.identity.exceptions

class SessionIdUnavailableException : Exception {
    constructor(message: String) : super(message)
    constructor(throwable: Throwable) : super(throwable)
}
