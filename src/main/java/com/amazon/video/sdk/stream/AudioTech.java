package com.amazon.video.sdk.stream;

/**
 * Audio technologies are commercial names of audio codecs.
 */
public enum AudioTech {
  /**
   * Commercial audio names, not codec identifiers.
   */
  STEREO,
  SURROUND,
  SPATIAL
}
