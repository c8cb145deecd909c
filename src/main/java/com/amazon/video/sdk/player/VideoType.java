package com.amazon.video.sdk.player;

import com.amazon.video.sdk.player.timeline.TimeUnit;

/**
 * Video type.
 */
public enum VideoType {
  VOD(TimeUnit.CONTENT_MILLIS),
  Trailer(TimeUnit.CONTENT_MILLIS),
  /**
   * Live positions are epoch-based, while VOD and Trailer use content-relative milliseconds.
   */
  Live(TimeUnit.EPOCH_MILLIS);

  /**
   * timeUnit
   *
   * Expected {@link TimeUnit} for a given type of video.
   */
  public final TimeUnit timeUnit;

  private VideoType(final TimeUnit value) {
    timeUnit = value;
  }

  /**
   * True only for Live.
   */
  public final boolean isLive() {
    return this == VideoType.Live;
  }
}
