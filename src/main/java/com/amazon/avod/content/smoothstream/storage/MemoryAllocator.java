/*
 * Begin creates the heap, allocate and free manage blocks by address, map and unmap give
 * ByteBuffer views of a block, and end tears the heap down. Every method except getHeapVersion can
 * throw MediaException.
 */
package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.media.framework.error.MediaException;

import java.nio.ByteBuffer;

/**
 * A heap of memory, outside the Java heap, that fragments are stored in.
 */
public interface MemoryAllocator {
    /**
     * Creates the heap; nothing else works before this.
     */
    void begin(int heapSize, float growthFactor, int minBlockSize, int maxBlockSize, boolean autoCompact)
            throws MediaException;

    /**
     * Releases the heap.
     */
    void end() throws MediaException;

    /**
     * @return the address of a new block of {@code size} bytes
     */
    long allocate(int size) throws MediaException;

    /**
     * Takes an address previously returned by allocate on the same heap.
     */
    void free(long address) throws MediaException;

    int getAvailableSizeInBytes() throws MediaException;

    /**
     * Compare with getHeapUsedSizeInBytes for the used part of what the heap has allocated.
     */
    int getHeapAllocatedSizeInBytes() throws MediaException;

    int getHeapUsedSizeInBytes() throws MediaException;

    /**
     * @return a buffer over the block at {@code address}
     */
    ByteBuffer map(long address) throws MediaException;

    /**
     * Pass back a buffer obtained from map.
     */
    void unmap(ByteBuffer buffer) throws MediaException;

    /**
     * @return a number that changes on every {@link #begin} and {@link #end}
     */
    int getHeapVersion();
}
