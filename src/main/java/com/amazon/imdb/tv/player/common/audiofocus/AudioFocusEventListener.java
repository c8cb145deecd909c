package com.amazon.imdb.tv.player.common.audiofocus;

/** Listener for changes of the application's audio focus state. */
public interface AudioFocusEventListener {
  /** Called when the client should duck (reduce volume) their audio. */
  void onDuckVolumeRequired();

  /** Called when the client should restore the volume to default level. */
  void onRestoreVolumeRequired();

  /** Called when the client must pause audio playback. */
  void onMustPausePlayback(boolean isTransientLoss);

  /** Called when the client must delay playback until audio focus is gained. */
  void onAudioFocusDelayed();

  /** Called when the client may resume playback. */
  void onMayResumePlayback();
}
