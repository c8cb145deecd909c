package com.amazon.imdb.tv.identity.exceptions

/** An exception to indicate that PFM was tried to be fetched from MAP and could not be fetched */
class PreferredMarketplaceUnavailableException : Exception {
  constructor(message: String) : super(message)
  /**
   * Keeps the underlying MAP failure attached as this exception's cause.
   */
  constructor(throwable: Throwable) : super(throwable)
}
