/*
 * Exception for unavailable cookies, created from either a message or a wrapped cause.
 */
package com.amazon.imdb.tv.identity.exceptions

class CookiesUnavailableException : Exception {
    constructor(message: String) : super(message)
    constructor(throwable: Throwable) : super(throwable)
}
