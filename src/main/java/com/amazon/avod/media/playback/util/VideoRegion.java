/*
 * An immutable rectangle given by top and left offsets plus width and height, with no range
 * checks. interpolate builds a new region partway between two regions, one field at a time. equals
 * and hashCode compare all four fields.
 */
package com.amazon.avod.media.playback.util;

import com.google.common.base.Preconditions;

public class VideoRegion {

    public final int mFromTop;
    public final int mFromLeft;
    public final int mWidth;
    public final int mHeight;

    /**
     * The arguments are in the order top then left, the reverse of the getter order in
     * interpolate.
     */
    public VideoRegion(final int fromTop, final int fromLeft, final int width, final int height) {
        mFromTop = fromTop;
        mFromLeft = fromLeft;
        mWidth = width;
        mHeight = height;
    }

    public int getFromLeft() {
        return mFromLeft;
    }

    public int getFromTop() {
        return mFromTop;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    /**
     * Each field moves from this region toward target. fraction of 0 gives this region's values
     * and fraction of 1 gives target's, and values outside 0 to 1 extrapolate.
     */
    public VideoRegion interpolate(final VideoRegion target, final float fraction) {
        Preconditions.checkNotNull(target, "target");
        final int left = interpolate(getFromLeft(), target.getFromLeft(), fraction);
        final int top = interpolate(getFromTop(), target.getFromTop(), fraction);
        final int width = interpolate(getWidth(), target.getWidth(), fraction);
        final int height = interpolate(getHeight(), target.getHeight(), fraction);
        // A new instance is returned, and this region and target are left unchanged.
        return new VideoRegion(top, left, width, height);
    }

    public static int interpolate(final int sourceValue, final int targetValue,
                                   final float fraction) {
        // The scaled difference is cast to int, which truncates toward zero. Example: 100 to 200
        // at 0.25 gives 125. 10 to 13 at 0.5 gives 10 + (int)1.5 = 11. 13 to 10 at 0.5 gives 13 +
        // (int)-1.5 = 12.
        return sourceValue + (int) ((float) (targetValue - sourceValue) * fraction);
    }

    @SuppressWarnings("PMD.NPathComplexity")
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes means an instance of a subclass is never equal to a plain
        // VideoRegion.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final VideoRegion that = (VideoRegion) o;

        if (mFromTop != that.mFromTop) {
            return false;
        }
        if (mFromLeft != that.mFromLeft) {
            return false;
        }
        if (mWidth != that.mWidth) {
            return false;
        }
        return mHeight == that.mHeight;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, using multiplier 31, so regions that
        // are equal always have the same hash.
        int result = mFromTop;
        result = 31 * result + mFromLeft;
        result = 31 * result + mWidth;
        result = 31 * result + mHeight;
        return result;
    }

    @Override
    public String toString() {
        return "[from top=" + mFromTop +
                ", from left=" + mFromLeft +
                ", width=" + mWidth +
                ", height=" + mHeight +
                ']';
    }
}
