package com.amazon.avod.content.exceptions;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.util.URLUtils;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An exception that wraps a MediaException and indicates that the network likely
 * delivered corrupted data.
 */
public class CorruptDataStreamException extends ContentException {
    /**
     * The stream uri this refers to.
     */
    public final SmoothStreamingURI mSsUri;

    /**
     * Constructs a {@link CorruptDataStreamException}.
     *
     * @param message friendly message associated with this.
     * @param cause the underlying {@link MediaException}.
     * @param ssUri The stream in question.
     * @param streamUrl The URL being fetched when the error was found.
     */
    public CorruptDataStreamException(
            @Nullable final String message,
            @Nonnull final MediaException cause,
            @Nonnull final SmoothStreamingURI ssUri,
            @Nullable final String streamUrl) {
        // The fetched URL is resolved against the stream URI. A malformed result reaches the
        // parent as null rather than throwing.
        super(ContentError.CDN_ERROR, message, cause,
                URLUtils.nullWhenMalformed(ssUri.getAbsoluteUrl(streamUrl)));
        mSsUri = ssUri;
    }

    @Override
    @Nonnull
    public synchronized MediaException getCause() {
        // Narrows the return type for callers. If the stored cause is null or not a
        // MediaException, checkState throws IllegalStateException instead of returning.
        final Throwable cause = super.getCause();
        Preconditions.checkState(cause instanceof MediaException, "Can only have a MediaException here!");
        return (MediaException) cause;
    }
}
