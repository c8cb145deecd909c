package com.amazon.video.sdk.stream;

/**
 * Defines the opacity values that can be used.
 */
public enum TimedTextOpacity {
  /**
   * Mirrored in TimedTextOpacityMapping as 0.5 and 1.0.
   */
  SEMITRANSPARENT,
  NORMAL
}
