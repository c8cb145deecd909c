/*
 * Names the time bases that a timeline value can be measured in.
 */
package com.amazon.video.sdk.player.timeline;

/**
 * Time units.
 */
public enum TimeUnit {
  EPOCH_MILLIS("EpochMillis"),
  CONTENT_MILLIS("ContentMillis"),
  ENCODE_MILLIS("EncodeMillis");

  private TimeUnit(String description) { }
}
