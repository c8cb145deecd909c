/*
 * Immutable width and height pair usable as a value key: equality compares both dimensions and the
 * exact class, and the hash is computed once at construction.
 */
package com.amazon.avod.content.image;

import java.util.Arrays;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Width and height of a thumbnail image.
 */
public class ImageSizeSpec {

    public final int mWidth;
    public final int mHeight;
    public final int mHashCode;

    /**
     * Gives a 0x0 spec; being private, it is reachable only from inside this class.
     */
    private ImageSizeSpec() {
        this(0, 0);
    }

    public ImageSizeSpec(final int width, final int height) {
        mWidth = width;
        mHeight = height;
        // The hash can be precomputed because both fields are final; equal specs hash alike
        // because both values come from the same two ints.
        mHashCode = Arrays.hashCode(new int[]{width, height});
    }

    @Override
    public boolean equals(@Nullable final Object o) {
        if (o == this) {
            return true;
        }
        // Comparing exact classes means a subclass instance never equals an ImageSizeSpec, even
        // with the same dimensions.
        if (o == null || o.getClass() != this.getClass()) {
            return false;
        }
        final ImageSizeSpec that = (ImageSizeSpec)o;
        return mWidth == that.mWidth && mHeight == that.mHeight;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    @Override
    public int hashCode() {
        return mHashCode;
    }

    @Override
    public String toString() {
        // A negative dimension prints as "?", so (320, -1) gives "320x?"; zero prints as "0".
        return String.format(Locale.US, "%sx%s", ((mWidth >= 0) ? String.valueOf(mWidth) : "?"), ((mHeight >= 0) ? String.valueOf(mHeight) : "?"));
    }

}
