package com.amazon.avod.media.framework.memory;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * Class like {@link java.io.ByteArrayOutputStream} that wraps a {@link ByteBuffer} into a stream.
 * This class writes data to a buffer sequentially.
 */
public class ByteBufferOutputStream extends OutputStream {
    /** Buffer to write data to sequentially. */
    public final ByteBuffer mByteBuffer;

    /**
     * Creates an output stream that will write data to the supplied {@link ByteBuffer},
     * sequentially.
     *
     * @param byteBuffer Storage {@link ByteBuffer} to write to.
     */
    public ByteBufferOutputStream(final ByteBuffer byteBuffer) {
        mByteBuffer = byteBuffer;
        // Writing always starts at position 0, overwriting whatever the buffer held. The limit is
        // left as is, so it still bounds how much can be written.
        mByteBuffer.rewind();
    }

    @Override
    public void write(final int i) throws IOException {
        // Running out of room raises BufferOverflowException. It is turned into IOException so
        // callers get the usual OutputStream failure.
        try {
            mByteBuffer.put((byte) i);
        } catch (final BufferOverflowException exception) {
            throw new IOException("Writing past the end of the buffer. " + exception.getCause());
        }
    }

    /**
     * Writes the whole array or fails with IOException. The relative put either writes the whole
     * array or throws without writing any of it.
     */
    @Override
    public void write(final byte[] byteArray) throws IOException {
        try {
            mByteBuffer.put(byteArray);
        } catch (final BufferOverflowException exception) {
            throw new IOException("Writing past the end of the buffer." + exception.getCause());
        }
    }

    @Override
    public void write(final byte[] byteArray, final int offset, final int length) throws IOException {
        try {
            mByteBuffer.put(byteArray, offset, length);
        } catch (final BufferOverflowException exception) {
            throw new IOException("Writing past the end of the buffer." + exception.getCause());
        }
    }

    /**
     * Nothing is buffered here and the wrapped buffer is owned by the caller, so close and flush
     * have nothing to do.
     */
    @Override
    public void close() {
        // No-op.
    }

    @Override
    public void flush() {
        // No-op.
    }
}
