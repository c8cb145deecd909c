package com.amazon.video.sdk.stream;

/**
 * Size of font, value is relative to a standard size.
 */
public enum TimedTextFontSize {
  /**
   * Mirrored in TimedTextFontSizeMapping as multipliers.
   */
  SMALL,
  MEDIUM,
  LARGE,
  EXTRALARGE
}
