/*
 * Lists the broad kinds of playback error: player, content or playlist.
 */
package com.amazon.video.sdk.player.error;

/**
 * Error type.
 */
public enum ErrorType {
  PlayerError,
  ContentError,
  PlaylistError
}
