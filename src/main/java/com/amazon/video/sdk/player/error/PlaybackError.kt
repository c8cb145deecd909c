package com.amazon.video.sdk.player.error

/**
 * Interface to represent known player errors.
 */
interface PlaybackError {
    /**
     * Error code
     */
    val errorCode: Int

    /**
     * Error description: string resource id of the error description.
     */
    val errorDescription: Int

    /**
     * Error message about what happened: string resource id of the error message.
     */
    val errorMessage: Int
}
