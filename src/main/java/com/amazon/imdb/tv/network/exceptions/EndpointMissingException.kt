/*
 * Plain exception type whose only content is the caller-supplied message.
 */
package com.amazon.imdb.tv.network.exceptions

internal class EndpointMissingException(message: String) : Exception(message)
