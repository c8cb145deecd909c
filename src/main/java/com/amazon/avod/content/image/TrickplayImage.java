/*
 * Wraps one trickplay image's file path, rejecting a negative timecode with
 * IllegalArgumentException and a null path with NullPointerException; the timecode is not kept.
 */
package com.amazon.avod.content.image;

import com.google.common.base.Preconditions;

import java.util.Objects;

import javax.annotation.Nonnull;

public class TrickplayImage {
    public final String mFilepath;

    public TrickplayImage(final long timecode, @Nonnull final String description) {
        Preconditions.checkArgument(timecode >= 0, "Timecode cannot be negative. Received %d", timecode);

        Objects.requireNonNull(description);
        this.mFilepath = description;
    }
}
