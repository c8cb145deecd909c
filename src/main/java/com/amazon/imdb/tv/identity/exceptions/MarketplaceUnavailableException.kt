/*
 * Exception for an unavailable marketplace, created only from a message text.
 */
package com.amazon.imdb.tv.identity.exceptions

class MarketplaceUnavailableException(message: String) : Exception(message)
