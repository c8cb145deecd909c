package com.amazon.avod.media.framework.memory;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

/**
 * Class that keeps a direct {@link ByteBuffer}. Clients take on the responsibility of
 * ensuring thread safety.
 */
public abstract class DirectBuffer {
    /**
     * Direct buffer backing the underlying class.
     */
    public ByteBuffer mByteBuffer;

    public DirectBuffer(final int numberOfBytes) {
        // A negative size raises IllegalStateException before any allocation. Zero is allowed and
        // gives an empty buffer.
        Preconditions.checkState(numberOfBytes >= 0, "numberOfBytes cannot be negative");
        // The memory is allocated directly, outside the Java heap, and is sized exactly to the
        // request.
        mByteBuffer = ByteBuffer.allocateDirect(numberOfBytes);
    }

    /**
     * Ensures that the buffer is at least as large as the requested size; this method may not
     * shrink the buffer.
     * 
     * @param newCapacity Requested capacity of the buffer.
     */
    public abstract void ensureCapacity(final int newCapacity);
    
    /**
     * Returns the size of this buffer, in bytes.
     * 
     * @return Size of the buffer, in bytes.
     */
    public int getSize() {
        // The size is the capacity, which does not change with the buffer's position or limit.
        return mByteBuffer.capacity();
    }
}
