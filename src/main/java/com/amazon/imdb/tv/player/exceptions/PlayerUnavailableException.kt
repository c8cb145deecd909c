package com.amazon.imdb.tv.player.exceptions

/**
 * Exception indicating that the Player is not available.
 */
public class PlayerUnavailableException(message: String) : Exception(message)
