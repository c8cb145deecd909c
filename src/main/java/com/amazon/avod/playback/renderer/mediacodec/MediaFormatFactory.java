/*
 * Turns audio and video configs into MediaFormats. Both paths resolve the fourCC to a mime type
 * through the capability detector's media config, preferring one that a device decoder supports;
 * the video path also carries the maximum resolution, the frame rate when known and the parameter
 * sets when present.
 */
package com.amazon.avod.playback.renderer.mediacodec;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Pair;

import com.amazon.avod.media.playback.support.MediaCodecDeviceCapabilityDetector;
import com.amazon.avod.media.playback.util.AudioConfig;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.playback.PlaybackException;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Builds the {@link MediaFormat}s that the MediaCodec pipelines are configured with from the
 * stream's audio and video configs.
 */
public class MediaFormatFactory {
    private final MediaCodecDeviceCapabilityDetector mCapabilityDetector;

    public MediaFormatFactory(@Nonnull final MediaCodecDeviceCapabilityDetector capabilityDetector) {
        mCapabilityDetector = Preconditions.checkNotNull(capabilityDetector, "capabilityDetector");
    }

    /**
     * @return the video format, sized for the largest resolution of the stream so that the decoder
     * can switch between qualities, with the SPS and PPS as codec specific data when known.
     * @throws PlaybackException when the fourCC is unknown
     */
    @Nonnull
    public MediaFormat newVideoFormat(@Nonnull final VideoConfig videoConfig) throws PlaybackException {
        Preconditions.checkNotNull(videoConfig, "videoConfig");
        final String mimeType = getMimeType(videoConfig.mFourCC);
        // Created at the initial size; a stream starting at 960x540 with a 1920x1080 top
        // resolution, say, gets 960x540 here and 1920x1080 in the max keys set next.
        final MediaFormat format = MediaFormat.createVideoFormat(mimeType,
                videoConfig.mInitialVideoResolution.mWidth, videoConfig.mInitialVideoResolution.mHeight);
        format.setInteger(MediaFormat.KEY_MAX_WIDTH, videoConfig.mMaxVideoResolution.mWidth);
        format.setInteger(MediaFormat.KEY_MAX_HEIGHT, videoConfig.mMaxVideoResolution.mHeight);
        // A frame rate of 0 or less means unknown, and the key is then left unset.
        if (videoConfig.getMaxFrameRate() > 0) {
            format.setFloat(MediaFormat.KEY_FRAME_RATE, videoConfig.getMaxFrameRate());
        }
        // Parameter sets are added only when the sample codec data has a non-empty SPS; csd-0
        // carries the SPS and csd-1 the PPS.
        if (videoConfig.mSampleCodecData != null && videoConfig.mSampleCodecData.mSpsBytes.length > 0) {
            // wrap shares the arrays without copying them.
            format.setByteBuffer("csd-0", ByteBuffer.wrap(videoConfig.mSampleCodecData.mSpsBytes));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(videoConfig.mSampleCodecData.mPpsBytes));
        }
        return format;
    }

    /**
     * @return the audio format of the stream's fourCC, sample rate, channels and bit rate.
     * @throws PlaybackException when the fourCC is unknown
     */
    @Nonnull
    public MediaFormat newAudioFormat(@Nonnull final AudioConfig audioConfig) throws PlaybackException {
        Preconditions.checkNotNull(audioConfig, "audioConfig");
        final String mimeType = getMimeType(audioConfig.mFourCC);
        final MediaFormat format = MediaFormat.createAudioFormat(mimeType, audioConfig.getSampleRate(),
                audioConfig.getChannels());
        format.setInteger(MediaFormat.KEY_BIT_RATE, audioConfig.getBitRate());
        return format;
    }

    /**
     * @return the first of the fourCC's mime types that a decoder of the device supports, else its
     * first mime type.
     */
    @Nonnull
    private String getMimeType(@Nonnull final String fourCC) throws PlaybackException {
        final List<String> mimeTypes = mCapabilityDetector.mMediaConfig.getMimeTypesByFourCC(fourCC);
        // An empty list means the fourCC has no known mime type, which stops format building.
        if (mimeTypes.isEmpty()) {
            throw new PlaybackException(PlaybackException.PlaybackError.INTERNAL_FATAL_ERROR,
                    "Unknown fourCC: " + fourCC);
        }
        final Pair<String, MediaCodecInfo> supported = mCapabilityDetector.mCodecEnumerator.getSupportedCodec(mimeTypes);
        // For mime types [a, b] where only b has a decoder, b is returned; with no supported
        // decoder the first, a, is used so a format can still be built.
        return supported != null ? supported.first : mimeTypes.get(0);
    }
}
