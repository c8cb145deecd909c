/*
 * An immutable triple built once per read. The constructor rejects any null part with a
 * NullPointerException that names that part, so every field is always non-null.
 */
package com.amazon.avod.content.smoothstream;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

/**
 * A fragment read from the store: the uri that was asked for, the uri actually read (which can be
 * at another quality) and the fragment's data.
 */
public class FragmentStreamRequestResult {
    public final SmoothStreamingURI mRequestedURI;
    /**
     * Can differ from mRequestedURI when the store served another quality.
     */
    public final SmoothStreamingURI mResponsedURI;
    public final ByteBuffer mByteBuffer;

    public FragmentStreamRequestResult(@Nonnull final SmoothStreamingURI requestedURI,
            @Nonnull final SmoothStreamingURI responsedURI, @Nonnull final ByteBuffer byteBuffer) {
        mRequestedURI = Preconditions.checkNotNull(requestedURI, "requestedURI");
        mResponsedURI = Preconditions.checkNotNull(responsedURI, "responsedURI");
        mByteBuffer = Preconditions.checkNotNull(byteBuffer, "byteBuffer");
    }

    /**
     * @return the length of the fragment's data in bytes
     */
    public int getFragmentLength() {
        // Uses the buffer's limit rather than its capacity or remaining bytes, so the length stays
        // the same as the buffer's position moves.
        return mByteBuffer.limit();
    }
}
