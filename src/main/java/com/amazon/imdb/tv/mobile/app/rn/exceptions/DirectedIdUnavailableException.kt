/*
 * Provides a message-only Exception subclass with no extra fields or cause.
 */
package com.amazon.imdb.tv.mobile.app.rn.exceptions

class DirectedIdUnavailableException(message: String) : Exception(message)
