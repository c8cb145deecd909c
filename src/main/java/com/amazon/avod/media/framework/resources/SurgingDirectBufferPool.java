/*
 * Pools direct buffers through SurgingResourcePool, whose constructor calls this provider poolSize
 * times up front and again whenever requestResource finds no free buffer.
 */
package com.amazon.avod.media.framework.resources;

import com.amazon.avod.media.framework.memory.DirectBuffer;
import com.amazon.avod.media.framework.memory.SlowGrowingDirectBuffer;

import javax.inject.Provider;

/**
 * A surging resource pool that provides access to direct, slow-growing resources.
 */
public class SurgingDirectBufferPool extends SurgingResourcePool<DirectBuffer> {

    public SurgingDirectBufferPool(final int poolSize, final int initialBufferSizeInBytes) {
        super(poolSize, new Provider<DirectBuffer>() {
            @Override
            public DirectBuffer get() {
                // Every buffer, prefilled or surplus, starts at initialBufferSizeInBytes.
                return new SlowGrowingDirectBuffer(initialBufferSizeInBytes);
            }
        });
    }
}
