/*
 * Holds one title's id, description, playback content type and an optional, untyped map of images.
 */
package com.amazon.imdb.tv.mobile.app.foscards.librarycards.model

import com.amazon.imdb.tv.PlaybackContentType

data class TitleCard(
  val contentId: String,
  val contentDescription: String,
  val contentType: PlaybackContentType,
  val images: LinkedHashMap<*, *>?
)
