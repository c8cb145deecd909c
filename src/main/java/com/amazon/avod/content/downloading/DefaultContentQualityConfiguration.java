/*
 * Supplies the default audio and video quality levels when content downloading starts. Audio comes
 * straight from the session's per-stream selection map. Video computes a maximum bitrate from the
 * session type, the requested media quality, the maximum resolution and the stream's FourCC using
 * MediaQualityConfig, then asks the selected video stream for the closest quality level at its
 * consumption head within that bitrate and the largest listed resolution. Both config singletons
 * are captured in the constructor.
 */
package com.amazon.avod.content.downloading;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.StreamSelections;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfigurationBase;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

/**
 * Default configuration for content downloads
 */
public class DefaultContentQualityConfiguration extends DefaultQualityConfigurationBase {
    public final MediaQualityConfig mQualityConfig;
    public final SmoothStreamingPlaybackConfig mPlaybackConfig;

    public DefaultContentQualityConfiguration() {
        final MediaQualityConfig qualityConfig = MediaQualityConfig.INSTANCE;
        final SmoothStreamingPlaybackConfig playbackConfig = SmoothStreamingPlaybackConfig.INSTANCE;
        mQualityConfig = Preconditions.checkNotNull(qualityConfig, "qualityConfig");
        mPlaybackConfig = Preconditions.checkNotNull(playbackConfig, "playbackConfig");
    }

    @Override
    public AudioQualityLevel getAudioQuality(final ContentSessionContext sessionContext, final StreamIndex audioStreamIndex) {
        final StreamSelections streamSelections = sessionContext.mStreamSelections;
        Preconditions.checkNotNull(audioStreamIndex, "audioStreamIndex");
        // Throws IllegalStateException for a non-audio stream; a stream missing from the map
        // yields null.
        Preconditions.checkState(audioStreamIndex.isAudio(), "This method must be called only for audio streams.");
        return streamSelections.mAudioStreamIndexToAudioQualityLevelMap.get(audioStreamIndex);
    }

    @Override
    public VideoQualityLevel getVideoQuality(final ContentSessionContext sessionContext) {
        final ContentSessionType sessionType = sessionContext.mSessionType;
        final MediaQuality mediaQuality = sessionContext.mState.mMediaQuality;
        // Holds the video stream's FourCC, which is what the bitrate lookups below take as their
        // device id argument.
        final String deviceId = sessionContext.mStreamSelections.mVideoStream.getFourCC();
        final StreamIndex videoStreamIndex = sessionContext.mStreamSelections.mVideoStream;
        final VideoResolution maxResolution = sessionContext.getMaxResolution();

        int maxOfferedBitrateInBps;

        // Branches on the enum ordinal, so reordering ContentSessionType constants changes which
        // cap applies.
        switch (sessionType.ordinal()) {
            case 2:
            case 5:
                maxOfferedBitrateInBps = mQualityConfig.getVideoDownloadBitrateCap(mediaQuality, maxResolution, deviceId);
                break;
            case 4:
                // A null quality or resolution, or HIGHEST quality, means no caching cap.
                if (mediaQuality != null && mediaQuality != MediaQuality.HIGHEST && maxResolution != null) {
                    // Pick the caching bitrate map matching the video stream type
                    final int streamType = mQualityConfig.getVideoStreamType(deviceId).ordinal();
                    final ImmutableMap<VideoResolution.ResolutionBand, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>> cachingBitrateMap;
                    // The stream-type ordinal selects the map: 1 or 2 use the HEVC caching map, 3
                    // the AV1 map, and any other value the AVC map.
                    if (streamType == 1 || streamType == 2) {
                        cachingBitrateMap = mQualityConfig.mHevcCachingResolutionBitrateMap;
                    } else if (streamType == 3) {
                        cachingBitrateMap = mQualityConfig.mAv1CachingResolutionBitrateMap;
                    } else {
                        cachingBitrateMap = mQualityConfig.mAvcCachingResolutionBitrateMap;
                    }
                    maxOfferedBitrateInBps = mQualityConfig.getBitrate(mediaQuality,
                            mQualityConfig.getResolutionBitrateMap(maxResolution.getResolutionBand(), cachingBitrateMap));
                } else {
                    // No cap applies, use maximum available video bitrate
                    maxOfferedBitrateInBps = Integer.MAX_VALUE;
                }
                break;
            default:
                // Remaining session types start from the playback config's bitrate ceiling for an
                // empty buffer.
                maxOfferedBitrateInBps = mPlaybackConfig.getMaxVideoBitrateWhenBufferEmpty();
                break;
        }

        // Takes the last entry of the session's resolution array; an empty array throws
        // ArrayIndexOutOfBoundsException.
        final VideoResolution maximumResolutionSupported = sessionContext.mResolutions[sessionContext.mResolutions.length - 1];
        return videoStreamIndex.getClosestQualityLevelWithResolutionCap(
                sessionContext.mState.getConsumptionHead(videoStreamIndex.getIndex()),
                maxOfferedBitrateInBps,
                maximumResolutionSupported);
    }

}
