/*
 * Exposes a player's audio and timed-text stream groups, and lets a caller choose which stream of
 * each kind is active.
 */
package com.amazon.video.sdk.stream;

import com.amazon.video.sdk.Feature;

/**
 * Stream feature interface.
 */
public interface StreamFeature extends Feature {
  AudioStreamGroup getAudioStreams();

  void selectActiveAudioStream(AudioStream audioStream);

  TimedTextStreamGroup getTimedTextStreams();

  void selectActiveTimedTextStream(TimedTextStream timedTextStream);
}
