/*
 * Immutable pair describing one encrypted byte range within a sample.
 */
package com.amazon.avod.playback.drm;

/**
 * An encrypted region of a sample: its offset from the start of the sample and its length in
 * bytes. The bytes between two regions are clear.
 */
public class EncryptedBufferRegion {
    private final int mOffset;
    private final int mLength;

    /**
     * No checks: negative or overlapping values are stored as given.
     */
    public EncryptedBufferRegion(final int offset, final int length) {
        mOffset = offset;
        mLength = length;
    }

    public int getOffset() {
        return mOffset;
    }

    public int getLength() {
        return mLength;
    }
}
