package com.amazon.avod.playback;

import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.FailoverMode;
import com.amazon.avod.content.urlvending.FailoverType;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.playback.subtitles.SubtitlesListener;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

/**
 * Lets a playback experience control the playback, such as its audio, subtitles and video tracks.
 */
public interface PlaybackExperienceController {
  /**
   * Reports whether subtitles can be streamed in this playback; the subtitle download and listener
   * methods below act on that stream.
   */
  boolean isStreamingSubtitlesSupported();

  /**
   * Starts subtitle download for the provided language
   *
   * @param languageCode the language of the subtitles to download
   */
  void startSubtitleDownload(final String languageCode);

  /**
   * Stops subtitle download
   */
  void stopSubtitleDownload();

  /**
   * @param subtitlesListener {@link SubtitlesListener} object to be registered for subtitle callbacks
   */
  void registerSubtitleListener(
      final SubtitlesListener subtitlesListener
  );

  /**
   * @param subtitlesListener {@link SubtitlesListener} object that has been registered for subtitle callbacks
   */
  void deregisterSubtitleListener(
      final SubtitlesListener subtitlesListener
  );

  /**
   * Callback to notify player that subtitles have been delivered to listeners
   */
  void onSubtitlesCallbackComplete();

  /**
   * {@link PlaybackMediaEventReporters} used by the playback experience.
   */
  PlaybackMediaEventReporters getAloysiusReporter();

  /**
   * Gets the audio track Id.
   *
   * @return the audio track id.
   */
  Optional<String> getAudioTrackId();

  /**
   * @param trackId         the audio track to change to
   * @param format          what audioFormat to switch to
   * @param language
   * @param isInAppDownload
   */
  void changeAudio(
      final String trackId,
      final AudioFormat format,
      final String language,
      final boolean isInAppDownload
  );

  /**
   * @return list of audio languages in the current provider
   */
  Set<String> getAvailableAudioLanguages();

  /**
   * @return the metadata of the available audio tracks
   */
  ImmutableList<AudioTrackMetadata> getAudioTrackMetadataList() throws IllegalPlayerStateException;

  /**
   * @param audioStreamId The ID of the audio stream in question
   * @return the quality levels available for the given audio stream
   */
  Optional<List<QualityLevel>> getQualityLevelsForGivenAudioStream(final String audioStreamId) throws IllegalPlayerStateException;

  /**
   * @return Set of available subtitle language codes
   */
  Set<String> getAvailableSubtitleLanguageCodes();

  /**
   * @return the current video config.
   */
  public VideoConfig getVideoConfig() throws IllegalPlayerStateException;

  /**
   * @return the primary audio quality level.
   */
  public Optional<AudioQualityLevel> getPrimaryAudioQualityLevel() throws IllegalPlayerStateException;

  /**
   * The language of the audio track that is currently being played.
   */
  public Optional<String> getCurrentAudioLanguage();

  /**
   * @return information about the live event, if any
   */
  Optional<LiveEventInfo> getLiveEventInfo();

  /**
   * Defaults to false. setPlaybackSpeed defaults to doing nothing, so an implementation that
   * supports speed changes has to override both methods.
   */
  default public boolean isPlaybackSpeedAdjustmentSupported() {
    return false;
  }

  /**
   * @return Current zoom level.
   */
  public PlaybackZoomLevel getZoomLevel();

  /**
   * @param level Zoom level the player will switch to
   */
  public void setZoomLevel(final PlaybackZoomLevel level);

  /**
   * @param videoPlayerInBackground whether the video player is in the background
   */
  public void setVideoPlayerInBackground(final boolean videoPlayerInBackground);

  /**
   * @param restrictPlaybackToBufferedContent whether playback should be restricted to the content already buffered
   */
  void setRestrictPlaybackToBufferedContent(final boolean restrictPlaybackToBufferedContent);

  /**
   * Scales the playback volume; this does not affect system volume.
   * @param volume value to scale volume by, 1 for no scaling
   */
  public void scaleVolume(final float volume);

  /**
   * @param maxZigZagSpeed
   */
  public void setFailoverZigZagSpeed(int maxZigZagSpeed);

  /**
   * The default result is Integer.MAX_VALUE to indicate complete absence of bitrate cap.
   *
   * @return The desired bitrate cap in bits per second (bps)
   * @throws IllegalPlayerStateException
   */
  default public int getBitrateCapBps() throws IllegalPlayerStateException {
    // Integer.MAX_VALUE means there is no cap: every int bitrate, such as a 5,000,000 bps stream,
    // is at or below it.
    return Integer.MAX_VALUE;
  }

  /**
   * By default this is not supported and throws {@link UnsupportedOperationException}.
   *
   * @return The desired resolution cap
   * @throws IllegalPlayerStateException
   */
  default public QualityLevel getResolutionCap(final int videoBitrateBps) throws IllegalPlayerStateException {
    // The default throws an unchecked UnsupportedOperationException, not
    // IllegalPlayerStateException. Callers that rely on the default must catch it or avoid calling
    // this.
    throw new UnsupportedOperationException("getResolutionCap is not supported.");
  }

  /**
   * @return the start of the live time window in milliseconds
   */
  public long getLiveTimeWindowStartMillis();

  /**
   * @return the end of the live time window in milliseconds
   */
  public long getLiveTimeWindowEndMillis();

  /**
   * Whether the video track can be recreated on demand; not supported by default.
   */
  default public boolean isVideoTrackRecreationSupported() {
    // Defaults to false. Implementations that can recreate the video track must override this.
    return false;
  }

  /**
   * Lets a playback experience manually trigger a failover.
   */
  void manuallyTriggerFailover(final FailoverType failoverType, final FailoverMode failoverMode);

  /**
   * Overrides the video quality; does nothing by default.
   */
  default public void overrideVideoQuality(final QualityLevel qualityLevel) {
    // The default ignores the given level, including null. Implementations that honor quality
    // overrides must override this.
    return;
  }

  /**
   * Sets the playback speed; does nothing by default.
   * @param playbackSpeed the playback speed
   */
  default void setPlaybackSpeed(final float playbackSpeed) {}

}
