/*
 * Lists the edge styles that subtitle characters can be drawn with.
 */
package com.amazon.video.sdk.stream;

/**
 * Character edge type.
 */
public enum TimedTextCharacterEdgeType {
  NONE,
  RAISED,
  DEPRESSED,
  UNIFORM,
  LEFT_DROP_SHADOW,
  RIGHT_DROP_SHADOW
}
