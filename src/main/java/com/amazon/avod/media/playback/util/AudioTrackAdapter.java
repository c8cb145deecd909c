package com.amazon.avod.media.playback.util;

import com.amazon.avod.playback.PlaybackException;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

/**
 * Adapts audio samples as needed. The adaption passes all data through without changes.
 * The source buffer is truncated if it does not fit the destination buffer.
 */
public class AudioTrackAdapter implements TrackAdapter {

    @Override
    public void writeAdaptedSample(final ByteBuffer src, final ByteBuffer dest,
            final long maxBytes, final TrackAdaptionStatus trackAdaptionStatus) {

        Preconditions.checkNotNull(src, "src");
        Preconditions.checkNotNull(dest, "destination");

        // maxBytes caps the copy. The cast to int cannot overflow because the minimum is never
        // above src.remaining().
        final int size = (int)Math.min(src.remaining(), maxBytes);
        if (size > dest.remaining()) {
            // On failure nothing is written, 0 bytes are reported, and -1 marks fields that do not
            // apply to audio.
            trackAdaptionStatus.set(PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE_DST_BUFFER_SIZE_TOO_SMALL, 0,
                    -1, src.remaining(), dest.remaining(), -1);
            return;
        }
        src.limit(src.position() + size);
        dest.put(src);
        trackAdaptionStatus.set(null, size, -1, src.remaining(), dest.remaining(), -1);
    }

    @Override
    public long writeAdaptedSample(ByteBuffer src, CircularByteBuffer dest,
            long maxBytes) {
        Preconditions.checkNotNull(src, "src");
        Preconditions.checkNotNull(dest, "destination");

        final int size = (int)Math.min(src.remaining(), maxBytes);

        // Checked against the free space of the ring, so a sample that does not fit is not
        // written and 0 is returned.
        if(size > dest.remaining()) {
            return 0;
        }
        dest.put(src, size);

        return size;
    }
}
