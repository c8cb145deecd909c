/*
 * An exception that records an error category, an underlying MediaException, the stream type
 * affected and the start and target positions of a seek in nanoseconds. The constructor rejects a
 * null error, cause or stream type, and getCause checks the stored cause again before returning
 * it.
 */
package com.amazon.avod.content.exceptions;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.media.framework.error.MediaException;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class StreamSeekOverException extends ContentException {
    public final StreamType mStreamType;
    public final long mSeekFromPositionInNanoseconds;
    public final long mSeekToPositionInNanoseconds;

    public StreamSeekOverException(@Nonnull final String message,
                               @Nonnull final ContentError contentError,
                               @Nonnull final MediaException cause,
                               @Nonnull final StreamType streamType,
                               final long seekFromPositionInNanoseconds,
                               final long seekToPositionInNanoseconds) {
        // The null checks run inside the super call, so a null error or cause throws
        // NullPointerException before the superclass is built; no URL is passed.
        super(Preconditions.checkNotNull(contentError, "contentError"), message,
                Preconditions.checkNotNull(cause, "cause"), null);
        Preconditions.checkNotNull(streamType, "streamType");
        this.mStreamType = streamType;
        this.mSeekFromPositionInNanoseconds = seekFromPositionInNanoseconds;
        this.mSeekToPositionInNanoseconds = seekToPositionInNanoseconds;
    }

    @Nonnull
    @Override
    public Throwable getCause() {
        final Throwable cause = super.getCause();
        // Throws IllegalStateException if the stored cause is not a MediaException.
        Preconditions.checkState(cause instanceof MediaException, "Can only have a MediaException here!");
        return (MediaException) cause;
    }
}
