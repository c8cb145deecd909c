package com.amazon.avod.media.framework.resources;

import com.amazon.avod.media.framework.memory.DoublingGrowableBuffer;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.util.DataUnit;

import javax.inject.Provider;

/**
 * A Surging Resource pool optimized for use with byte buffers
 */
public class SurgingBufferPool extends SurgingResourcePool<GrowableBuffer> {

    /**
     * The initial capacity of buffers in the pool.
     */
    public static final int INITIAL_BUFFER_SIZE_BYTES = (int) DataUnit.KILOBYTES.toBytes(256);

    /**
     * Creates a buffer pool with up to poolSize re-usable buffers.  Requests for buffers beyond poolSize will return
     * new buffers that will not be pooled once released.
     * @param poolSize the number of buffers to keep available for on-demand loan
     */
    public SurgingBufferPool(final int poolSize) {

        // The provider runs poolSize times inside the super constructor, and again whenever a
        // request finds the pool empty. Each call must therefore build a new buffer.
        super(poolSize, new Provider<GrowableBuffer>() {
            @Override
            public GrowableBuffer get() {
                // Each call creates a separate instance. A shared one would let two claimants
                // write into the same buffer.
                return new DoublingGrowableBuffer(INITIAL_BUFFER_SIZE_BYTES);
            }
        });
    }
}
