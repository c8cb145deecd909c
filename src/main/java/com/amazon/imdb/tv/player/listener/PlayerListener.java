/*
 * Receives player updates: content and playback state changes, time data, timeline changes and the
 * timeline ending. Clients register it through PlayerManager.subscribePlayerListener.
 */
package com.amazon.imdb.tv.player.listener;

import com.amazon.video.sdk.player.ContentState;
import com.amazon.video.sdk.player.PlaybackState;
import com.amazon.video.sdk.player.error.PlaybackError;
import com.amazon.video.sdk.player.timeline.TimeData;
import com.amazon.video.sdk.player.timeline.Timeline;

public interface PlayerListener {
  void onContentStateChange(ContentState contentState);

  void onPlaybackStateChange(PlaybackState playbackState);

  void onTimeDataChange(TimeData timeData);

  void onPlaybackError(PlaybackError playbackError);

  /**
   * Content errors arrive as the same PlaybackError type as playback errors, so only the method
   * called tells them apart.
   */
  void onContentError(PlaybackError contentError);

  void onTimelineChange(Timeline timelineChange);

  void onTimelineEnded();
}
