package com.amazon.imdb.tv.player.exceptions

/**
 * Exception indicating that the Player SDK is not ready.
 */
public class PlayerSDKNotReadyException(message: String) : Exception(message)
