package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.media.framework.memory.DirectBuffer;
import com.amazon.avod.media.framework.resources.SurgingDirectBufferPool;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * SampleStreamFactory holds the state shared by the SmoothStreaming based SampleStreams
 * it is used for.
 */
public class SampleStreamFactory {
    // Initial buffer sizes for the fragment parsing buffer pools.
    public static final int INITIAL_BUFFER_SIZE_AUDIO_BYTES  = (int) DataUnit.KILOBYTES.toBytes(128.0f);
    /**
     * Video starts at twice the audio buffer size, and subtitles at half of it.
     */
    public static final int INITIAL_BUFFER_SIZE_VIDEO_BYTES  = (int) DataUnit.KILOBYTES.toBytes(256.0f);
    public static final int INITIAL_BUFFER_SIZE_SUBTITLE_BYTES  = (int) DataUnit.KILOBYTES.toBytes(64.0f);

    public final ContentManagementEventBus mContentTransport;
    public final DrmScheme mDrmScheme;
    public final SurgingResourcePool<DirectBuffer> mAudioFragmentParsingBufferPool;
    public final SurgingResourcePool<DirectBuffer> mVideoFragmentParsingBufferPool;
    public final SurgingResourcePool<DirectBuffer> mSubtitleFragmentParsingBufferPool;
    public final Mp4FragmentParser mMp4FragmentParser;
    public final SampleStreamState mSampleStreamState;

    /**
     * @param mp4Parser The parser used to parse Mp4 fragment data
     * @param transport The content management event bus
     * @param drmScheme Provides platform-specific DRM support
     */
    public SampleStreamFactory(@Nonnull final Mp4FragmentParser mp4Parser,
                               @Nonnull final ContentManagementEventBus transport,
                               @Nonnull final DrmScheme drmScheme) {
        // mp4Parser and transport are not null-checked, despite their @Nonnull annotations.
        mMp4FragmentParser = mp4Parser;
        mContentTransport  = transport;
        mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
        // Each factory owns one SampleStreamState, which is shared by every stream created through
        // it.
        mSampleStreamState = new SampleStreamState();

        // There is one pool per track type, each started with that type's own initial size. The
        // first argument is the same for all three pools.
        mAudioFragmentParsingBufferPool =
                new SurgingDirectBufferPool(2, INITIAL_BUFFER_SIZE_AUDIO_BYTES);
        mVideoFragmentParsingBufferPool =
                new SurgingDirectBufferPool(2, INITIAL_BUFFER_SIZE_VIDEO_BYTES);
        mSubtitleFragmentParsingBufferPool =
                new SurgingDirectBufferPool(2, INITIAL_BUFFER_SIZE_SUBTITLE_BYTES);
    }
}
