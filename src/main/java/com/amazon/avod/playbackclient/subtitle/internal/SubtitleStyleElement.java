/*
 * Models a parsed subtitle style block in two forms behind one set of abstract getters, so callers
 * can read either form without knowing which one they hold. StyleElementV1 carries layout data:
 * extent, origin, overflow and two alignment gravities. StyleElementV2 carries typographic data:
 * font shear, text combine, emphasis, ruby settings and text alignment. Each form answers the
 * getters it has no data for with a fixed default of null, 0 or UNRECOGNIZED. Both forms are
 * immutable value objects with field-by-field equality, and each has a mutable Builder whose
 * build() passes its fields to the constructor.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import com.amazon.avod.core.subtitle.SubtitleRubyPosition;
import com.amazon.avod.core.subtitle.SubtitleTextAlignmentType;
import com.amazon.avod.core.subtitle.SubtitleTextCombineType;
import com.amazon.avod.core.subtitle.SubtitleTextStylingType;
import com.amazon.avod.playbackclient.subtitle.internal.attributes.Dimension;
import com.amazon.avod.playbackclient.subtitle.internal.attributes.Overflow;
import com.google.common.base.MoreObjects;

import java.util.Arrays;
import java.util.Objects;

/**
 * Represents a style block.
 */
public abstract class SubtitleStyleElement {

    /**
     * @return style block id
     */
    public abstract String getId();

    /**
     * @return style extent value
     */
    public abstract Dimension getExtent();

    /**
     * @return style origin value
     */
    public abstract Dimension getOrigin();

    /**
     *  @return string value describing skewed angle of glyph
     */
    public abstract String getFontShear();

    /**
     * @return string value describing the font style: normal, italic
     */
    public abstract String getFontStyle();

    /**
     * @return gravity used for the text alignment
     */
    public abstract int getTextAlignGravity();

    /**
     * @return gravity used for the display alignment
     */
    public abstract int getDisplayAlignGravity();

    /**
     * @return Defines appearance of ruby text
     */
    public abstract SubtitleTextStylingType getRuby();

    /**
     * @return Defines location of ruby characters relative to ruby base characters
     */
    public abstract SubtitleRubyPosition getRubyPosition();

    /**
     * @return Specifies the alignment of inline contents along the inline-axis
     */
    public abstract SubtitleTextAlignmentType getTextAlign();

    /**
     * @return Defines the appearance of text where multiple characters take the width given by only one or zero characters
     */
    public abstract SubtitleTextCombineType getTextCombine();

    /**
     * Manages the style of text.
     */
    public static class StyleElementV2 extends SubtitleStyleElement {
        /**
         * The abstract getters do not expose font family, weight, size, color or text emphasis, so
         * those values are read straight from these public final fields.
         */
        public final String mId;
        public final String mFontFamily;
        public final String mFontWeight;
        public final String mFontStyle;
        public final String mFontShear;
        public final String mFontSize;
        public final String mColor;
        public final String mTextEmphasis;
        public final SubtitleTextStylingType mRuby;
        public final SubtitleRubyPosition mRubyPosition;
        public final SubtitleTextAlignmentType mTextAlignment;
        public final SubtitleTextCombineType mTextCombine;

        /**
         * Parameter order differs from the field declaration order: font shear comes after color,
         * and text combine comes before text emphasis. Most parameters are Strings, so swapped
         * arguments still compile. Builder.build() passes them in the matching order.
         */
        public StyleElementV2(final String id,
                              final String fontFamily,
                              final String fontWeight,
                              final String fontStyle,
                              final String fontSize,
                              final String color,
                              final String fontShear,
                              final SubtitleTextCombineType textCombine,
                              final String textEmphasis,
                              final SubtitleTextStylingType ruby,
                              final SubtitleRubyPosition rubyPosition,
                              final SubtitleTextAlignmentType textAlignmentType) {
            // The id is the one required value. A null id throws NullPointerException here,
            // including from a Builder whose mId was never set. Every other argument may be null.
            mId = Objects.requireNonNull(id);
            mFontFamily = fontFamily;
            mFontWeight = fontWeight;
            mFontStyle = fontStyle;
            mFontSize = fontSize;
            mColor = color;
            mFontShear = fontShear;
            mTextCombine = textCombine;
            mTextEmphasis = textEmphasis;
            mRuby = ruby;
            mRubyPosition = rubyPosition;
            mTextAlignment = textAlignmentType;
        }

        @Override
        public String getId() {
            return mId;
        }

        /**
         * V2 holds no layout data, so extent and origin are always null. Callers reading through
         * the base type must handle that null.
         */
        @Override
        public Dimension getExtent() {
            return null;
        }

        @Override
        public Dimension getOrigin() {
            return null;
        }

