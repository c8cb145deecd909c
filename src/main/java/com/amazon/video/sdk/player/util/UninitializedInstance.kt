package com.amazon.video.sdk.player.util

/**
 * A placeholder that stands where a real instance is not in place yet.
 */
interface UninitializedInstance {
    /**
     * Message of the error raised when the placeholder is used.
     */
    val errorMessage: String
}
