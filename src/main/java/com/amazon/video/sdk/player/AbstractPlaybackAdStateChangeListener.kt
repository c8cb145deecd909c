/*
 * Every ad state callback returns at once; being a Kotlin object with no state, one instance
 * serves every listener that delegates here.
 */
package com.amazon.video.sdk.player

import com.amazon.avod.playback.PlaybackAdStateChangeListener

/**
 * Stateless no-op listener, delegated to by listeners that handle only some ad state changes.
 */
object AbstractPlaybackAdStateChangeListener : PlaybackAdStateChangeListener {
    override fun onAdPlaybackCompleted() { }
    override fun onAdPlaybackLoaded() { }
    override fun onAdPlaybackPaused() { }
    override fun onAdPlaybackPlaying() { }
}
