/*
 * Lists the two playback states a player reports: paused or playing.
 */
package com.amazon.video.sdk.player;

/**
 * Playback state
 */
public enum PlaybackState {
  Paused,
  Playing
}
