package com.amazon.avod.media;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Arrays;

/**
 * A structure class that contains values typically needed to represent
 * video resolution.
 */
public class VideoResolution {
    /**
     * Tolerance used when comparing the double aspect ratio against -1.
     */
    public static final Double DELTA = 0.01;

    public final int mWidth;
    public final int mHeight;
    public final double mAspectRatio;

    public VideoResolution(final int width,
                           final int height,
                           final double aspectRatio) {
        // Zero is allowed for both dimensions, and the aspect ratio is not checked.
        Preconditions.checkArgument(width >= 0, "width must be non-negative!");
        Preconditions.checkArgument(height >= 0, "height must be non-negative!");

        mWidth = width;
        mHeight = height;
        mAspectRatio = aspectRatio;
    }

    @Override
    public boolean equals(final Object other) {
        boolean isEqual = false;

        if (other != null && other instanceof VideoResolution) {
            final VideoResolution otherVideoResolution = (VideoResolution) other;
            // Equality and hashCode use only width and height. Two resolutions that differ only in
            // aspect ratio are equal.
            isEqual = Objects.equal(getWidth(), otherVideoResolution.getWidth()) &&
                      Objects.equal(getHeight(), otherVideoResolution.getHeight());
        }

        return isEqual;
    }

    public double getAspectRatio() {
        return mAspectRatio;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Maps width and height to a {@code ResolutionBand}.
     *
     * @return the highest resolution band that the width and height satisfy, SUB_SD if
     *         lower than SD.
     *
     * @see ResolutionBand
     */
    public ResolutionBand getResolutionBand() {
        // Bands are tested lowest first, and the first band not reached yields the band below it.
        // Because satisfiesOrExceeds accepts either dimension, 1920x800 maps to HD_1080P and
        // 700x400 to SD. UNKNOWN is never returned here.
        if (!ResolutionBand.SD.satisfiesOrExceeds(mWidth, mHeight)) {
            return ResolutionBand.SUB_SD;
        } else if (!ResolutionBand.HD.satisfiesOrExceeds(mWidth, mHeight)) {
            return ResolutionBand.SD;
        } else if (!ResolutionBand.HD_1080P.satisfiesOrExceeds(mWidth, mHeight)) {
            return ResolutionBand.HD;
        } else if (!isUltraHDOrHigher()) {
            return ResolutionBand.HD_1080P;
        } else {
            return ResolutionBand.ULTRA_HD;
        }
    }

    /**
     * Calculates the height of the video from the width and the aspect ratio.
     * @return The width divided by the aspect ratio. Note that if an invalid aspect ratio is
     *         provided (not positive, or -1) then the actual height is simply returned.
     */
    public int getStorageAspectRatioAdjustedHeight() {
        // Applies only to a positive ratio, e.g. width 1920 with ratio 16/9 gives 1080 and ratio
        // 2.4 gives 800. The int cast truncates.
        if (mAspectRatio > 0.0f && Math.abs(mAspectRatio - -1.0f) > DELTA) {
            return (int)(mWidth / mAspectRatio);
        } else {
            return mHeight;
        }
    }

    public int getWidth() {
        return mWidth;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { getWidth(), getHeight() });
    }

    public boolean isUltraHDOrHigher() {
        return isUltraHDOrHigher(mWidth, mHeight);
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this.getClass());

        toStringHelper.add("Height", getHeight());
        toStringHelper.add("Width", getWidth());
        toStringHelper.add("AspectRatio", getAspectRatio());

        toStringHelper.add(
                "StorageAspectRatioAdjustedHeight",
                getStorageAspectRatioAdjustedHeight());

        return toStringHelper.toString();
    }

    /**
     * @return 'true' if the given width/height falls into the "ultra HD" category.
     */
    public static boolean isUltraHDOrHigher(final int width, final int height) {
        return ResolutionBand.ULTRA_HD.satisfiesOrExceeds(width, height);
    }

    public enum ResolutionBand implements MetricParameter {
        /**
         * Integer.MIN_VALUE makes satisfiesOrExceeds always true for UNKNOWN.
         */
        UNKNOWN(Integer.MIN_VALUE, Integer.MIN_VALUE),
        SUB_SD(0, 0),
        SD(640, 480),
        HD(1280, 720),
        HD_1080P(1920, 1080),
        ULTRA_HD(3840, 2160);

        private ResolutionBand(final int minWidth, final int minHeight) {
            mMinWidth = minWidth;
            mMinHeight = minHeight;
        }

        /**
         * @param width to check against
         * @param height to check against
         * @return true if width and height do not reach the next higher band (always true for
         *         ULTRA_HD), false for UNKNOWN.
         */
        public boolean doesNotExceed(final int width, final int height) {
            // Each band checks whether the next higher band is not reached, using the same
            // either-dimension rule. A new band must be chained in here and in getResolutionBand.
            switch(this) {
                case SUB_SD:
                    return !SD.satisfiesOrExceeds(width, height);
                case SD:
                    return !HD.satisfiesOrExceeds(width, height);
                case HD:
                    return !HD_1080P.satisfiesOrExceeds(width, height);
                case HD_1080P:
                    return !ULTRA_HD.satisfiesOrExceeds(width, height);
                case ULTRA_HD:
                    return true;
                case UNKNOWN:
                default:
                    return false;
            }
        }

        /**
         * @return the least minimum height of this band.
         */
        public int getMinHeight() {
            return mMinHeight;
        }

        /**
         * @return the least minimum width of this band.
         */
        public int getMinWidth() {
            return mMinWidth;
        }

        /**
         * @param width to check against
         * @param height to check against
         * @return true if and only if width is {@code >=} this.mMinWidth or height is
         *         {@code >=} this.mMinHeight, false otherwise.
         */
        public boolean satisfiesOrExceeds(final int width, final int height) {
            // Only one dimension needs to reach the minimum, so letterboxed 1920x800 still
            // satisfies HD_1080P.
            return width >= mMinWidth || height >= mMinHeight;
        }

        @Override
        public String toReportableString() {
            // The metric value is the constant name, so renaming a band changes what is reported.
            return name();
        }

        /**
         * The smallest width that is considered in this band.
         */
        public final int mMinWidth;

        /**
         * The smallest height that is considered in this band.
         */
        public final int mMinHeight;
    }
}
