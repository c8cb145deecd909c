package com.amazon.video.sdk.stream;

/**
 * Video stream variant.
 *
 *  Video stream variant defines minimum and maximum stream quality represented in video.
 */
public enum VideoVariant implements Variant {

  /**
   * Declared from lowest to highest quality, with SD as the fallback.
   */
  SD, HD, HD_1080, UHD
}
