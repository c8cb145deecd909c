/*
 * Declares an Exception subclass whose only state is the message string.
 */
package com.amazon.imdb.tv.mobile.app.rn.exceptions

class DeviceTypeUnavailableException(message: String) : Exception(message)
