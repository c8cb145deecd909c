/*
 * Holds what playback needs about one title, with optional credits and linear-window times.
 */
package com.amazon.imdb.tv

data class PlaybackContent(
    val contentId: TitleId,
    val contentType: PlaybackContentType,
    val endCreditsTime: Long?,
    val linearStartTime: Long?,
    val linearEndTime: Long?
)
