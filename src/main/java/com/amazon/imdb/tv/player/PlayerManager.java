package com.amazon.imdb.tv.player;

import android.view.ViewGroup;

import com.amazon.avod.content.urlvending.EPrivacyConsentData;
import com.amazon.imdb.tv.TitleId;
import com.amazon.imdb.tv.player.callback.PlayerSdkInitializationListener;
import com.amazon.imdb.tv.player.exceptions.PlayerSDKNotReadyException;
import com.amazon.imdb.tv.player.exceptions.PlayerUnavailableException;
import com.amazon.imdb.tv.player.listener.PlayerListener;
import com.amazon.imdb.tv.player.model.AudioStreamOption;
import com.amazon.imdb.tv.player.model.SubtitleOption;
import com.amazon.video.sdk.AdConfigProvider;
import com.amazon.video.sdk.player.ContentState;
import com.amazon.video.sdk.player.PlayerConfig;
import com.amazon.video.sdk.player.VideoType;

import java.util.List;

/** Entry point for the player, allowing other modules to make streaming requests to the player */
public interface PlayerManager {

  /**
   * Initializes the Player SDK.
   *
   * @param adConfigProvider {@link AdConfigProvider} used to configure ads
   * @param playerSdkInitializationListener the listener to be called when Player SDK is initialized
   */
  void initializePlayerSDK(
      PlayerSdkInitializationListener playerSdkInitializationListener,
      AdConfigProvider adConfigProvider);

  /**
   * If an issue occurred while initializing the Player, it will throw a {@link
   * PlayerSDKNotReadyException}
   *
   * @param playerConfig the configuration to initialize Player
   */
  void initializePlayer(PlayerConfig playerConfig) throws PlayerSDKNotReadyException;

  /**
   * Uses the [VideoPlayer] to make a Load request for the video represented by the titleId and
   * videoType
   *
   * @param titleId the titleId for the media being played
   * @param playheadPosition the initial startPoint for the video
   * @param videoType the type of video for determining the content request type
   * @param videoSessionId an id to correlate events and track data for a singular load/start
   *     request
   */
  void start(
      ViewGroup surfaceView,
      TitleId titleId,
      long playheadPosition,
      VideoType videoType,
      String videoSessionId,
      EPrivacyConsentData ePrivacyConsentData)
      throws PlayerUnavailableException;

  /**
   * Takes the same arguments as start: the surface view, titleId, starting playhead position,
   * video type, session id used to correlate events, and consent data. Like the other playback
   * calls it declares PlayerUnavailableException. cacheContent and clearCache declare
   * PlayerSDKNotReadyException instead, so callers handling load must catch the player exception
   * rather than the SDK one.
   */
  void load(
      ViewGroup surfaceView,
      TitleId titleId,
      long playheadPosition,
      VideoType videoType,
      String videoSessionId,
      EPrivacyConsentData ePrivacyConsentData)
      throws PlayerUnavailableException;

  /** Calls on [VideoPlayer] to resume playback of loaded video asset */
  void play() throws PlayerUnavailableException;

  /** Calls on [VideoPlayer] to pause playback of loaded video asset */
  void pause() throws PlayerUnavailableException;

  /** Calls on [VideoPlayer] to destroy player session */
  void destroy() throws PlayerUnavailableException;

  /** Calls on [VideoPlayer] to unload playback resources */
  void unload() throws PlayerUnavailableException;

  /** Uses [VideoPlayer] to seek to a position for a video asset */
  void seek(long playheadPosition) throws PlayerUnavailableException;

  /**
   * Allows clients of the [PlayerManager] to get location for playhead within video asset
   *
   * @return a location for the playhead position within a video asset
   */
  long getCurrentPosition() throws PlayerUnavailableException;

  /** Allows clients of the [PlayerManager] to get information on video readiness */
  ContentState getCurrentContentState() throws PlayerUnavailableException;

  /** Allows clients of the [PlayerManager] to get information on player activity */
  boolean isPlaying() throws PlayerUnavailableException;

  /** Allows clients of [PlayerManager] to subscribe for updates on player data */
  void subscribePlayerListener(PlayerListener playerListener) throws PlayerUnavailableException;

  /**
   * Allows clients of [PlayerManager] to unsubscribe from updates on player data
   *
   * @param playerListener the [PlayerListener] to remove from listening for player updates
   */
  void unsubscribePlayerListener(PlayerListener playerListener) throws PlayerUnavailableException;
  /**
   * Allows clients of the [PlayerManager] to get audio streams available for the video asset
   *
   * @return List<AudioStreamOption> all available audio streams in the video asset
   */
  List<AudioStreamOption> getAudioStreams() throws PlayerUnavailableException;

  /**
   * Allows clients of the [PlayerManager] to resolve the active audio stream option for a video
   * asset
   *
   * @return the ID of the current audio stream option active in the video asset
   */
  String getActiveAudioStreamId() throws PlayerUnavailableException;

  /**
   * Changes the active audio stream. Counterpart of getAudioStreams, which lists the options, and
   * getActiveAudioStreamId, which reports the current one. Like every playback call here it
   * declares PlayerUnavailableException, so callers must catch or propagate it.
   */
  void setAudioStream(AudioStreamOption audioStream) throws PlayerUnavailableException;

  /**
   * Allows clients of the [PlayerManager] to get subtitle streams available for the video asset
   *
   * @return List<SubtitleOption> all available subtitles in the video asset
   */
  List<SubtitleOption> getSubtitles() throws PlayerUnavailableException;

  /**
   * Allows clients of the [PlayerManager] to resolve the active subtitle option for a video asset
   *
   * @return the ID of the currently selected subtitle option
   */
  String getActiveSubtitleId() throws PlayerUnavailableException;

  /** Allows clients of the [PlayerManager] to change the selected subtitle */
  void setSubtitle(SubtitleOption subtitle) throws PlayerUnavailableException;

  /** Used to check the capability of the device for Video Track Recreation. */
  boolean isVideoTrackRecreationSupported() throws PlayerUnavailableException;

  /**
   * Sets the player volume.
   *
   * @param volume the new volume to set
   */
  void setVolume(float volume) throws PlayerUnavailableException;

  /**
   * Caches content for later playback.
   *
   * @param titleId the titleId for the media being played
   * @param playheadPosition the initial startPoint for the video
   * @param videoType the type of video for determining the content request type
   * @param videoSessionId an id to correlate events and track data for a singular load/start
   *     request
   */
  void cacheContent(
      TitleId titleId, long playheadPosition, VideoType videoType, String videoSessionId)
      throws PlayerSDKNotReadyException;

  /** Wipes the player cache of all previously cached content. */
  void clearCache() throws PlayerSDKNotReadyException;
}
