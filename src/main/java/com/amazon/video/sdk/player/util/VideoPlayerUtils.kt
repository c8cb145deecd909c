package com.amazon.video.sdk.player.util

/**
 * Helpers for the player's video player; the player holds one.
 */
class VideoPlayerUtils
