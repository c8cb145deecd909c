package com.amazon.video.sdk.player.playlist;

/**
 * Interface definition for a callback to be invoked when an {@link PlaylistEvent} occurs.
 */
public interface PlaylistEventListener<T extends PlaylistEvent> {
  /**
   * Called when a {@link PlaylistEvent} occurs.
   *
   * @param playlistEvent an Event object containing information about the event.
   */
  void on(T playlistEvent);
}