        @Override
        public String getFontShear() {
            return mFontShear;
        }

        @Override
        public String getFontStyle() {
            return mFontStyle;
        }

        /**
         * V2 stores no gravities and reports 0 for both. A V1 built without setting its gravities
         * reports the same value.
         */
        @Override
        public int getTextAlignGravity() {
            return 0;
        }

        @Override
        public int getDisplayAlignGravity() {
            return 0;
        }

        @Override
        public SubtitleTextStylingType getRuby() {
            return mRuby;
        }

        @Override
        public SubtitleRubyPosition getRubyPosition() {
            return mRubyPosition;
        }

        @Override
        public SubtitleTextAlignmentType getTextAlign() {
            return mTextAlignment;
        }

        @Override
        public SubtitleTextCombineType getTextCombine() {
            return mTextCombine;
        }

        /**
         * Compares all twelve fields, with null matching null through Objects.equals. The
         * instanceof check means a StyleElementV1 is never equal to a V2, even when both have the
         * same id.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (!(obj instanceof StyleElementV2)) {
                return false;
            }

            StyleElementV2 other = (StyleElementV2)obj;
            return Objects.equals(mId, other.mId)
                    && Objects.equals(mFontFamily, other.mFontFamily)
                    && Objects.equals(mFontWeight, other.mFontWeight)
                    && Objects.equals(mFontStyle, other.mFontStyle)
                    && Objects.equals(mFontSize, other.mFontSize)
                    && Objects.equals(mColor, other.mColor)
                    && Objects.equals(mFontShear, other.mFontShear)
                    && Objects.equals(mTextCombine, other.mTextCombine)
                    && Objects.equals(mTextEmphasis, other.mTextEmphasis)
                    && Objects.equals(mRuby, other.mRuby)
                    && Objects.equals(mRubyPosition, other.mRubyPosition)
                    && Objects.equals(mTextAlignment, other.mTextAlignment);
        }

        /**
         * Hashes the same twelve fields as equals, so equal elements always produce equal hash
         * codes. Arrays.hashCode counts a null entry as 0.
         */
        @Override
        public int hashCode() {
            return Arrays.hashCode(new Object[] { mId, mFontFamily, mFontWeight, mFontStyle, mFontSize, mColor, mFontShear, mTextCombine,
                    mTextEmphasis, mRuby, mRubyPosition, mTextAlignment });
        }

        /**
         * Names every field, including nulls, so two elements that differ only in a null field
         * still print differently.
         */
        @Override
        public String toString() {
            final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
            helper.add("id", mId);
            helper.add("fontFamily", mFontFamily);
            helper.add("fontWeight", mFontWeight);
            helper.add("fontStyle", mFontStyle);
            helper.add("fontSize", mFontSize);
            helper.add("color", mColor);
            helper.add("fontShear", mFontShear);
            helper.add("textCombine", mTextCombine);
            helper.add("textEmphasis", mTextEmphasis);
            helper.add("ruby", mRuby);
            helper.add("rubyPosition", mRubyPosition);
            helper.add("textAlignment", mTextAlignment);
            return helper.toString();
        }

        /**
         * Mutable holder with public fields and no defaults, so any reference that is not set
         * stays null. The constructor accepts null for everything except mId. Each build() copies
         * the current values into a new immutable element, so the builder can be changed and built
         * again without affecting earlier results.
         */
        public static class Builder {
            public String mId;
            public String mFontFamily;
            public String mFontWeight;
            public String mFontStyle;
            public String mFontSize;
            public String mColor;
            public String mFontShear;
            public SubtitleTextCombineType mTextCombine;
            public String mTextEmphasis;
            public SubtitleTextStylingType mRuby;
            public SubtitleRubyPosition mRubyPosition;
            public SubtitleTextAlignmentType mTextAlignment;

            public StyleElementV2 build() {
                return new StyleElementV2(mId, mFontFamily, mFontWeight, mFontStyle, mFontSize, mColor, mFontShear, mTextCombine,
                        mTextEmphasis, mRuby, mRubyPosition, mTextAlignment);
            }
        }
    }

    /**
     * Manages the style of text.
     */
    public static class StyleElementV1 extends SubtitleStyleElement {
        /**
         * Layout-oriented form carrying extent, origin, overflow and two int gravities. Overflow
         * has no getter and is reachable only through its public field.
         */
        public final String mId;
        public final String mFontFamily;
        public final String mFontWeight;
        public final String mFontStyle;
        public final String mFontSize;
        public final String mColor;
        public final Dimension mExtent;
        public final Dimension mOrigin;
        public final Overflow mOverflow;
        public final int mTextAlignGravity;
        public final int mDisplayAlignGravity;

