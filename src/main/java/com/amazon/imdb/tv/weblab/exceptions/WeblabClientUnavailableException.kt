/*
 * Signals a weblab client that is missing or failed to update.
 */
package com.amazon.imdb.tv.weblab.exceptions

class WeblabClientUnavailableException(message: String) : Exception(message)
