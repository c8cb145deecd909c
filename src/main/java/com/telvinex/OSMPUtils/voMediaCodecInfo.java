/*
 * Wraps one decoder's name, the caller's MIME type and the platform capabilities, so a parsed
 * format can be checked field by field. Each check returns false when the needed audio or video
 * capabilities are absent, so an audio query on a video decoder fails.
 */
package com.telvinex.OSMPUtils;

import android.media.MediaCodecInfo.AudioCapabilities;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.VideoCapabilities;

/**
 * One platform decoder and its capabilities for a MIME type.
 */
public final class voMediaCodecInfo {
    public final String name;
    public final String mimeType;
    private final CodecCapabilities mCapabilities;

    public voMediaCodecInfo(String name, String mimeType, CodecCapabilities capabilities) {
        this.name = name;
        this.mimeType = mimeType;
        mCapabilities = capabilities;
    }

    /**
     * A null codec, or one starting with the MIME type's codec prefix, is supported.
     */
    public boolean isCodecSupported(String codec) {
        String prefix = voMimeTypes.getDefaultCodecFromMimeType(mimeType);
        // For example, with video/avc the codec "avc1.64001F" passes and "hev1.1" fails. A null
        // codec, or a MIME type with no prefix, always passes.
        return codec == null || prefix == null || codec.startsWith(prefix);
    }

    public boolean isAudioSampleRateSupportedV21(int sampleRate) {
        AudioCapabilities audio = mCapabilities.getAudioCapabilities();
        return audio != null && audio.isSampleRateSupported(sampleRate);
    }

    public boolean isAudioChannelCountSupportedV21(int channelCount) {
        AudioCapabilities audio = mCapabilities.getAudioCapabilities();
        // An unknown channel count of 0 passes on any decoder that has audio capabilities.
        return audio != null && audio.getMaxInputChannelCount() >= channelCount;
    }

    /**
     * With no frame rate only the size is checked.
     */
    public boolean isVideoSizeAndRateSupportedV21(int width, int height, double frameRate) {
        VideoCapabilities video = mCapabilities.getVideoCapabilities();
        if (video == null) {
            return false;
        }
        // A frame rate of 0 or below selects the size-only check.
        return frameRate > 0 ? video.areSizeAndRateSupported(width, height, frameRate) : video.isSizeSupported(width, height);
    }
}
