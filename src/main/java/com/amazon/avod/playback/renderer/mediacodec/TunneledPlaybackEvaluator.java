/*
 * Probes the video decoder once per mime type and caches the answer in the shared internal config;
 * later calls read the stored answer. A positive answer enables the tunneled feature on the
 * caller's video format, and the outcome is also recorded in DeviceResources. The audio check is
 * independent and only combines the tunneled flag with the audio mime type.
 */
package com.amazon.avod.playback.renderer.mediacodec;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.amazon.avod.media.playback.support.MediaCodecDeviceCapabilityDetector;
import com.amazon.avod.media.playback.support.MediaCodecInternalConfig;
import com.amazon.avod.media.playback.support.MediaCodecInternalConfig.CodecSupport;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.playback.capability.DeviceResources;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Decides whether an asset plays in tunneled mode: the device's decoder for the video mime type
 * must offer the tunneled playback feature. The result of the device analysis is stored per mime
 * type in {@link MediaCodecInternalConfig}, so each codec is analysed once.
 */
public class TunneledPlaybackEvaluator {
    private final MediaCodecDeviceCapabilityDetector mCapabilityDetector;
    private final DeviceResources mDeviceResources;
    private final MediaCodecInternalConfig mInternalConfig;

    public TunneledPlaybackEvaluator(@Nonnull final MediaCodecDeviceCapabilityDetector capabilityDetector,
            @Nonnull final DeviceResources deviceResources) {
        mCapabilityDetector = Preconditions.checkNotNull(capabilityDetector, "capabilityDetector");
        mDeviceResources = Preconditions.checkNotNull(deviceResources, "deviceResources");
        // Shared instance from getInstance, so the stored analysis is not tied to this evaluator.
        mInternalConfig = MediaCodecInternalConfig.getInstance();
    }

    /**
     * @return whether the asset plays tunneled; if so, the tunneled feature is switched on in the
     * video format.
     */
    public boolean evaluateTunneledPlaybackCapability(@Nonnull final VideoConfig videoConfig,
            @Nonnull final MediaFormat videoFormat) {
        Preconditions.checkNotNull(videoConfig, "videoConfig");
        // The mime type comes from the built format, not from the config's fourCC.
        final String mimeType = videoFormat.getString(MediaFormat.KEY_MIME);
        // When the config reports that no analysis is needed, the stored answer is used as is.
        if (mInternalConfig.shouldAnalyzeDeviceTunnelPlaybackSupport(mimeType)) {
            final MediaCodecInfo codecInfo = mCapabilityDetector.mCodecEnumerator.getSupportedCodec(mimeType);
            // No supporting codec counts as unsupported.
            final boolean isSupported = codecInfo != null && codecInfo.getCapabilitiesForType(mimeType)
                    .isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback);
            mInternalConfig.updateCodecTunnelPlaybackSupport(mimeType,
                    isSupported ? CodecSupport.ANALYZED_TRUE : CodecSupport.ANALYZED_FALSE);
        }
        // Read back from the config rather than from isSupported, so calls that skipped the
        // analysis get the same stored answer.
        final boolean isTunneled = mInternalConfig.isTunneledPlaybackSupported(mimeType);
        if (isTunneled) {
            // Changes the caller's format in place; it takes effect only if done before the codec
            // is configured with that format.
            videoFormat.setFeatureEnabled(MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback, true);
        }
        // Stored as mime:flag, e.g. "video/avc:true".
        mDeviceResources.mTunneledPlaybackInfo = String.format("%s:%s", mimeType, isTunneled);
        DLog.logf("Tunneled playback for %s (%s): %s", mimeType, videoConfig.mFourCC, isTunneled);
        return isTunneled;
    }

    /**
     * In tunneled mode passthrough (E-AC-3) audio is written to the audio track as it comes, so its
     * track header must not be sent as a sample of its own.
     */
    public boolean shouldSkipSendingAudioTrackHeaderAsStandaloneSample(final boolean isTunneledPlayback,
            @Nonnull final MediaFormat audioFormat) {
        // True only when both hold: tunneled AAC, or non-tunneled E-AC-3, returns false.
        return isTunneledPlayback
                && MediaFormat.MIMETYPE_AUDIO_EAC3.equals(audioFormat.getString(MediaFormat.KEY_MIME));
    }
}
