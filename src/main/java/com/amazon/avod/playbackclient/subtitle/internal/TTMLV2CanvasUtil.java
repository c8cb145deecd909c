/*
 * Measures subtitle text and its ruby annotations with the TextView's Paint and turns the results
 * into sizes, offsets and pixel positions for horizontal and vertical layouts, including vertical
 * lines with text-combine runs. Annotation placement is built up in layers: half-extents of the
 * base span and the annotation give a front or back overflow, and those overflows are added to
 * line sizes or applied to positions. Several methods change the shared Paint's text size and set
 * it back to mTextSize, so measurements assume the base size unless a method sets another one.
 * mCalculatedWidth, mCalculatedHeight and mWritingMode are public and assigned from outside; the
 * size getters null-check them, but the vertical X-position methods call mWritingMode.get() once a
 * calculated width exists, so mWritingMode must be assigned before those are called.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.view.Gravity;
import android.widget.TextView;

import com.amazon.avod.core.subtitle.Position;
import com.amazon.avod.core.subtitle.SubtitleRegionWritingMode;
import com.amazon.avod.playbackclient.subtitle.internal.attributes.Dimension;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

public class TTMLV2CanvasUtil {
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    public final TextView mTextView;
    public final Paint mPaint;
    /**
     * Multiplier applied to mTextSize whenever annotation (ruby) text is measured.
     */
    public final float mRubyScale;

    public final float mTextSize;
    /**
     * Stays null until assigned from outside; getHeight and getWidth return 0 unless both
     * calculated dimensions are set.
     */
    public AtomicReference<Integer> mCalculatedHeight;
    public AtomicReference<Integer> mCalculatedWidth;
    public final boolean mIsVertical;
    public final SubtitleTextElement mSubtitleTextElement;
    public List<SubtitleElement> mSubtitleElements;
    /**
     * When null, getWritingMode falls back to TBRL for vertical text and LRTB otherwise.
     */
    public AtomicReference<SubtitleRegionWritingMode> mWritingMode;

    public final boolean mIsRotationOfCharactersEnabled;
    /**
     * Holds single-character strings; when rotation is enabled, vertical measurement uses the
     * width of these characters instead of the font height.
     */
    public final Set<String> mCharsToRotate;
    public final float mRotatedCharactersSpacingFactor;

    public TTMLV2CanvasUtil(final TextView textView,
            @Nonnull final SubtitleTextElement subtitleTextElement,
            final boolean isVertical) {

        // Scalar settings are read from the shared config once here and kept in final fields for
        // the life of this instance.
        final SubtitleConfig subtitleConfig = SubtitleConfig.SingletonHolder.sInstance;
        Preconditions.checkNotNull(textView, "textView");
        mTextView = textView;
        Preconditions.checkNotNull(subtitleTextElement, "SubtitleTextElement");
        mSubtitleTextElement = subtitleTextElement;
        // The TextView's own Paint is used, so every setTextSize below changes the paint the
        // TextView draws with until it is reset to mTextSize.
        mPaint = Preconditions.checkNotNull(mTextView.getPaint(), "paint");
        mIsVertical = isVertical;
        mRubyScale = subtitleConfig.getRubyToBaseScalingFactor();

        mTextSize = mTextView.getTextSize();
        mIsRotationOfCharactersEnabled = subtitleConfig.mIsRotationOfCharactersEnabled.getValue();
        mCharsToRotate = subtitleConfig.mSetOfCharacterToRotateInVerticalSubtitle.getValue();
        mRotatedCharactersSpacingFactor = subtitleConfig.getSpacingScaleAroundVerticalSubtitlesRotatedCharacters();
        Dimension.from(subtitleConfig.mHorizontalSubtitleExtent.getValue());
        Dimension.from(subtitleConfig.mVerticalSubtitleExtent.getValue());
        Dimension.from(subtitleConfig.mSubtitleTopOrigin.getValue());
        Dimension.from(subtitleConfig.mSubtitleLeftOrigin.getValue());
        Dimension.from(subtitleConfig.mSubtitleRightOrigin.getValue());
    }

    @SuppressLint("RtlHardcoded")
    private int getDefaultGravity() {
        // Writing-mode ordinals 2 and 3 place the text vertically centred against the left edge;
        // every other mode is bottom-centred.
        final int writingModeOrdinal = getWritingMode().ordinal();
        if (writingModeOrdinal == 2 || writingModeOrdinal == 3) {
            return Gravity.CENTER_VERTICAL | Gravity.LEFT;
        }
        return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    }


    public float getAnnotationTextMidPoint(@Nonnull final SubtitleAnnotationElement subtitleAnnotationElement) {
        // Get relative mid point of an annotation text
        mPaint.setTextSize(mTextSize * mRubyScale);
        // Compute measured Size
        final float textHeight = mPaint.getFontMetrics().descent - mPaint.getFontMetrics().ascent;
        // Vertically each character takes one font height (descent minus ascent); e.g. 3
        // annotation characters at height 20 give 60, so the method returns 30.
        float measuredSize = mIsVertical ?
                subtitleAnnotationElement.mAnnotationText.length() * textHeight :
                mPaint.measureText(subtitleAnnotationElement.mAnnotationText);
        // Restores the base size so later measurements on the shared Paint are not done at ruby
        // scale.
        mPaint.setTextSize(mTextSize);
        return measuredSize / 2;

    }

    public float getAnnotationTextPositionX(@Nonnull final SubtitleElement subtitleElement,
            @Nonnull final SubtitleAnnotationElement subtitleAnnotationElement,
            float offset) {
        // Both branches first check whether the annotation overhangs the element start; ordinal 1
        // adds that overhang to the offset while the other modes subtract it.
        if (getWritingMode().ordinal() != 1) {
            float textMidValue = getSubtitleElementFrontOffset(subtitleElement, subtitleAnnotationElement);

            if (textMidValue > 0) {
                offset -= textMidValue; // Move the textView by 'textMidPoint' from centre
            } else {
                // With no overhang, the annotation is centred over its base span: base midpoint
                // minus annotation half-extent, e.g. 60 − 30 = +30.
                textMidValue = getBaseTextMidPoint(subtitleElement, subtitleAnnotationElement) -
                getAnnotationTextMidPoint(subtitleAnnotationElement);
                offset += textMidValue;
            }
        } else {
            float textMidValue = getSubtitleElementFrontOffset(subtitleElement, subtitleAnnotationElement);

            if (textMidValue > 0) {
                offset += textMidValue;
            } else {
                textMidValue = getBaseTextMidPoint(subtitleElement, subtitleAnnotationElement);
                offset += textMidValue +
                        getAnnotationTextMidPoint(subtitleAnnotationElement);
            }
        }

        return offset;
    }

    /**
     * Get relative mid point of the base text element
     */
    public float getBaseTextMidPoint(@Nonnull final SubtitleElement subtitleElement, @Nonnull final SubtitleAnnotationElement subtitleAnnotationElement) {
        // Get Base Text
        mPaint.setTextSize(mTextSize);
        // The midpoint is the mean of two extents measured from the element start: up to the
        // annotation start (exclusive) and through the annotation end (inclusive). Vertically,
        // with element start 0, annotation 2..3 and height 20, that gives (40 + 80) / 2 = 60.
        final float textHeight = mPaint.getFontMetrics().descent - mPaint.getFontMetrics().ascent;
        final String subtitleText = mSubtitleTextElement.mSubtitleText;
        // Indices refer to the whole mSubtitleText, so the element start and the annotation bounds
        // must lie inside it, with end + 1 no greater than its length.
        final String visibleSubtitleText = subtitleText.substring(subtitleElement.getStartIndex(), subtitleAnnotationElement.getStart());
        final String visibleSubtitleTextWithAnnotation = subtitleText.substring(subtitleElement.getStartIndex(), (subtitleAnnotationElement.getEnd() + 1));

        // Compute measured Size;
        float measuredSizeOfVisibleSubtitleText =  mIsVertical ?
                visibleSubtitleText.length() * textHeight :
                mPaint.measureText(visibleSubtitleText);

        float measuredSizeOfVisibleSubtitleTextWithAnnotation = mIsVertical ?
                visibleSubtitleTextWithAnnotation.length() * textHeight:
                mPaint.measureText(visibleSubtitleTextWithAnnotation);

        return (measuredSizeOfVisibleSubtitleText + measuredSizeOfVisibleSubtitleTextWithAnnotation) / 2;

    }

    public final int getBaseTextMidPointWithTextCombine(@Nonnull final SubtitleElement subtitleElement, @Nonnull final SubtitleAnnotationElement subtitleAnnotationElement) {
        // Get Base Text
        mPaint.setTextSize(mTextSize);
        final float textHeight = mPaint.getFontMetrics().descent - mPaint.getFontMetrics().ascent;
        final List<SubtitleTextStyle> textCombineStyleElements = subtitleElement.mSubtitleTextCombineStyleElements;
        // Integer division picks the annotation's middle character index; e.g. annotation 4..6
        // gives 5.
        final int midPointOfAnnotation = (subtitleAnnotationElement.getStart() + subtitleAnnotationElement.getEnd()) / 2;

        // Add the total number of characters in vertical direction, then minus the number of characters in multiple lines.
        float measuredSizeOfVisibleSubtitleText = (midPointOfAnnotation - subtitleElement.getStartIndex() + 1) * textHeight;
        for (final SubtitleTextStyle textCombineStyleElement : textCombineStyleElements) {
            if (textCombineStyleElement.getEnd() < midPointOfAnnotation) {
                measuredSizeOfVisibleSubtitleText -= (textCombineStyleElement.getEnd() - textCombineStyleElement.getStart()) * textHeight;
            }
        }

        // Adds half a cell when the middle index (absolute, not relative to the element) is odd;
        // continuing the example, 80 + 10 = 90.
        final float subOneCharTextHeight = midPointOfAnnotation % 2 == 0 ? 0 : textHeight / 2;

        return (int)(measuredSizeOfVisibleSubtitleText + subOneCharTextHeight);
    }

    public float getFontShear() {
        float fontShear = 0.0f;
        final SubtitleStyleElement subtitleStyleElement = mSubtitleTextElement.mStyleElement;
        final String shearVal = (subtitleStyleElement == null) ?
                null :
                subtitleStyleElement.getFontShear();
        if (shearVal != null) {
            try {
                // DecimalFormat in the default locale parses the leading number, so "15%" reads as
                // 15, which is divided by 100 to give 0.15; on failure the method logs and returns
                // 0.
                final Number parsedValue = new DecimalFormat().parse(shearVal);
                if (parsedValue != null) {
                    fontShear = parsedValue.floatValue() / 100.0f;
                } else {
                    DLog.warnf("Parser returned null value while parsing %s to float", shearVal);
                }
            } catch (final ParseException e) {
                DLog.warnf("Encountered ParseException with converting %s to float. Exception message: %s", shearVal, e.getMessage());
            }
        }

        return fontShear;
    }

    @SuppressLint("RtlHardcoded")
    public int getGravity() {
        final SubtitleRegionElement regionElement = mSubtitleTextElement.mRegionElement;

        if (regionElement == null || regionElement.getPosition() == null) {
            return getDefaultGravity();
        }

        final String gravityString = regionElement.getPosition();
        // Tokens are checked in order and the first recognised keyword wins, so "center top"
        // yields top gravity; unknown tokens fall through to the default.
        final String[] tokens = gravityString.split(" ");

        for (final String token : tokens) {
            switch (token.toLowerCase(Locale.US)) {
                case "top":
                    return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                case "bottom":
                    return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                case "left":
                    return Gravity.CENTER_VERTICAL | Gravity.LEFT;
                case "right":
                    return Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                default:
                    // nothing
            }
        }

        return getDefaultGravity();
    }

    public int getHeight() {
        if ((mCalculatedHeight == null) || (mCalculatedWidth == null)) {
            return 0;
        }

        return mCalculatedHeight.get();
    }

    public int getHorizontalSubtitleTextPositionY(final int index,
                                                  final float scale) {
        int lineHeight = 0;
        // The first line is offset by the absolute ascent at the scaled size, which puts its
        // baseline just below the top; later lines step by the full line height times scale, e.g.
        // 30 × 1.5 = 45.
        if (index == 0) {
            mPaint.setTextSize(mTextSize * scale);
            lineHeight = (int) Math.abs(mPaint.getFontMetrics().ascent);
            mPaint.setTextSize(mTextSize);
        } else {
            lineHeight = (int) (mTextView.getLineHeight() * scale);
        }
        return lineHeight;
    }

    public float getLineGap() {
        mPaint.setTextSize(mTextSize);
        // Line gap is the extra leading above the glyph height, rounded up: a line height of 30
        // and a font height of 27.4 give 3.
        return (float) Math.ceil(Math.abs(mTextView.getLineHeight() - (mPaint.getFontMetrics().descent - mPaint.getFontMetrics().ascent)));
    }

    public float getLineHeight() {
        return mTextView.getLineHeight();
    }

    /**
     * Return relative back offset required when overlapping occurs b/w containing and contained regions.
     */
    public final float getMaxBackOffSet(@Nonnull final SubtitleElement subtitleElement, @Nonnull final List<SubtitleAnnotationElement> subtitleAnnotationElements) {
        float maxBackOffset = 0.0f;
        // An empty annotation list yields 0, as does any list where no annotation runs past the
        // end of the base text.
        for (final SubtitleAnnotationElement subtitleAnnotationElement : subtitleAnnotationElements) {
            float backOffset = 0.0f;
            if (subtitleElement.hasTextCombineElements()) {
                // Compute Base + Text Combine text height
                mPaint.setTextSize(mTextSize);
                // Vertical lines with combine runs use the collapsed combine height instead of
                // character count times font height.
                final float textHeight = (float) measureHeightForTextCombineText(subtitleElement);

                backOffset = textHeight - getBaseTextMidPointWithTextCombine(subtitleElement, subtitleAnnotationElement) -
                        getAnnotationTextMidPoint(subtitleAnnotationElement);
                // A negative remainder means the annotation extends past the base end; its size
                // becomes the back offset, e.g. 100 − 90 − 20 = −10 gives 10.
                if (backOffset < 0) {
                    backOffset = Math.abs(backOffset);
                } else {
                    backOffset = 0.0f;
                }
            } else {
                // Compute Base text height
                mPaint.setTextSize(mTextSize);
                final float textHeight = mPaint.getFontMetrics().descent - mPaint.getFontMetrics().ascent;
                final String subtitleText = mSubtitleTextElement.mSubtitleText;
                float measuredSizeOfSubtitleText = mIsVertical ?
                        subtitleText.length() * textHeight :
                        mPaint.measureText(subtitleText);

                // Remaining base length after the annotation centre, minus half the annotation;
                // this uses the full mSubtitleText, not just this element's text.
                backOffset = measuredSizeOfSubtitleText -
                        getBaseTextMidPoint(subtitleElement, subtitleAnnotationElement) -
                        getAnnotationTextMidPoint(subtitleAnnotationElement);
                if (backOffset < 0) {
                    backOffset = Math.abs(backOffset);
                } else {
                    backOffset = 0.0f;
                }
            }
            maxBackOffset = Math.max(maxBackOffset, backOffset);
        }
        return maxBackOffset;
    }

    /**
     * Return relative front offset required when overlapping occurs b/w containing and contained regions.
     */
    public final float getMaxFrontOffSet(@Nonnull final SubtitleElement subtitleElement, @Nonnull final List<SubtitleAnnotationElement> subtitleAnnotationElements) {
        float maxFrontOffset = 0.0f;
        // Front offsets are never negative, so the result starts at 0 and is 0 for an empty list.
        for (final SubtitleAnnotationElement subtitleAnnotationElement : subtitleAnnotationElements) {
            final float frontOffset = getSubtitleElementFrontOffset(subtitleElement, subtitleAnnotationElement);
            maxFrontOffset = Math.max(maxFrontOffset, frontOffset);
        }
        return maxFrontOffset;
    }

    public int getPaddingBottom() {
        return mTextView.getPaddingBottom();
    }

    public int getPaddingLeft() {
        return mTextView.getPaddingLeft();
    }

    public int getPaddingRight() {
        return mTextView.getPaddingRight();
    }

    public int getPaddingTop() {
        return mTextView.getPaddingTop();
    }

    public float getSpacingFactor() {
        // Extra space added around each rotated character in vertical text, scaled from the line
        // height.
        return getLineHeight() * mRotatedCharactersSpacingFactor;
    }

    public float getSubtitleElementFrontOffset(@Nonnull final SubtitleElement subtitleElement,
                                               @Nonnull final SubtitleAnnotationElement subtitleAnnotationElement) {
        float offset = 0.0f;
        // A negative difference means the annotation's half-extent is larger than the distance to
        // the base midpoint, so it would start before the element; e.g. 10 − 30 gives a front
        // offset of 20.
        final float textMidPointValue = getBaseTextMidPoint(subtitleElement, subtitleAnnotationElement) - getAnnotationTextMidPoint(subtitleAnnotationElement);
        if (textMidPointValue < 0) {
            offset = textMidPointValue; // Move the contained region
            offset = Math.abs(offset);
        }
        return offset;
    }

    public final float getSubtitleTextLineMeasuredSize(@Nonnull SubtitleElement subtitleElement) {
        mPaint.setTextSize(mTextSize);
        final String lineText = subtitleElement.mText;
        float textSize = 0;
        if (mIsVertical) {
            final float charHeight = mPaint.getFontMetrics().descent - mPaint.getFontMetrics().ascent;
            for (int i = 0; i < lineText.length(); i++) {
                final String charText = String.valueOf(lineText.charAt(i));
                // Rotated characters lie sideways, so their advance is the glyph width plus the
                // configured spacing rather than the font height.
                if (mIsRotationOfCharactersEnabled && mCharsToRotate.contains(charText)) {
                    final float charWidth = mPaint.measureText(charText);
                    textSize += charWidth + getSpacingFactor() + getLineGap();
                } else {
                    textSize += charHeight + getLineGap();
                }
            }
        } else {
            textSize = mPaint.measureText(lineText);
        }
        // Adds the largest front and the largest back overhang across before and after annotations
        // so that overhanging ruby text fits within the measured size.
        textSize += Math.max(getMaxFrontOffSet(subtitleElement, subtitleElement.mBeforeAnnotationElements),
                getMaxFrontOffSet(subtitleElement, subtitleElement.mAfterAnnotationElements));
        textSize += Math.max(getMaxBackOffSet(subtitleElement, subtitleElement.mBeforeAnnotationElements),
                getMaxBackOffSet(subtitleElement, subtitleElement.mAfterAnnotationElements));
        return textSize;
    }

    public float getTextSize() {
        return mTextSize;
    }

    public int getVerticalSubtitleAnnotationTextPositionY(final float offset,
                                             @Nonnull final SubtitleElement subtitleElement,
                                             @Nonnull final SubtitleAnnotationElement subtitleAnnotationElement) {
        float textMidValue = getSubtitleElementFrontOffset(subtitleElement, subtitleAnnotationElement);
        float yPos = offset;
        // If the annotation overhangs the element start, the annotation moves up by that amount;
        // otherwise it is centred on the base span, using the combine-aware midpoint when combine
        // runs exist.
        if (textMidValue > 0) {
            yPos = offset - textMidValue; // Move the textView by 'textMidPoint' from centre
        } else {
            textMidValue = subtitleElement.hasTextCombineElements() ? getBaseTextMidPointWithTextCombine(subtitleElement, subtitleAnnotationElement) :
                    getBaseTextMidPoint(subtitleElement, subtitleAnnotationElement);

            yPos = offset + textMidValue -
                    getAnnotationTextMidPoint(subtitleAnnotationElement);
        }
        return (int) yPos;
    }

    public int getVerticalSubtitleBaseTextPositionX(@Nonnegative final int offset,
                                                    final float scale,
                                             @Nonnull final SubtitleElement subtitleElement,
                                             @Nonnull final Position position) {
        Preconditions.checkNotNull(subtitleElement, "subtitleElement");
        Preconditions.checkNotNull(position, "position");

        if (subtitleElement.hasTextCombineElements()) {
            final int lineHeight = mTextView.getLineHeight();
            // A combine column is at least one line wide. With offset 200, line height 30, combine
            // width 50, BEFORE and ordinal not 3, the result is 200 − 25 − 15 = 160, using integer
            // division.
            final int textCombineWidth = Math.max(lineHeight, measureWidthForTextCombineText(subtitleElement));

            if (position == Position.BEFORE) {
                if (mWritingMode.get().ordinal() != 3) {
                    return offset - textCombineWidth / 2 - lineHeight / 2;
                } else {
                    return offset + textCombineWidth / 2 - lineHeight / 2;
                }
            } else {
                if (mWritingMode.get().ordinal() != 3) {
                    return offset - textCombineWidth / 2 + lineHeight / 2;
                } else {
                    return offset + textCombineWidth / 2 + lineHeight / 2;
                }
            }
        } else {
            return getVerticalSubtitleTextPositionX(offset, scale, position);
        }
    }

    public int getVerticalSubtitleTextPositionX() {
        if (mCalculatedWidth == null) {
            return 0;
        }

        // Ordinal 3 anchors at 0; other modes start at the calculated width minus horizontal
        // padding.
        if (mWritingMode.get().ordinal() != 3) {
            return Math.abs(mCalculatedWidth.get() - mTextView.getPaddingRight() - mTextView.getPaddingLeft());
        }
        return 0;
    }

    public int getVerticalSubtitleTextPositionX(@Nonnegative final int offset,
                                                final float scale,
                                                @Nonnull final Position position) {
        Preconditions.checkNotNull(position, "position");

        // One vertical column is a scaled line height wide.
        final int textViewWidth = (int) (mTextView.getLineHeight() * scale);

        // Without a calculated width the column is always placed just before the offset, whatever
        // the position.
        if (mCalculatedWidth == null) {
            return offset - textViewWidth;
        }

        if (position == Position.BEFORE) {
            // Ordinal 3 flips which side of the offset the BEFORE and AFTER columns occupy.
            return mWritingMode.get().ordinal() != 3 ?
                    (offset - textViewWidth) :
                    offset;
        } else {
            return mWritingMode.get().ordinal() != 3 ?
                    offset :
                    (offset + textViewWidth);
        }
    }

    public int getWidth() {
        if ((mCalculatedHeight == null) || (mCalculatedWidth == null)) {
            return 0;
        }

        return mCalculatedWidth.get();
    }

    public SubtitleRegionWritingMode getWritingMode() {
        return mWritingMode != null ?
                mWritingMode.get() :
                        mIsVertical ? SubtitleRegionWritingMode.TBRL : SubtitleRegionWritingMode.LRTB;
    }

    /**
     * Combine-aware height plus the largest front and back annotation overhangs, truncated to int.
     */
    public final int measureHeightForTextCombineElementWithOffSets(@Nonnull final SubtitleElement subtitleElement) {
        float height = measureHeightForTextCombineText(subtitleElement);

        height += Math.max(getMaxFrontOffSet(subtitleElement, subtitleElement.mBeforeAnnotationElements),
                getMaxFrontOffSet(subtitleElement, subtitleElement.mAfterAnnotationElements));
        height += Math.max(getMaxBackOffSet(subtitleElement, subtitleElement.mBeforeAnnotationElements),
                getMaxBackOffSet(subtitleElement, subtitleElement.mAfterAnnotationElements));

        return (int)height;
    }

    public final int measureHeightForTextCombineText(final SubtitleElement subtitleElement) {
        final float totalLinesCount = subtitleElement.mText.length();
        final float lineHeight = mTextView.getLineHeight();

        // Each character gets a line height plus gap; each combine run then removes (end − start)
        // line heights without their gaps. Six characters at 30 + 2 give 192, and a run 1..3
        // reduces that to 132.
        int height = (int)((lineHeight + getLineGap()) * totalLinesCount);

        final List<SubtitleTextStyle> textCombineStyleElements = subtitleElement.mSubtitleTextCombineStyleElements;
        for (final SubtitleTextStyle textCombineStyleElement : textCombineStyleElements) {
            final int charactersInCurrentLinesStyle = textCombineStyleElement.getEnd() - textCombineStyleElement.getStart();
            height -= charactersInCurrentLinesStyle * mTextView.getLineHeight();
        }

        return height;
    }

    public final int measureWidthForTextCombineText(@Nonnull final SubtitleElement subtitleElement) {
        mPaint.setTextSize(mTextSize);
        final List<SubtitleTextStyle> textCombineStyleElements = subtitleElement.mSubtitleTextCombineStyleElements;
        final String subtitleText = mSubtitleTextElement.mSubtitleText;
        int width = 0;
        for (final SubtitleTextStyle textCombineStyleElement : textCombineStyleElements) {
            // End index is inclusive here; the widest combine run sets the width, and an empty run
            // list leaves only the line gap.
            final String visibleText = subtitleText.substring(textCombineStyleElement.getStart(), textCombineStyleElement.getEnd() + 1);
            width = (int)Math.max(width, mPaint.measureText(visibleText));
        }

        return (int)(width + getLineGap());
    }
}
