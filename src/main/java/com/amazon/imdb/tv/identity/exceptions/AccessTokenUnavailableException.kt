/*
 * Exception for an unavailable access token, created from either a message or a wrapped cause.
 */
package com.amazon.imdb.tv.identity.exceptions

class AccessTokenUnavailableException : Exception {
    constructor(message: String) : super(message)
    constructor(throwable: Throwable) : super(throwable)
}
