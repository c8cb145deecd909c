/*
 * Lists the named colors that can be chosen for subtitle characters.
 */
package com.amazon.video.sdk.stream;

/**
 * Characters color.
 */
public enum TimedTextColor {
  WHITE,
  BLACK,
  RED,
  GREEN,
  BLUE,
  YELLOW,
  MAGENTA,
  CYAN
}
