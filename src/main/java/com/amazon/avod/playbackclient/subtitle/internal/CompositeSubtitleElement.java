package com.amazon.avod.playbackclient.subtitle.internal;

import android.view.Gravity;

import com.amazon.avod.core.subtitle.SubtitleFormat;
import com.amazon.avod.playbackclient.subtitle.internal.attributes.Dimension;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;

/**
 * Class aggregating all the attributes of older subtitle elements to aid in the rendering of
 * subtitles.
 *
 * This element holds on to the raw text and the current Region/Style metadata values associated
 * with the said subtitle text.
 */
public class CompositeSubtitleElement {

    /**
     * Shared result for "nothing found": empty text, no region, style or elements.
     */
    public static final CompositeSubtitleElement NO_CAPTION =
            new CompositeSubtitleElement("" /* Text */, null, null);

    public final String mText;
    public final SubtitleRegionElement mRegion;
    public final SubtitleStyleElement mStyle;
    @SuppressWarnings("unused")
    public final ImmutableList<SubtitleTextElement> mSubtitleTextElements;

    // Layout values read from SubtitleConfig when the element is created.
    public final Dimension mHorizontalSubtitleExtent;
    public final Dimension mVerticalSubtitleExtent;
    public final Dimension mSubtitleTopOrigin;
    public final Dimension mSubtitleLeftOrigin;
    public final Dimension mSubtitleRightOrigin;

    // Region and style are not passed on; the element is built without them.
    public CompositeSubtitleElement(final String text,
                                    final SubtitleRegionElement region,
                                    final SubtitleStyleElement style) {
        // isForced is false, the element list is empty, and layout values come from the global
        // config singleton.
        this(text, null, null,
             ImmutableList.<SubtitleTextElement>of() /* subtitleTextElements */,
             SubtitleConfig.SingletonHolder.sInstance, false);
    }

    /**
     * @param subtitleTextElements viz. Text elements that are part of a line in the caption
     *                             FOR a {@link SubtitleLanguage}
     * @param isForced             viz. if represented by true, then it is a forced narrative
     */
    public CompositeSubtitleElement(final String text, final SubtitleRegionElement region,
            final SubtitleStyleElement style,
            final ImmutableList<SubtitleTextElement> subtitleTextElements,
            final SubtitleConfig subtitleConfig,
            final boolean isForced) {
        // Checked first because every layout Dimension below is read from it.
        Preconditions.checkNotNull(subtitleConfig, "subtitleConfig");

        Preconditions.checkNotNull(text, "text");
        mText = text;

        mRegion = region;
        mStyle = style;

        Preconditions.checkNotNull(subtitleTextElements, "subtitleTextElements");
        mSubtitleTextElements = subtitleTextElements;

        // Each element converts the config values current at construction, so a config change
        // affects only elements created afterwards.
        mHorizontalSubtitleExtent = Dimension.from(subtitleConfig.mHorizontalSubtitleExtent.getValue());
        mVerticalSubtitleExtent = Dimension.from(subtitleConfig.mVerticalSubtitleExtent.getValue());
        mSubtitleTopOrigin = Dimension.from(subtitleConfig.mSubtitleTopOrigin.getValue());
        mSubtitleLeftOrigin = Dimension.from(subtitleConfig.mSubtitleLeftOrigin.getValue());
        mSubtitleRightOrigin = Dimension.from(subtitleConfig.mSubtitleRightOrigin.getValue());
    }

    /**
     * Fetch the value for DisplayAlign (aka vertical alignment) based on {@link SubtitleFormat}
     */
    private int getDisplayAlignGravity() {
        // Without a region, vertical alignment is TOP even when a style is set.
        if (mRegion == null) {
            return Gravity.TOP;
        }

        // TTML2: DisplayAlign is taken from the Region, other formats take it from the Style
        if (mRegion.getFormat() == SubtitleFormat.TTMLv2) {
            return mRegion.getDisplayAlignGravity();
        } else if (mStyle != null) {
            return mStyle.getDisplayAlignGravity();
        }

        return Gravity.TOP;
    }

    /**
     * Fetch the value for TextAlign (aka horizontal alignment) based on {@link SubtitleFormat}
     */
    private int getTextAlignGravity() {
        // Without a region, horizontal alignment is CENTER_HORIZONTAL even when a style is set.
        if (mRegion == null) {
            return Gravity.CENTER_HORIZONTAL;
        }

        // TTML2: TextAlign is taken from the Region, other formats take it from the Style
        if (mRegion.getFormat() == SubtitleFormat.TTMLv2) {
            return mRegion.getTextAlignGravity();
        } else if (mStyle != null) {
            return mStyle.getTextAlignGravity();
        }

        return Gravity.CENTER_HORIZONTAL;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CompositeSubtitleElement)) {
            return false;
        }
        CompositeSubtitleElement compositeSubtitleElement = (CompositeSubtitleElement) o;

        // Equality ignores the five layout Dimensions, so elements built under different config
        // values can still compare equal.
        return Objects.equal(mText, compositeSubtitleElement.mText)
            && Objects.equal(mRegion, compositeSubtitleElement.mRegion)
            && Objects.equal(mStyle, compositeSubtitleElement.mStyle)
            && Objects.equal(mSubtitleTextElements, compositeSubtitleElement.mSubtitleTextElements);
    }

    /**
     * Fetch the value for either Style element or Region element based on
     * {@link SubtitleFormat}
     *
     * @return values for the attribute based on format applyable values are present.
     *         Else, the default values are returned
     */
    public Dimension getExtent() {
        Dimension extent = null;
        if (mRegion != null) {
            // Unlike alignment, which uses the region only for TTMLv2, extent and origin use the
            // region for every format except DFXP, where the style supplies them.
            if (mRegion.getFormat() != SubtitleFormat.DFXP) {
                extent = mRegion.getExtent();
            } else if (mStyle != null) {
                extent = mStyle.getExtent();
            }
        }

        // A null or AUTO extent falls back to the default, "80% 15%".
        return extent == null || extent.equals(Dimension.AUTO) ? SubtitleAttribute.Defaults.EXTENT : extent;
    }

    /**
     * @return the combination of DisplayAlign and TextAlign to determine complete Gravity position
     */
    public int getGravity() {
        // TextAlign and DisplayAlign occupy separate Gravity bits, so OR-ing keeps both; with no
        // region this yields CENTER_HORIZONTAL | TOP.
        return getTextAlignGravity() | getDisplayAlignGravity();
    }

    /**
     * Fetch the value for either Style element or Region element based on
     * {@link SubtitleFormat}
     *
     * @return values for the attribute based on format applyable values are present.
     *         Else, the default values are returned
     */
    public Dimension getOrigin() {
        Dimension origin = null;
        if (mRegion != null) {
            // Same format rule as getExtent: the region for every format except DFXP, and the
            // style for DFXP.
            if (mRegion.getFormat() != SubtitleFormat.DFXP) {
                origin = mRegion.getOrigin();
            } else if (mStyle != null) {
                origin = mStyle.getOrigin();
            }
        }

        return origin == null || origin.equals(Dimension.AUTO) ? SubtitleAttribute.Defaults.ORIGIN : origin;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the four fields equals compares; keep the two in step.
        return Arrays.hashCode(new Object[]{mText, mRegion, mStyle, mSubtitleTextElements});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("text", mText)
                .add("region", mRegion)
                .add("style", mStyle)
                .toString();
    }
}
