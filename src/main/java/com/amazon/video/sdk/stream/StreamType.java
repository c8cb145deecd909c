package com.amazon.video.sdk.stream;

/**
 * Types of streams.
 */
public enum StreamType {
  /**
   * Three stream kinds: audio, timed text and video.
   */
  Audio,
  TimedText,
  Video
}
