/*
 * Exception for an unavailable username, created from either a message or a wrapped cause.
 */
package com.amazon.imdb.tv.identity.exceptions

class UsernameUnavailableException : Exception {
    constructor(message: String) : super(message)
    constructor(throwable: Throwable) : super(throwable)
}
