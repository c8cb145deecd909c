/*
 * PlaybackFragment starts playback on SUCCESS and shows an error on FAILED.
 */
package com.amazon.imdb.tv.mobile.app.player.sdk

/**
 * Where the background start-up of the player SDK stands.
 */
enum class PlayerSdkInitializationStatus {
    NOT_STARTED, STARTED, SUCCESS, FAILED
}
