package com.amazon.avod.playback.subtitles;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

/**
 * Receives the subtitle samples of a stream (live subtitles come in the stream) as the
 * {@link SubtitlesEngine} reaches them.
 */
public interface SubtitlesListener {
    /**
     * @param byteBuffer the subtitle document of the sample.
     * @param startTimeMillis presentation time of the sample.
     * @param endTimeMillis end time of the sample.
     * @param audioVideoOffsetMillis offset of the audio/video timeline to apply.
     * @param manifestCode language code of the subtitle stream.
     */
    void onRenderSubtitles(@Nonnull ByteBuffer byteBuffer, long startTimeMillis, long endTimeMillis,
            long audioVideoOffsetMillis, @Nonnull String manifestCode);
}
