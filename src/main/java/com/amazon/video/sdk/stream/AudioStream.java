package com.amazon.video.sdk.stream;

/**
 * Interface for an audio stream.
 */
public interface AudioStream extends Stream<AudioVariant> {
  /**
   * A Stream whose variants are AudioVariant.
   */
  AudioType getType();

  String getLanguage();

  String getLabel();
}
