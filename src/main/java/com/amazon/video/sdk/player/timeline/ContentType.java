package com.amazon.video.sdk.player.timeline;

/**
 * On-demand content display hint.
 */
public enum ContentType {
  /**
   * Hint that marks a section as feature or advertisement.
   */
  FEATURE,
  ADVERTISEMENT
}
