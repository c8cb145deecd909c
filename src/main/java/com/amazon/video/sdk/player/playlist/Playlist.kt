/*
 * Read-only list of the content configurations a player plays in sequence.
 */
package com.amazon.video.sdk.player.playlist

import com.amazon.video.sdk.player.ContentConfig

/**
 * The titles queued for playing, in order.
 */
interface Playlist {
    val items: List<ContentConfig>
}
