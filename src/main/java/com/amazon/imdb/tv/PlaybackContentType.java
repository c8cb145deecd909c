package com.amazon.imdb.tv;

/**
 * Two playback content kinds, VOD and LINEAR, with no data attached.
 */
public enum PlaybackContentType {
  VOD,
  LINEAR,
}
