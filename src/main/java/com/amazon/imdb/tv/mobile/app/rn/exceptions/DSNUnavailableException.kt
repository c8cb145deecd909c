/*
 * Defines a plain Exception subclass that carries only a caller-supplied message.
 */
package com.amazon.imdb.tv.mobile.app.rn.exceptions

class DSNUnavailableException(message: String) : Exception(message)
