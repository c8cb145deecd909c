/*
 * A fixed-capacity ring of bytes that callers fill with put and drain with get in first-in,
 * first-out order. The read and write positions each move forward and wrap to index 0 on their
 * own. mBytesInBuffer is the only count of stored data and is the only guard against overrun. Each
 * copy is done in at most two pieces: one up to the end of the array and one from its start.
 */
package com.amazon.avod.media.playback.util;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class CircularByteBuffer {
    public final byte[] mBuffer;
    public int mReadPosition = 0;
    public int mWritePosition = 0;
    /**
     * Number of stored bytes, from 0 to capacity; this is how an empty ring is told apart from a
     * full one when the two positions are equal.
     */
    public int mBytesInBuffer = 0;

    public CircularByteBuffer(final int capacity) {
        mBuffer = new byte[capacity];
    }

    /**
     * Moves size bytes into dsc and frees them. Example: capacity 8, read position 6, size 5
     * copies indexes 6 and 7, then indexes 0 to 2, leaving the read position at 3.
     */
    public CircularByteBuffer get(final ByteBuffer dsc, final int size) {
        // Asking for more bytes than are stored throws before anything is copied or changed.
        if (mBytesInBuffer < size) {
            throw new BufferUnderflowException();
        }

        final int sizeUntilWrapping = Math.min(size, mBuffer.length - mReadPosition);
        dsc.put(mBuffer, mReadPosition, sizeUntilWrapping);
        mReadPosition += sizeUntilWrapping;

        final int bytesWrapped = size - sizeUntilWrapping;
        if (bytesWrapped > 0) {
            dsc.put(mBuffer, 0, bytesWrapped);
            // After a wrap the next read starts just past the bytes taken from the front of the
            // array.
            mReadPosition = bytesWrapped;
        }
        mBytesInBuffer -= size;
        return this;
    }

    public CircularByteBuffer put(final byte[] src, final int srcOffset, final int length) {
        // The whole length must fit in the free space, or nothing is written.
        if (remaining() < length) {
            throw new BufferOverflowException();
        }
        final int sizeUntilWrapping = Math.min(length, mBuffer.length - mWritePosition);
        System.arraycopy(src, srcOffset, mBuffer, mWritePosition, sizeUntilWrapping);
        mWritePosition += sizeUntilWrapping;
        final int bytesWrapped = length - sizeUntilWrapping;

        if (bytesWrapped > 0) {
            System.arraycopy(src, srcOffset + sizeUntilWrapping, mBuffer, 0, bytesWrapped);
            mWritePosition = bytesWrapped;
        }
        mBytesInBuffer += length;
        return this;
    }

    /**
     * Free space left, from 0 to capacity.
     */
    public int remaining() {
        return mBuffer.length - mBytesInBuffer;
    }

    /**
     * Works like the byte-array put, but reads from src and advances src's position by size.
     */
    public CircularByteBuffer put(final ByteBuffer src, final int size) {
        if (remaining() < size) {
            throw new BufferOverflowException();
        }
        final int sizeUntilWrapping = Math.min(size, mBuffer.length - mWritePosition);
        src.get(mBuffer, mWritePosition, sizeUntilWrapping);
        mWritePosition += sizeUntilWrapping;
        final int bytesWrapped = size - sizeUntilWrapping;

        if (bytesWrapped > 0) {
            src.get(mBuffer, 0, bytesWrapped);
            mWritePosition = bytesWrapped;
        }
        mBytesInBuffer += size;
        return this;
    }
}
