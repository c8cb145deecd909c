/*
 * Playback state or action reported by update-stream requests.
 */
package com.amazon.imdb.tv.network.api.okhttp;

public enum UpdateStreamEventType {
  START,
  PLAY,
  STOP,
  PAUSE
}
