/*
 * Holds a position and a size as four longs that Jackson writes under x, y, width and height. The
 * no-argument constructor sets all four to -1 to mark them unknown.
 */
package com.amazon.avod.playback.session.iva.simid.message;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

/**
 * Position and size information for SIMID - used in environment data.
 */
public class Dimensions {
    @JsonProperty("x")
    private final long mX;

    @JsonProperty("y")
    private final long mY;

    @JsonProperty("width")
    private final long mWidth;

    @JsonProperty("height")
    private final long mHeight;

    public Dimensions(final long x, final long y, final long width, final long height) {
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
    }

    public Dimensions() {
        // Default unknown -1 values
        this(-1, -1, -1, -1);
    }

    /**
     * Lists the same four values. A default instance prints -1 for each.
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("x", mX);
        helper.add("y", mY);
        helper.add("width", mWidth);
        helper.add("height", mHeight);
        return helper.toString();
    }
}
