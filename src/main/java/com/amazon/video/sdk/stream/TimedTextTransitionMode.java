package com.amazon.video.sdk.stream;

/**
 * Defines the transition modes that can be used to render timedText.
 */
public enum TimedTextTransitionMode {
  /**
   * NONE is a selectable mode alongside the three named transitions.
   */
  NONE,
  POP_ON,
  ROLL_UP,
  PAINT_ON
}
