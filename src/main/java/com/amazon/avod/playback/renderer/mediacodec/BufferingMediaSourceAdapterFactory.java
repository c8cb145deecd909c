/*
 * Picks and builds the media source that buffers samples for a MediaCodec decoder, through one
 * shared instance. When the zero-copy config flag and the memstore allowance both hold, it returns
 * a reference-based ByteBuffersMediaSourceAdapter for any MIME type. Otherwise it builds a
 * BufferingMediaSourceAdapter sized by MIME type. AAC, AVC, raw, AC3 and EAC3 get an 8 MB buffer
 * and a 2 MB maximum sample. HEVC, AV1 and Dolby Vision get a 20 MB buffer and a 5 MB maximum
 * sample, and other types throw.
 */
package com.amazon.avod.playback.renderer.mediacodec;

import android.media.MediaFormat;

import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.source.BufferingMediaSourceAdapter;
import com.amazon.avod.media.playback.source.ByteBuffersMediaSourceAdapter;
import com.amazon.avod.media.playback.source.MediaSource;
import com.amazon.avod.media.playback.util.TrackAdapter;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Preconditions;

/**
 * Factory to generate external buffering media sources.
 */
public class BufferingMediaSourceAdapterFactory {

    private static final BufferingMediaSourceAdapterFactory INSTANCE = new BufferingMediaSourceAdapterFactory();
    /**
     * Megabyte sizes are converted to bytes and cast to int, for example 8 MB gives the default
     * buffer capacity.
     */
    private static final int DEFAULT_BUFFER_SIZE_BYTES = (int) DataUnit.MEGABYTES.toBytes(8.0f);
    private static final int DEFAULT_MAX_SAMPLE_SIZE_BYTES = (int) DataUnit.MEGABYTES.toBytes(2.0f);
    private static final int HEVC_BUFFER_SIZE_BYTES = (int) DataUnit.MEGABYTES.toBytes(20.0f);
    private static final int HEVC_MAX_SAMPLE_SIZE_BYTES = (int) DataUnit.MEGABYTES.toBytes(5.0f);
    private final MediaDefaultConfiguration mMediaDefaultConfiguration = MediaDefaultConfiguration.INSTANCE;

    /**
     * The private constructor leaves getInstance as the only way to obtain the factory.
     */
    private BufferingMediaSourceAdapterFactory() {}

    public static BufferingMediaSourceAdapterFactory getInstance() {
        return INSTANCE;
    }

    public MediaSource newMediaSource(final MediaFormat mediaFormat, final boolean isMediaCodecSpsFixNeeded, TrackAdapter trackAdapter) {
        final String mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
        Preconditions.checkNotNull(mediaFormat, "mediaFormat");
        Preconditions.checkNotNull(trackAdapter, "trackAdapter");

        // This path returns before the MIME switch, so it neither sizes buffers nor rejects
        // unsupported types.
        if (mMediaDefaultConfiguration.mIsMediaCodecZeroMemCopyMediaSourceEnabled.getValue().booleanValue() && mMediaDefaultConfiguration.isMemStoreBasedRendererZeroMemCopyAllowed()) {
             DLog.logf("Using Byte Buffer reference based media source");
            return new ByteBuffersMediaSourceAdapter(isMediaCodecSpsFixNeeded, trackAdapter);
        }

        final int bufferSizeBytes;
        final int maxSampleSizeBytes;

        // Switching on a String throws NullPointerException if the format carries no MIME value.
        switch(mimeType) {
            case MediaFormat.MIMETYPE_AUDIO_AAC:
            case MediaFormat.MIMETYPE_VIDEO_AVC:
            case MediaFormat.MIMETYPE_AUDIO_RAW:
            case MediaFormat.MIMETYPE_AUDIO_AC3:
            case MediaFormat.MIMETYPE_AUDIO_EAC3:
                bufferSizeBytes = DEFAULT_BUFFER_SIZE_BYTES;
                maxSampleSizeBytes = DEFAULT_MAX_SAMPLE_SIZE_BYTES;
                break;
            case MediaFormat.MIMETYPE_VIDEO_HEVC:
            case MediaFormat.MIMETYPE_VIDEO_AV1:
            case MediaFormat.MIMETYPE_VIDEO_DOLBY_VISION:
                bufferSizeBytes = HEVC_BUFFER_SIZE_BYTES;
                maxSampleSizeBytes = HEVC_MAX_SAMPLE_SIZE_BYTES;
                break;
            default:
                // Only the eight listed MIME types are accepted here.
                throw new UnsupportedOperationException("newMediaSource mime type unexpected: " + mimeType);
        }

        DLog.logf("Allocating buffer for decoder %s with size %s bytes, max sample size %s bytes", mimeType, bufferSizeBytes, maxSampleSizeBytes);

        return new BufferingMediaSourceAdapter(bufferSizeBytes, maxSampleSizeBytes, isMediaCodecSpsFixNeeded, trackAdapter);
    }
}
