/*
 * Defines an Exception subclass that holds just the message it is given.
 */
package com.amazon.imdb.tv.mobile.app.rn.exceptions

class SignOutFailedException(message: String) : Exception(message)
