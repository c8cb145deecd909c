package com.amazon.avod.playback.sye;

import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.playback.sye.listeners.VideoTracksHolder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.SyeConfig;
import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.video.ISyeVideoTrack;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Applies multiple caps on the available bitrates.
 */
public class BitrateFilter {
    public final VideoTracksHolder mVideoTracksHolder;
    public final MediaQualityConfig mMediaQualityConfig;
    public final SyeConfig mSyeConfig;

    /**
     * Bitrate cap from the control plane. 0 means no cap.
     */
    public final int mControlPlaneBitrateCap;

    /**
     * Resolution band of the maximum display (width, height) for High Frame Rate playback.
     */
    public final VideoResolution.ResolutionBand mHighFrameRateResolutionCap;

    /**
     * The long is narrowed to int before clamping, so negative values, and any that wrap to
     * negative, become 0, meaning no cap.
     */
    public BitrateFilter(@Nonnull final VideoTracksHolder videoTracksHolder, final long controlPlaneBitrateCap) {
        final MediaQualityConfig mediaQualityConfig = MediaQualityConfig.INSTANCE;
        final SyeConfig syeConfig = SyeConfig.SingletonHolder.INSTANCE;
        mVideoTracksHolder = Preconditions.checkNotNull(videoTracksHolder, "videoTracksHolder");
        mMediaQualityConfig = Preconditions.checkNotNull(mediaQualityConfig, "mediaQualityConfig");
        mSyeConfig = Preconditions.checkNotNull(syeConfig, "syeConfig");
        mControlPlaneBitrateCap = Math.max(0, (int)controlPlaneBitrateCap);
        // The cap is computed once, from the configured maximum display size for High Frame Rate
        // playback.
        mHighFrameRateResolutionCap = new VideoResolution(mSyeConfig.getMaxHFRDisplayWidth(), mSyeConfig.getMaxHFRDisplayHeight(), -1.0).getResolutionBand();
    }

    /**
     * Gets the current maximum bitrate allowed.
     * <br>
     * This method must be called after some SYE tracks are available.
     *
     * @return Current maximum bitrate allowed
     * @throws NullPointerException if called before session is prepared
     * @throws IllegalStateException if there are no video tracks
     */
    public int getMaxBitrate() {
        final VideoResolution.ResolutionBand highFrameRateResolutionCap = mHighFrameRateResolutionCap;

        final List<ISyeVideoTrack> allVideoTracks = mVideoTracksHolder.getSortedVideoTracks();
        Preconditions.checkNotNull(allVideoTracks, "This method must be called after session is prepared");
        Preconditions.checkState(!allVideoTracks.isEmpty(), "This method must be called after session is prepared");

        // The band's minimum width and height are the limits, so a track is rejected when it
        // exceeds the band's lower bound.
        final int maxContentWidth = highFrameRateResolutionCap.getMinWidth();
        final int maxContentHeight = highFrameRateResolutionCap.getMinHeight();

        // Last track (in sorted order) that fits within the High Frame Rate resolution cap
        ISyeVideoTrack top = allVideoTracks.get(0);
        // If no track fits, the first track in sorted order stays selected, so a bitrate is always
        // found.
        for (ISyeVideoTrack track : allVideoTracks) {
            if (track.getWidth() <= maxContentWidth && track.getHeight() <= maxContentHeight) {
                top = track;
            }
        }

        final int resolutionBasedMaxHFRBitrate = top.getBitrate();

        // The hardware cap comes from the configured maximum content size, combined with the track
        // codec.
        final VideoResolution maximumHardwareResolution = new VideoResolution(mSyeConfig.getMaxContentWidth(),
                mSyeConfig.getMaxContentHeight(), -1.0);

        final int mediaQualityBasedMaxBitrate =
                mMediaQualityConfig.getVideoStreamingBitrateCap(null, maximumHardwareResolution,
                        mVideoTracksHolder.getCodecFourCc());


        DLog.logf("SyeBitrateFilter ResolutionBasedMaxBitrate %s", resolutionBasedMaxHFRBitrate);
        DLog.logf("SyeBitrateFilter MediaQualityBasedMaxBitrate %s", mediaQualityBasedMaxBitrate);

        // The result is the smallest of the caps. The control plane cap applies only when it is
        // nonzero. Example: 8000, 6000 and 5000 give 5000.
        if (mControlPlaneBitrateCap == 0) {
            return Math.min(resolutionBasedMaxHFRBitrate, mediaQualityBasedMaxBitrate);
        } else {
            DLog.logf("SyeBitrateFilter ControlPlaneBitrateCap %s", mControlPlaneBitrateCap);
            return Math.min(resolutionBasedMaxHFRBitrate, Math.min(mediaQualityBasedMaxBitrate, mControlPlaneBitrateCap));
        }
    }
}
