package com.amazon.video.sdk.player

/**
 * Listener of [PlayerEvent.PlaybackStateChange] events.
 */
interface PlaybackStateChangeCallback : EventListener<PlayerEvent.PlaybackStateChange>
