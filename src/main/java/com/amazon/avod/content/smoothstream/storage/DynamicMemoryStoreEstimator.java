/*
 * Estimates how many megabytes of native memory a session needs for its media. The constructor
 * reads the session's future and past streaming buffer durations, plus the buffer duration needed
 * to start playback when continuous-play preinit is enabled, and fixes their sum in fields.
 * getNativeMemoryAllocationMinInMegabytes combines that duration with the highest video bitrate
 * the session may use and adds a configured audio amount.
 */
package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.DynamicMemoryStoreConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamper;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.playbackclient.config.PlaybackConfig;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class DynamicMemoryStoreEstimator {
    public final ContentSessionContext mContentSessionContext;
    public final MediaQualityConfig mMediaQualityConfig;
    public final SmoothStreamingPlaybackConfig mPlaybackConfig;
    public final DynamicMemoryStoreConfig mDynamicMemoryStoreConfig;
    public final PlaybackConfig mConfig;

    public final int mMaxFrontAndBackBufferSizeSeconds;
    public final int mContinuousPlayPreinitBufferSizeSeconds;
    public final QualityLevelClamper mClamper;

    public final String mVideoFourCC;

    public DynamicMemoryStoreEstimator(@Nonnull final ContentSessionContext contentSessionContext,
                                       @Nonnull final MediaQualityConfig mediaQualityConfig,
                                       @Nonnull final SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig,
                                       @Nonnull final DynamicMemoryStoreConfig dynamicMemoryStoreConfig,
                                       @Nonnull final PlaybackConfig playbackConfig) {
        mContentSessionContext = Preconditions.checkNotNull(contentSessionContext, "contentSessionContext");
        // Read once at construction; this FourCC of the selected video stream is later passed to
        // the bitrate cap lookup.
        mVideoFourCC = contentSessionContext.mStreamSelections.mVideoStream.getFourCC();
        mMediaQualityConfig = Preconditions.checkNotNull(mediaQualityConfig, "mediaQualityConfig");
        mPlaybackConfig = Preconditions.checkNotNull(smoothStreamingPlaybackConfig, "smoothStreamingPlaybackConfig");
        mDynamicMemoryStoreConfig = Preconditions.checkNotNull(dynamicMemoryStoreConfig, "dynamicMemoryStoreConfig");
        mConfig = Preconditions.checkNotNull(playbackConfig, "playbackConfig");

        final int streamingFutureBufferSizeSeconds = TimeSpan.fromSeconds(
                contentSessionContext.mConfig.getStreamingFutureBufferSizeSeconds(
                        contentSessionContext.mHeuristics)).getTotalSeconds();
        final int streamingPastBufferSizeSeconds = TimeSpan.fromSeconds(
                contentSessionContext.mConfig.getStreamingPastBufferSizeSeconds(
                        contentSessionContext.mHeuristics)).getTotalSeconds();
        // The window covers both retained directions; for example, 60 future seconds plus 30 past
        // seconds gives 90.
        mMaxFrontAndBackBufferSizeSeconds = streamingFutureBufferSizeSeconds + streamingPastBufferSizeSeconds;
        // Zero when preinit is disabled, so the playback-start duration only widens the window
        // when the flag is on.
        mContinuousPlayPreinitBufferSizeSeconds = playbackConfig.mIsContinuousPlayPreinitEnabled.getValue().booleanValue() ?
                contentSessionContext.mRequiredBufferDurationForPlaybackStart.getTotalSeconds() : 0;

        // Only the clamper reference is kept, so its upper video quality is read each time an
        // estimate is made.
        mClamper = mContentSessionContext.mClamper;
    }

    /**
     * Estimate the amount of memory to allocate based on highest bitrate in manifest and max retained buffer duration
     */
    public int getNativeMemoryAllocationMinInMegabytes() {
        final QualityLevel maxVideoQualityLevel = mContentSessionContext.mManifest.getHighestVideoQualityLevel();
        // When the manifest has no video quality level, the configured minimum is returned
        // unchanged.
        if (maxVideoQualityLevel == null) {
            return mPlaybackConfig.getNativeMemoryAllocationMinInMegabytes();
        }
        final int maxVideoBitrateInManifest = maxVideoQualityLevel.getBitrate();
        final MediaQuality videoStreamingCap = mContentSessionContext.mState.mMediaQuality;
        final int maxVideoBitrateAllowed =
            mMediaQualityConfig.getVideoStreamingBitrateCap(videoStreamingCap,
                    mContentSessionContext.getMaxResolution(), mVideoFourCC);
        final int maxBitrateAllowedByClamp = mClamper.mUpperVideoQuality.getBitrate();

        final long maxVideoBitrate;
        // Both branches yield the smallest of the manifest maximum, the streaming cap and the
        // clamp ceiling. For example, manifest 6000000, cap 4000000 and clamp 5000000 take the
        // else branch and give 4000000.
        if (maxVideoBitrateInManifest <= maxVideoBitrateAllowed) {
            maxVideoBitrate = Math.min(maxVideoBitrateInManifest, maxBitrateAllowedByClamp);
        } else {
            maxVideoBitrate = Math.min(maxVideoBitrateAllowed, maxBitrateAllowedByClamp);
        }

        final long dataRate = maxVideoBitrate;
        final int					maxlatencySecs					= (
            mMaxFrontAndBackBufferSizeSeconds + mContinuousPlayPreinitBufferSizeSeconds
        );

        // Bitrate times seconds in long arithmetic; 4000000 over 100 seconds gives 400000000,
        // which DataUnit converts from bits to megabytes before the int cast.
        final long bufferByteSize = dataRate * maxlatencySecs;
        final int bufferBitSize = (int)DataUnit.BITS.toMegaBytes(bufferByteSize);

        // Audio is not estimated from bitrates; a fixed configured amount is added to the video
        // figure.
        return bufferBitSize + mDynamicMemoryStoreConfig.getNativeMemoryAllocationForAudioInMegabytes();
    }

}
