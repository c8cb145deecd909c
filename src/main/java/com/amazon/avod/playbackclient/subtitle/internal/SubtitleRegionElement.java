/*
 * Describes a subtitle region, the area a subtitle is laid out in, through one abstract type with
 * two forms. RegionElementV1 reports DFXP and carries only an id and a style id, answering every
 * layout query with null, zero or false. RegionElementV2 reports TTMLv2 and carries layout data:
 * extent, origin, overflow, gravities, alignment, position and writing mode. Each form has a
 * Builder with public fields that build() passes to the constructor, so a builder with no id set
 * fails on build.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import com.amazon.avod.core.subtitle.SubtitleDisplayAlignment;
import com.amazon.avod.core.subtitle.SubtitleFormat;
import com.amazon.avod.core.subtitle.SubtitleRegionWritingMode;
import com.amazon.avod.core.subtitle.SubtitleTextAlignmentType;
import com.amazon.avod.playbackclient.subtitle.internal.attributes.Dimension;
import com.amazon.avod.playbackclient.subtitle.internal.attributes.Overflow;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Objects;

import javax.annotation.Nullable;

public abstract class SubtitleRegionElement {
    @Nullable
    public abstract String getId();

    @Nullable
    public abstract String getStyleId();

    /** Subtitle format this region belongs to */
    public abstract SubtitleFormat getFormat();

    // Optional
    @Nullable
    public abstract Dimension getOrigin();

    @Nullable
    public abstract Dimension getExtent();

    @Nullable
    public abstract SubtitleRegionWritingMode getWriteMode();

    @Nullable
    public abstract String getPosition();

    /**
     * Gravity values are plain ints; V1 returns 0 for both this and the display gravity, and V2
     * returns what it was built with.
     */
    public abstract int getTextAlignGravity();

    public abstract int getDisplayAlignGravity();

    public abstract boolean isVertical();

    /**
     * Region for TTMLv2 subtitles; only the id is required, the object fields may be null, and the
     * int gravities are 0 when left unset in the Builder.
     */
    public static class RegionElementV2 extends SubtitleRegionElement {
        public final String mId;
        public final Dimension mExtent;
        public final Dimension mOrigin;
        public final Overflow mOverflow;
        public final int mTextAlignGravity;
        public final int mDisplayAlignGravity;
        public final SubtitleDisplayAlignment mDisplayAlignment;
        public final String mPosition;
        public final SubtitleRegionWritingMode mWriteMode;
        public final SubtitleTextAlignmentType mTextAlignment;

        public RegionElementV2(
                @Nullable final String id,
                @Nullable final Dimension extent,
                @Nullable final Dimension origin,
                @Nullable final Overflow overflow,
                final int textAlignGravity,
                final int displayAlignGravity,
                @Nullable final SubtitleDisplayAlignment displayAlignment,
                @Nullable final String position,
                @Nullable final SubtitleRegionWritingMode writeMode,
                @Nullable final SubtitleTextAlignmentType textAlignment) {
            // The id parameter is marked @Nullable, but a null id throws NullPointerException
            // here, so every RegionElementV2 has an id.
            mId = Objects.requireNonNull(id);
            mExtent = extent;
            mOrigin = origin;
            mOverflow = overflow;
            mTextAlignGravity = textAlignGravity;
            mDisplayAlignGravity = displayAlignGravity;
            mDisplayAlignment = displayAlignment;
            mPosition = position;
            mWriteMode = writeMode;
            mTextAlignment = textAlignment;
        }

        @Override
        public boolean isVertical() {
            // A region with no writing mode is treated as horizontal.
            if (mWriteMode == null) {
                return false;
            }

            // Writing modes at these positions of the enum are the vertical ones
            final int ordinal = mWriteMode.ordinal();
            // The check depends on the declaration order of SubtitleRegionWritingMode, so
            // inserting or reordering constants there changes which modes count as vertical.
            return ordinal == 2 || ordinal == 3 || ordinal == 6;
        }

        @Override
        public SubtitleFormat getFormat() {
            return SubtitleFormat.TTMLv2;
        }

        @Override
        public String getId() {
            return mId;
        }

        /**
         * V2 regions have no style id, so this always returns null.
         */
        public String getStyleId() {
            return null;
        }

        @Override
        public Dimension getExtent() {
            return mExtent;
        }

        @Override
        public Dimension getOrigin() {
            return mOrigin;
        }

        @Override
        public SubtitleRegionWritingMode getWriteMode() {
            return mWriteMode;
        }

        public String getPosition() {
            return mPosition;
        }

        @Override
        public int getTextAlignGravity() {
            return mTextAlignGravity;
        }

        @Override
        public int getDisplayAlignGravity() {
            return mDisplayAlignGravity;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }

            if (!(obj instanceof RegionElementV2)) {
                return false;
            }

            final RegionElementV2 that = (RegionElementV2) obj;
            // All ten fields take part, compared null-safely through Guava, with the int gravities
            // boxed for the comparison.
            return com.google.common.base.Objects.equal(this.mId, that.mId) &&
                    com.google.common.base.Objects.equal(this.mExtent, that.mExtent) &&
                    com.google.common.base.Objects.equal(this.mOrigin, that.mOrigin) &&
                    com.google.common.base.Objects.equal(this.mOverflow, that.mOverflow) &&
                    com.google.common.base.Objects.equal(this.mTextAlignGravity, that.mTextAlignGravity) &&
                    com.google.common.base.Objects.equal(this.mDisplayAlignGravity, that.mDisplayAlignGravity) &&
                    com.google.common.base.Objects.equal(this.mDisplayAlignment, that.mDisplayAlignment) &&
                    com.google.common.base.Objects.equal(this.mPosition, that.mPosition) &&
                    com.google.common.base.Objects.equal(this.mWriteMode, that.mWriteMode) &&
                    com.google.common.base.Objects.equal(this.mTextAlignment, that.mTextAlignment);
        }

        @Override
        public int hashCode() {
            // Hashes six of the ten fields equals compares; because they are a subset, equal
            // regions still hash the same, and regions differing only in display alignment,
            // position, writing mode or text alignment share a hash.
            return Arrays.hashCode(new Object[]{mId, mExtent, mOrigin, mOverflow, mTextAlignGravity, mDisplayAlignGravity});
        }

        @Override
        public String toString() {
            final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
            toStringHelper.add("id", mId);
            toStringHelper.add("extent", mExtent);
            toStringHelper.add("origin", mOrigin);
            toStringHelper.add("overflow", mOverflow);
            toStringHelper.add("textAlignGravity", mTextAlignGravity);
            toStringHelper.add("displayAlignGravity", mDisplayAlignGravity);
            toStringHelper.add("textAlignment", mTextAlignment);
            toStringHelper.add("position", mPosition);
            toStringHelper.add("writeMode", mWriteMode);
            toStringHelper.add("textAlignment", mTextAlignment);
            return toStringHelper.toString();
        }

        /**
         * Mutable staging object: set the public fields in any order, then call build(); mId must
         * be set, and fields left untouched reach the region as null or 0.
         */
        public static class Builder {
            public String mId;
            public Dimension mExtent;
            public Dimension mOrigin;
            public Overflow mOverflow;
            public int mTextAlignGravity;
            public int mDisplayAlignGravity;
            public SubtitleDisplayAlignment mDisplayAlignment;
            public String mPosition;
            public SubtitleRegionWritingMode mWriteMode;
            public SubtitleTextAlignmentType mTextAlignment;

            /**
             * Each call creates a new region from the current field values, so one builder can be
             * reused for several regions.
             */
            public RegionElementV2 build() {
                return new RegionElementV2(mId, mExtent, mOrigin, mOverflow, mTextAlignGravity, mDisplayAlignGravity, mDisplayAlignment,
                        mPosition, mWriteMode, mTextAlignment);
            }
        }
    }

    /**
     * Region for DFXP subtitles, identified by an id and a style id; it has no layout of its own
     * and is never vertical.
     */
    public static class RegionElementV1 extends SubtitleRegionElement {
        public final String mId;
        public final String mStyleId;

        public RegionElementV1(@Nullable final String id, @Nullable final String styleId) {
            // Both values are required despite the @Nullable markers; a null id or style id throws
            // NullPointerException with the argument name.
            mId = Preconditions.checkNotNull(id, "id");
            mStyleId = Preconditions.checkNotNull(styleId, "styleId");
        }

        @Override
        public boolean isVertical() {
            return false;
        }

        @Override
        public SubtitleFormat getFormat() {
            return SubtitleFormat.DFXP;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getStyleId() {
            return mStyleId;
        }

        /**
         * Geometry, writing mode and position are not carried by V1, so these return null.
         */
        @Nullable
        public Dimension getOrigin() {
            return null;
        }

        @Nullable
        public Dimension getExtent() {
            return null;
        }

        @Nullable
        public SubtitleRegionWritingMode getWriteMode() {
            return null;
        }

        @Nullable
        public String getPosition() {
            return null;
        }

        @Override
        public int getTextAlignGravity() {
            return 0;
        }

        @Override
        public int getDisplayAlignGravity() {
            return 0;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }

            if (!(obj instanceof RegionElementV1)) {
                return false;
            }

            final RegionElementV1 that = (RegionElementV1) obj;
            // Equality and hashing use only the id and the style id, so two V1 regions with the
            // same pair are interchangeable.
            return com.google.common.base.Objects.equal(this.mId, that.mId)
                    && com.google.common.base.Objects.equal(this.mStyleId, that.mStyleId);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(new Object[]{mId, mStyleId});
        }

        @Override
        public String toString() {
            final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
            toStringHelper.add("id", mId);
            toStringHelper.add("styleId", mStyleId);
            return toStringHelper.toString();
        }

        /**
         * Leaving either field unset makes build() throw NullPointerException.
         */
        public static class Builder {
            public String mId;
            public String mStyleId;

            public RegionElementV1 build() {
                return new RegionElementV1(mId, mStyleId);
            }
        }
    }
}