        /**
         * Apart from the id, null references are accepted. The gravity ints are stored as given,
         * with no range check.
         */
        public StyleElementV1(final String id,
                               final String fontFamily,
                               final String fontWeight,
                               final String fontStyle,
                               final String fontSize,
                               final String color,
                               final Dimension extent,
                               final Dimension origin,
                               final Overflow overflow,
                               final int textAlignGravity,
                               final int displayAlignGravity) {
            // A null id throws NullPointerException here, so a Builder used without setting mId
            // fails at build().
            mId = Objects.requireNonNull(id);
            mFontFamily = fontFamily;
            mFontWeight = fontWeight;
            mFontStyle = fontStyle;
            mFontSize = fontSize;
            mColor = color;
            mExtent = extent;
            mOrigin = origin;
            mOverflow = overflow;
            mTextAlignGravity = textAlignGravity;
            mDisplayAlignGravity = displayAlignGravity;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public Dimension getExtent() {
            return mExtent;
        }

        @Override
        public Dimension getOrigin() {
            return mOrigin;
        }

        /**
         * V1 has no font shear, so this returns null. The four enum getters below return
         * UNRECOGNIZED rather than null, so a caller can switch on them without a null check;
         * switching on a null enum would throw.
         */
        @Override
        public String getFontShear() {
            return null;
        }

        @Override
        public String getFontStyle() {
            return mFontStyle;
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
        public SubtitleTextStylingType getRuby() {
            return SubtitleTextStylingType.UNRECOGNIZED;
        }

        @Override
        public SubtitleRubyPosition getRubyPosition() {
            return SubtitleRubyPosition.UNRECOGNIZED;
        }

        @Override
        public SubtitleTextAlignmentType getTextAlign() {
            return SubtitleTextAlignmentType.UNRECOGNIZED;
        }

        @Override
        public SubtitleTextCombineType getTextCombine() {
            return SubtitleTextCombineType.UNRECOGNIZED;
        }

        /**
         * Compares eleven fields. Extent, origin and overflow rely on their own equals. The int
         * gravities are autoboxed for Objects.equals, which gives the same result as == on ints.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (!(obj instanceof StyleElementV1)) {
                return false;
            }

            StyleElementV1 other = (StyleElementV1)obj;
            return Objects.equals(mId, other.mId)
                    && Objects.equals(mFontFamily, other.mFontFamily)
                    && Objects.equals(mFontWeight, other.mFontWeight)
                    && Objects.equals(mFontStyle, other.mFontStyle)
                    && Objects.equals(mFontSize, other.mFontSize)
                    && Objects.equals(mColor, other.mColor)
                    && Objects.equals(mExtent, other.mExtent)
                    && Objects.equals(mOrigin, other.mOrigin)
                    && Objects.equals(mOverflow, other.mOverflow)
                    && Objects.equals(mTextAlignGravity, other.mTextAlignGravity)
                    && Objects.equals(mDisplayAlignGravity, other.mDisplayAlignGravity);
        }

        /**
         * Hashes the same eleven fields as equals. The boxed gravity ints hash to their own
         * values.
         */
        @Override
        public int hashCode() {
            return Arrays.hashCode(new Object[] { mId, mFontFamily, mFontWeight, mFontStyle, mFontSize, mColor, mExtent, mOrigin, mOverflow, mTextAlignGravity, mDisplayAlignGravity });
        }

        @Override
        public String toString() {
            final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
            helper.add("id", mId);
            helper.add("fontFamily", mFontFamily);
            helper.add("fontWeight", mFontWeight);
            helper.add("fontStyle", mFontStyle);
            helper.add("fontSize", mFontSize);
            helper.add("color", mColor);
            helper.add("extent", mExtent);
            helper.add("origin", mOrigin);
            helper.add("overflow", mOverflow);
            helper.add("textAlignGravity", mTextAlignGravity);
            helper.add("displayAlignGravity", mDisplayAlignGravity);
            return helper.toString();
        }

        /**
         * Unset gravities keep the int default of 0, and unset references stay null. Build fails
         * only when mId is null.
         */
        public static class Builder {
            public String mId;
            public String mFontFamily;
            public String mFontWeight;
            public String mFontStyle;
            public String mFontSize;
            public String mColor;
            public Dimension mExtent;
            public Dimension mOrigin;
            public Overflow mOverflow;
            public int mTextAlignGravity;
            public int mDisplayAlignGravity;

            public StyleElementV1 build() {
                return new StyleElementV1(mId, mFontFamily, mFontWeight, mFontStyle, mFontSize, mColor, mExtent, mOrigin, mOverflow,
                        mTextAlignGravity, mDisplayAlignGravity);
            }
        }
    }
}
