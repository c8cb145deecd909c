/*
 * Grows the inherited byte array by doubling, copies the old bytes into the larger array and wraps
 * a new ByteBuffer view around it. A request that already fits returns with nothing changed.
 */
package com.amazon.avod.media.framework.memory;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A {@link GrowableBuffer} that doubles its size until the requested capacity fits, keeping its
 * contents.
 */
public class DoublingGrowableBuffer extends GrowableBuffer {
    public DoublingGrowableBuffer(final int numberOfBytes) {
        super(numberOfBytes);
    }

    @Override
    public void ensureCapacity(final int newCapacity) {
        if (newCapacity <= mBuffer.length) {
            return;
        }
        // A zero-length array starts at 1, because doubling 0 would never grow.
        int size = Math.max(mBuffer.length, 1);
        while (size < newCapacity) {
            // Past half of Integer.MAX_VALUE a doubling would overflow, so the size jumps straight
            // to the request. For example, length 8 and a request of 20 give 16 and then 32.
            size = size > Integer.MAX_VALUE / 2 ? newCapacity : size * 2;
        }
        mBuffer = Arrays.copyOf(mBuffer, size);
        mByteBuffer = ByteBuffer.wrap(mBuffer);
    }
}
