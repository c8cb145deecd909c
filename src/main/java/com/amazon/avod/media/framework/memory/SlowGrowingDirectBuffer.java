/*
 * Replaces the direct ByteBuffer with a new one of exactly the requested capacity and copies all
 * the old bytes into it. A request that already fits is ignored.
 */
package com.amazon.avod.media.framework.memory;

import java.nio.ByteBuffer;

/**
 * A {@link DirectBuffer} that grows to exactly the requested capacity, keeping its contents.
 */
public class SlowGrowingDirectBuffer extends DirectBuffer {
    public SlowGrowingDirectBuffer(final int numberOfBytes) {
        super(numberOfBytes);
    }

    @Override
    public void ensureCapacity(final int newCapacity) {
        if (newCapacity <= mByteBuffer.capacity()) {
            return;
        }
        // A cleared duplicate lets put copy everything from 0 to the old capacity without moving
        // the old buffer's position or limit. The clear after put returns the new buffer's
        // position to 0.
        final ByteBuffer old = mByteBuffer.duplicate();
        old.clear();
        mByteBuffer = ByteBuffer.allocateDirect(newCapacity);
        mByteBuffer.put(old);
        mByteBuffer.clear();
    }
}
