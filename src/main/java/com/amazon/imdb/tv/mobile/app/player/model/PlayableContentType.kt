/*
 * PlaybackFragment treats LINEAR as a channel stream, others as on-demand.
 */
package com.amazon.imdb.tv.mobile.app.player.model

/**
 * What kind of title the player is asked to play.
 */
enum class PlayableContentType {
    MOVIE, EPISODE, LINEAR
}
