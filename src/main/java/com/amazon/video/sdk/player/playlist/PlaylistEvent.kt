/*
 * A closed set of playlist notifications: the playlist being replaced, the current item moving
 * (with both new and previous item), and an error tied to optional content. As data classes,
 * events compare by value.
 */
package com.amazon.video.sdk.player.playlist

import com.amazon.video.sdk.player.ContentConfig
import com.amazon.video.sdk.player.error.PlaybackError

/**
 * Playlist events
 */
sealed class PlaylistEvent {
  data class PlaylistChange constructor(val playlist: Playlist): PlaylistEvent()
  data class CurrentItemChange constructor(val currentItemIndex: Int?, val currentItem: ContentConfig?, val previousItem: ContentConfig?): PlaylistEvent()
  data class PlaylistError constructor(val content: ContentConfig?, val error: PlaybackError): PlaylistEvent()
}
