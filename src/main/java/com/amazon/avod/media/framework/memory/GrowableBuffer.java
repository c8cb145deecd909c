package com.amazon.avod.media.framework.memory;

import java.nio.ByteBuffer;

/**
 * Class that keeps a byte array. This is by no means meant to be a concurrency primitive;
 * all concurrency management must be performed by the caller.
 */
public abstract class GrowableBuffer {
    /** Byte array backing the underlying class. */
    public byte[] mBuffer;
    /** Byte buffer used as a convenience wrapper to operate on the array. */
    public ByteBuffer mByteBuffer;

    public GrowableBuffer(final int numberOfBytes) {
        // A negative size throws NegativeArraySizeException.
        mBuffer = new byte[numberOfBytes];
        // mByteBuffer shares storage with mBuffer, so writes through either one show in the other.
        // A subclass that grows the array must reassign both fields together.
        mByteBuffer = ByteBuffer.wrap(mBuffer);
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
        // The size is the array length, not the amount of data written.
        return mBuffer.length;
    }
}
