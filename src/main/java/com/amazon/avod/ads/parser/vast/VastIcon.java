/*
 * Holds an icon's program, size, position, timing, resource and view-tracking URIs, checked at
 * construction.
 */
package com.amazon.avod.ads.parser.vast;

import java.net.URI;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Icon block of an ad.
 */
public class VastIcon {
    public final int mWidth;
    public final int mHeight;

    public final String mProgram;
    public final String mXPosition;
    public final String mYPosition;
    /**
     * Offset and duration are nullable time spans.
     */
    public final VastTimeSpan mOffset;
    public final VastTimeSpan mDuration;
    public final VastResource mResource;

    /**
     * View-tracking URIs; null is accepted and stored as is.
     */
    public final List<URI> mIconViewTracking;
    /**
     * width and height must not be negative, else IllegalArgumentException is thrown: a width of
     * -1 fails and 0 passes. program and resource must be non-null, else NullPointerException is
     * thrown. The positions, timing and view-tracking list may be null.
     */
    public VastIcon(@Nonnull final String program,
                    int width,
                    int height,
                    @Nullable final String xPosition,
                    @Nullable final String yPosition,
                    @Nullable final VastTimeSpan offset,
                    @Nullable final VastTimeSpan duration,
                    @Nullable final String apiFramework,
                    @Nonnull final VastResource resource,
                    @Nullable final VastIconClicks iconClicks,
                    @Nullable final List<URI> iconViewTracking) {
        checkArgument(width >= 0, "width");
        checkArgument(height >= 0, "height");
        checkNotNull(program, "program");

        mProgram = program;
        mWidth = width;
        mHeight = height;

        mXPosition = xPosition;
        mYPosition = yPosition;

        mOffset = offset;
        mDuration = duration;

        checkNotNull(resource, "resource");
        mResource = resource;

        mIconViewTracking = iconViewTracking;
    }
    
    public int getHeight() {
        return mHeight;
    }
    
    public int getWidth() {
        return mWidth;
    }
}
