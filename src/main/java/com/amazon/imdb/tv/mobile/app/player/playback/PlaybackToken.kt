package com.amazon.imdb.tv.mobile.app.player.playback

/**
 * PlaybackToken holds the playback token and its expiry.
 */
data class PlaybackToken(
    internal val token: String,
    internal val expiry: Long
)
