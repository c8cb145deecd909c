/*
 * Read-only Playlist view over a live list of content configs, with equality based on that list's
 * contents.
 */
package com.amazon.video.sdk.player.playlist

import com.amazon.video.sdk.player.ContentConfig
import com.google.common.collect.ImmutableList

/**
 * Implementation for [Playlist]
 */
internal class PlaylistImpl(private val playlistItems: List<ContentConfig>) : Playlist {
    /**
     * Each read makes a new immutable snapshot, so callers cannot change the backing list through
     * it.
     */
    override val items: List<ContentConfig>
        get() = ImmutableList.copyOf(playlistItems)

    /**
     * Two instances are equal when their backing lists hold equal items in the same order.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PlaylistImpl) return false

        if (playlistItems != other.playlistItems) return false

        return true
    }

    override fun hashCode(): Int {
        return playlistItems.hashCode()
    }

    override fun toString(): String {
        return "PlaylistImpl(playlistItems=$playlistItems)"
    }
}
