/*
 * Chooses a renderer from the MIME type's top-level prefix. Audio types get an AudioRenderer built
 * from the pipeline context and codec capability detector. Video types get a VideoRenderer built
 * from the shared context, the pipeline context and the HDR passthrough flag. Any other type
 * fails.
 */
package com.amazon.avod.media.playback.pipeline;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.playback.render.AudioRenderer;
import com.amazon.avod.media.playback.render.MediaRenderer;
import com.amazon.avod.media.playback.render.VideoRenderer;
import com.amazon.avod.media.playback.support.MediaCodecDeviceCapabilityDetector;
import com.amazon.avod.playback.PlaybackException;
import com.google.common.base.Strings;

/**
 * Singleton which creates a {@link MediaRenderer} for a given MIME type.
 */
public class MediaRendererFactory {

    public static final MediaRendererFactory INSTANCE = new MediaRendererFactory();

    private MediaRendererFactory() {
    }
    
    public MediaRenderer newMediaRenderer(final String mimeType,
            final MediaSystemSharedContext sharedContext,
            final MediaPipelineContext pipelineContext,
            final MediaCodecDeviceCapabilityDetector mediaCodecDecoder,
            final boolean isTunneledPlaybackSupportsNativeHDRPassthrough)
            throws PlaybackException {
        // A null or empty type falls through both checks to the exception, and the prefix test is
        // case-sensitive, so "Audio/mp4a" is rejected.
        if (!Strings.isNullOrEmpty(mimeType) && mimeType.startsWith("audio/")) {
            return new AudioRenderer(pipelineContext, mediaCodecDecoder);
        } else if (!Strings.isNullOrEmpty(mimeType) && mimeType.startsWith("video/")) {
            return new VideoRenderer(sharedContext, pipelineContext, isTunneledPlaybackSupportsNativeHDRPassthrough);
        }

        // Other types, such as "text/vtt", end here as a fatal internal playback error naming the
        // type.
        throw new PlaybackException(PlaybackException.PlaybackError.INTERNAL_FATAL_ERROR,
                String.format("Unsupported mimeType %s", mimeType));
    }
}
