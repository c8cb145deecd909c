/*
 * Exception for an unavailable DSN, created only from a message text.
 */
package com.amazon.imdb.tv.identity.exceptions

class DSNUnavailableException(message: String) : Exception(message)
