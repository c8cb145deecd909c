package com.amazon.avod.media.framework.memory;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Class like {@link java.io.ByteArrayInputStream} that wraps a {@link ByteBuffer} into a stream.
 */
public class ByteBufferInputStream extends InputStream {
    /** Buffer to read data from sequentially. */
    public final ByteBuffer mByteBuffer;

    /**
     * Creates an input stream that will read data from the supplied {@link ByteBuffer},
     * sequentially.
     *
     * @param byteBuffer Input {@link ByteBuffer} to read from.
     * @throws NullPointerException If bytebuffer is null.
     */
    public ByteBufferInputStream(final ByteBuffer byteBuffer) {
        // A null buffer fails here, at construction, rather than on the first read.
        Preconditions.checkNotNull(byteBuffer, "byteBuffer");
        mByteBuffer = byteBuffer;
    }

    /**
     * Masking with 0xff keeps results in 0..255, so a 0xFF byte is never mistaken for the -1
     * end-of-stream marker.
     */
    @Override
    public int read() throws IOException {
        if (!mByteBuffer.hasRemaining()) {
            return -1;
        }
        return (mByteBuffer.get() & 0xff);
    }

    /**
     * Copies at most len bytes, clamped to what remains: with 10 bytes left and len 64, it returns
     * 10. It returns -1 only once the buffer is drained. Reads move the position of the shared
     * mByteBuffer.
     */
    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (!mByteBuffer.hasRemaining()) {
            return -1;
        }

        final int length = Math.min(len, mByteBuffer.remaining());
        mByteBuffer.get(b, off, length);
        return length;
    }
}
