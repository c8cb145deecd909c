/*
 * Draws subtitle text with ruby-style annotations onto an Android canvas as a replacement span,
 * either as vertical columns or as horizontal rows. Layout data comes from a shared
 * TTMLV2CanvasUtil: its list of line elements, its calculated width or height, its text view
 * padding, and its line height, gap and offset helpers. The constructor reads the scaling,
 * rotation and font shear settings from SubtitleConfig once. draw walks each line and places the
 * before-annotations, the base text and the after-annotations in turn, moving a running x
 * (vertical) or y (horizontal) position between them. Rotated characters, text-combine runs and
 * leftward character stepping go through the render helpers, and each drawn feature is reported as
 * a metric.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import com.amazon.avod.core.subtitle.Position;
import com.amazon.avod.core.subtitle.SubtitleRegionWritingMode;
import com.amazon.avod.core.subtitle.SubtitleTextAlignmentType;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Replaces its whole range with custom drawing. The width reported to layout comes from the canvas
 * util, not from measuring the covered characters.
 */
public class SubtitleSpan extends ReplacementSpan {

    /**
     * Full subtitle text. Combined runs and horizontal annotations index into it with start and
     * end positions, so those positions must stay inside its length.
     */
    public final String mBaseText;

    public final TTMLV2CanvasUtil mCanvasUtil;

    /**
     * Multiplier from config applied both to annotation text size and to annotation column width,
     * so ruby text is a scaled copy of base metrics.
     */
    public final float mRubyScale;

    /**
     * Base text size captured from the canvas util at construction; later size changes on the util
     * are not seen here.
     */
    public final float mTextSize;

    public final SubtitleConfig mSubtitleConfig;

    public final boolean mIsVertical;

    public final String mCurrentLanguageCode;

    /**
     * A character is rotated only when this flag is on, the character is in mCharsToRotate, and
     * mCurrentLanguageCode is in mRotationSupportedLangCodes.
     */
    public final boolean mIsRotationOfCharactersEnabled;

    public final float mDegreeOfRotation;

    public final Set<String> mRotationSupportedLangCodes;

    public final Set<String> mCharsToRotate;

    public final PlaybackPmetMetricReporter mPmetMetricReporter;

    public final boolean mIsHorizontalSubtitleFontShearEnabled;

    public final boolean mIsVerticalSubtitleFontShearEnabled;

    /**
     * Public entry point that supplies the process-wide SubtitleConfig and metric reporter
     * singletons to the full constructor.
     */
    public SubtitleSpan(@Nonnull final String base, @Nonnull final ImmutableList<SubtitleAnnotationElement> annotations,
                 final boolean isVertical, @Nonnull final TTMLV2CanvasUtil ttmlv2Util, final String currentLanguageCode) {
        this(base, annotations, isVertical, ttmlv2Util, SubtitleConfig.SingletonHolder.sInstance, PlaybackPmetMetricReporter.SingletonHolder.INSTANCE, currentLanguageCode);
    }

    private SubtitleSpan(@Nonnull final String base, @Nonnull final ImmutableList<SubtitleAnnotationElement> annotations,
                 final boolean isVertical, @Nonnull final TTMLV2CanvasUtil ttmlv2Util, @Nonnull final SubtitleConfig subtitleConfig,
                 @Nonnull final PlaybackPmetMetricReporter pmetMetricReporter, final String currentLanguageCode) {
        Preconditions.checkNotNull(base, "base");
        mBaseText = base;
        Preconditions.checkNotNull(annotations, "annotations");
        mIsVertical = isVertical;
        Preconditions.checkNotNull(subtitleConfig, "subtitleConfig");
        mSubtitleConfig = subtitleConfig;
        // Each config value is read once here, so a span keeps the settings that were in force
        // when it was built.
        mRubyScale = mSubtitleConfig.getRubyToBaseScalingFactor();
        Preconditions.checkNotNull(ttmlv2Util, "TTMLV2CanvasHelper");
        mCanvasUtil = ttmlv2Util;
        mTextSize = ttmlv2Util.getTextSize();
        mCurrentLanguageCode = currentLanguageCode;
        mIsRotationOfCharactersEnabled = mSubtitleConfig.mIsRotationOfCharactersEnabled.getValue();
        mRotationSupportedLangCodes = mSubtitleConfig.mCharacterRotationSupportedLanguageCodes.getValue();
        mCharsToRotate = mSubtitleConfig.mSetOfCharacterToRotateInVerticalSubtitle.getValue();
        mDegreeOfRotation = mSubtitleConfig.getDegreeOfRotation();
        Preconditions.checkNotNull(pmetMetricReporter, "pmetMetricReporter");
        mPmetMetricReporter = pmetMetricReporter;
        mIsHorizontalSubtitleFontShearEnabled = mSubtitleConfig.mIsHorizontalSubtitleFontShearEnabled.getValue();
        mIsVerticalSubtitleFontShearEnabled = mSubtitleConfig.mIsVerticalSubtitleFontShearEnabled.getValue();
    }

    @Override
    public void draw(@Nonnull final Canvas canvas, @SuppressWarnings("unused") final CharSequence text,
                     final int start, final int end, final float x, int unusedTop, final int y, int unusedBottom,
                     @Nonnull final Paint paint) {
        // An empty or inverted range draws nothing. The text argument is otherwise ignored,
        // because all content comes from mCanvasUtil elements and mBaseText.
        if (start >= end)  { return; }
        String message;
        Preconditions.checkNotNull(canvas, "Canvas");
        Preconditions.checkNotNull(paint, "Paint");
        // A shear of exactly zero leaves the paint skew untouched. Vertical mode applies the value
        // as given and horizontal mode applies its negation.
        final float fontShearValue = mCanvasUtil.getFontShear();

        if (mIsVertical) {
            if (mIsVerticalSubtitleFontShearEnabled && fontShearValue != 0.00f) {
                paint.setTextSkewX(fontShearValue);
                mPmetMetricReporter.reportSubtitleMetrics(SubtitlePmetMetrics.toReportableString(SubtitlePmetMetrics.FONT_SHEAR));
            }

            final Position beforeAnnotation = Position.BEFORE;
            final Position afterAnnotation = Position.AFTER;

            final List<SubtitleElement> subtitleElements = mCanvasUtil.mSubtitleElements;
            // Running x position of the next column. It is advanced past the before-annotation
            // column, the base column and the after-annotation column of each line, so lines
            // follow one another across the canvas.
            int startX = mCanvasUtil.getVerticalSubtitleTextPositionX();
            // Ascent is stored as a positive distance and added to a top position to get a
            // baseline, since drawText takes a baseline y.
            final int ascent = (int) Math.abs(paint.getFontMetrics().ascent);
            for (final SubtitleElement subtitleElement : subtitleElements) {
                // Vertical start of the line according to the text alignment
                int texturePositionY;
                // Without a calculated height every line starts at the top (y 0), and no alignment
                // offset is applied.
                if (mCanvasUtil.mCalculatedHeight == null) {
                    texturePositionY = 0;
                } else {
                    // The before and after front offsets are compared, and the larger one is used
                    // so that whichever annotation side overhangs most at the top still fits.
                    float lineMeasuredSize = mCanvasUtil.getSubtitleTextLineMeasuredSize(subtitleElement);
                    final float maxFrontOffset = Math.max(
                            mCanvasUtil.getMaxFrontOffSet(subtitleElement, subtitleElement.mBeforeAnnotationElements),
                            mCanvasUtil.getMaxFrontOffSet(subtitleElement, subtitleElement.mAfterAnnotationElements));
                    final float maxBackOffset = Math.max(
                            mCanvasUtil.getMaxBackOffSet(subtitleElement, subtitleElement.mBeforeAnnotationElements),
                            mCanvasUtil.getMaxBackOffSet(subtitleElement, subtitleElement.mAfterAnnotationElements));
                    final SubtitleStyleElement styleElement = mCanvasUtil.mSubtitleTextElement.mStyleElement;
                    final SubtitleTextAlignmentType textAlign = styleElement != null ? styleElement.getTextAlign()
                            : SubtitleTextAlignmentType.START;
                    // The util's own paint is reset to base size before it measures text-combine
                    // lines, so the measured length matches what draw renders.
                    mCanvasUtil.mPaint.setTextSize(mCanvasUtil.mTextSize);
                    if (subtitleElement.hasTextCombineElements()) {
                        lineMeasuredSize = mCanvasUtil.measureHeightForTextCombineElementWithOffSets(subtitleElement);
                    }
                    switch (textAlign.ordinal()) {
                        case 0:
                        case 3:
                            texturePositionY = (int) (mCanvasUtil.mTextView.getPaddingTop() + maxFrontOffset);
                            break;
                        case 1:
                        case 4:
                            texturePositionY = (int) (mCanvasUtil.mCalculatedHeight.get().intValue() - maxBackOffset
                                    - lineMeasuredSize - mCanvasUtil.mTextView.getPaddingBottom())
                                    - mCanvasUtil.mTextView.getPaddingTop();
                            break;
                        default:
                            texturePositionY = (int) ((mCanvasUtil.mCalculatedHeight.get().intValue()
                                    - lineMeasuredSize) / 2f + maxFrontOffset
                                    - mCanvasUtil.mTextView.getPaddingTop());
                            break;
                    }
                }

                final List<SubtitleAnnotationElement> beforeAnnotationElements = subtitleElement.mBeforeAnnotationElements;
                final List<SubtitleAnnotationElement> afterAnnotationElements = subtitleElement.mAfterAnnotationElements;
                if (beforeAnnotationElements.size() > 0) {
                    // The annotation column x is derived from the current column start scaled by
                    // the ruby factor. startX then moves past it, so the base text column sits
                    // after the annotations.
                    final int annotationX = mCanvasUtil.getVerticalSubtitleTextPositionX(startX, mRubyScale, beforeAnnotation);
                    for (final SubtitleAnnotationElement annotationElement : beforeAnnotationElements) {
                        final int annotationTop = mCanvasUtil.getVerticalSubtitleAnnotationTextPositionY(texturePositionY,
                                subtitleElement, annotationElement);
                        message = annotationElement.mAnnotationText;
                        renderVerticalText(paint, canvas, message, annotationX,
                                (int) (ascent * mRubyScale + annotationTop), mTextSize * mRubyScale, true);
                        mPmetMetricReporter.reportSubtitleMetrics(SubtitlePmetMetrics.toReportableString(SubtitlePmetMetrics.VERTICAL_SUBTITLES_WITH_BEFORE_ANNOTATION));
                    }

                    startX = mCanvasUtil.getVerticalSubtitleTextPositionX(annotationX, mRubyScale, afterAnnotation);
                }
                // The base column x is computed from startX at full scale (1f), after any
                // before-annotation column has moved startX.
                final int baseTextX = mCanvasUtil.getVerticalSubtitleBaseTextPositionX(startX, 1f, subtitleElement, beforeAnnotation);
                int startY = texturePositionY + ascent;
                paint.setTextSize(mTextSize);
                if (subtitleElement.hasTextCombineElements()) {
                    // Walks the line by index. Plain characters advance by one, and a text-combine
                    // run advances by its full length. For example, with a line of indices 0 to 4
                    // and a run with start 1 and end 2: index 0 is drawn alone, index 1 draws
                    // substring(1, 3) and jumps to 3, and index 3 is drawn alone.
                    int baseTextPositionYValue = subtitleElement.getStartIndex();
                    final List<SubtitleTextStyle> subtitleTextCombineElements = subtitleElement
                            .mSubtitleTextCombineStyleElements;

                    // Assumes at least one combine style exists whenever hasTextCombineElements is
                    // true. Styles are consumed in list order, so they must be sorted by start
                    // index.
                    SubtitleTextStyle subtitleTextStyleElement = subtitleTextCombineElements.get(0);
                    int nextStyleIndex = 1;
                    while(baseTextPositionYValue < subtitleElement.getEndIndex()) {
                        if (baseTextPositionYValue == subtitleTextStyleElement.getStart()) {
                            // Combined characters are drawn together on a single line
                            message = mBaseText.substring(subtitleTextStyleElement.getStart()
                                    , subtitleTextStyleElement.getEnd() + 1);
                            // Centres the run in the column. A run 30 wide in a column with line
                            // height 20 shifts left by (30 - 20) / 2 = 5.
                            final int textX = baseTextX - (int)(paint.measureText(message) - mCanvasUtil
                                    .getLineHeight())/2;
                            canvas.drawText(message, textX, startY, paint);
                            // After the last style is used, it stays current. Its start is already
                            // behind the index, so every remaining character takes the
                            // single-character branch.
                            if (nextStyleIndex < subtitleTextCombineElements.size()) {
                                subtitleTextStyleElement = subtitleTextCombineElements.get(nextStyleIndex);
                                nextStyleIndex++;
                            }

                            baseTextPositionYValue += message.length();
                            startY = (int) (mCanvasUtil.getLineHeight() + mCanvasUtil.getLineGap() + startY);
                        } else {
                            message = String.valueOf(mBaseText.charAt(baseTextPositionYValue));
                            if (mIsRotationOfCharactersEnabled && mCharsToRotate.contains(message)
                                    && mRotationSupportedLangCodes.contains(mCurrentLanguageCode)) {
                                renderRotatedVerticalText(canvas, paint, message, baseTextX, startY, false);
                                // Rotated characters advance by their own measured width plus the
                                // spacing factor instead of a full line height, since they lie
                                // sideways.
                                startY = (int) (mCanvasUtil.getSpacingFactor() + paint.measureText(message) + startY);
                            } else {
                                final int textX = baseTextX - (int) (paint.measureText(message) - mCanvasUtil
                                        .getLineHeight()) / 2;
                                canvas.drawText(message, textX, startY, paint);
                                startY = (int) (mCanvasUtil.getLineHeight() + mCanvasUtil.getLineGap() + startY);
                            }
                            baseTextPositionYValue++;
                        }
                    }
                    mPmetMetricReporter.reportSubtitleMetrics(SubtitlePmetMetrics.toReportableString(SubtitlePmetMetrics.TEXT_COMBINE));
                } else {
                    renderVerticalText(paint, canvas, subtitleElement.mText, baseTextX, startY, mTextSize, false);
                }

                // Moves startX past the base column, so any after-annotations are placed on the
                // far side of it.
                startX = mCanvasUtil.getVerticalSubtitleBaseTextPositionX(baseTextX, 1f, subtitleElement, afterAnnotation);
                mPmetMetricReporter.reportSubtitleMetrics(SubtitlePmetMetrics.toReportableString(SubtitlePmetMetrics.VERTICAL_SUBTITLES));
                if (afterAnnotationElements.size() > 0) {
                    final int annotationX = mCanvasUtil.getVerticalSubtitleTextPositionX(startX, mRubyScale, beforeAnnotation);
                    for (final SubtitleAnnotationElement annotationElement : afterAnnotationElements) {
                        final int annotationTop = mCanvasUtil.getVerticalSubtitleAnnotationTextPositionY(texturePositionY, subtitleElement, annotationElement);
                        message = annotationElement.mAnnotationText;
                        renderVerticalText(paint, canvas, message, annotationX, (int) (ascent * mRubyScale + annotationTop), mTextSize * mRubyScale, true);
                        mPmetMetricReporter.reportSubtitleMetrics(SubtitlePmetMetrics.toReportableString(SubtitlePmetMetrics.VERTICAL_SUBTITLES_WITH_AFTER_ANNOTATION));
                    }
                    startX = mCanvasUtil.getVerticalSubtitleTextPositionX(annotationX, mRubyScale, afterAnnotation);
                }
            }
        } else {
            if (mIsHorizontalSubtitleFontShearEnabled && fontShearValue != 0.00f){
                paint.setTextSkewX(-fontShearValue);
                mPmetMetricReporter.reportSubtitleMetrics(SubtitlePmetMetrics.toReportableString(SubtitlePmetMetrics.FONT_SHEAR));
            }

            final List<SubtitleElement> subtitleElements = mCanvasUtil.mSubtitleElements;
            final SubtitleRegionWritingMode writingMode = mCanvasUtil.getWritingMode();
            // Running baseline for the whole block. Each call to
            // getHorizontalSubtitleTextPositionY returns an increment that is added to it, so rows
            // stack downward in order.
            int baseY = 0;
            for (final SubtitleElement subtitleElement : subtitleElements) {
                final String renderText = subtitleElement.mText;
                // Horizontal start of the line according to the text alignment and writing mode
                int baseXPosition;
                // Without a calculated width every line starts at x 0, and no alignment offset is
                // applied.
                if (mCanvasUtil.mCalculatedWidth == null) {
                    baseXPosition = 0;
                } else {
                    final float lineMeasuredSize = mCanvasUtil.getSubtitleTextLineMeasuredSize(subtitleElement);
                    final float maxFrontOffset = Math.max(
                            mCanvasUtil.getMaxFrontOffSet(subtitleElement, subtitleElement.mBeforeAnnotationElements),
                            mCanvasUtil.getMaxFrontOffSet(subtitleElement, subtitleElement.mAfterAnnotationElements));
                    final SubtitleStyleElement styleElement = mCanvasUtil.mSubtitleTextElement.mStyleElement;
                    // Horizontal lines default to centre alignment, whereas vertical lines default
                    // to start.
                    final SubtitleTextAlignmentType textAlign = styleElement != null ? styleElement.getTextAlign()
                            : SubtitleTextAlignmentType.CENTER;
                    if (mCanvasUtil.getWritingMode().ordinal() != 1) {
                        switch (textAlign.ordinal()) {
                            case 0:
                            case 3:
                                baseXPosition = 0;
                                break;
                            case 1:
                            case 4:
                                baseXPosition = (int) Math.abs(mCanvasUtil.mCalculatedWidth.get().intValue()
                                        - lineMeasuredSize - mCanvasUtil.mTextView.getPaddingRight()
                                        - mCanvasUtil.mTextView.getPaddingLeft());
                                break;
                            default:
                                baseXPosition = (int) (Math.abs(mCanvasUtil.mCalculatedWidth.get().intValue()
                                        - lineMeasuredSize) / 2f
                                        - mCanvasUtil.mTextView.getPaddingLeft());
                                break;
                        }
                        // A positive front offset shifts the line right, so an annotation that
                        // overhangs the start of the base text is not cut off.
                        if (maxFrontOffset > 0f) {
                            baseXPosition = (int) (baseXPosition + maxFrontOffset);
                        }
                    } else {
                        // In writing mode ordinal 1, x is the right edge that characters are
                        // stepped back from, which is why the start case uses the line length
                        // itself.
                        switch (textAlign.ordinal()) {
                            case 0:
                            case 3:
                                baseXPosition = (int) lineMeasuredSize;
                                break;
                            case 1:
                            case 4:
                                baseXPosition = Math.abs(mCanvasUtil.mCalculatedWidth.get().intValue()
                                        - mCanvasUtil.mTextView.getPaddingRight()
                                        - mCanvasUtil.mTextView.getPaddingRight());
                                break;
                            default:
                                baseXPosition = (int) (Math.abs(mCanvasUtil.mCalculatedWidth.get().intValue()
                                        - lineMeasuredSize) / 2f
                                        - mCanvasUtil.mTextView.getPaddingRight() + lineMeasuredSize);
                                break;
                        }
                        if (maxFrontOffset > 0f) {
                            // The offset is subtracted here because text grows leftward in this
                            // mode.
                            baseXPosition = (int) (baseXPosition - maxFrontOffset);
                        }
                    }
                }
                final List<SubtitleAnnotationElement> beforeAnnotationElements = subtitleElement.mBeforeAnnotationElements;
                final List<SubtitleAnnotationElement> afterAnnotationElements = subtitleElement.mAfterAnnotationElements;
                if (beforeAnnotationElements.size() > 0) {
                    // The annotation row is advanced using the ruby scale, so its height matches
                    // the smaller text.
                    baseY += mCanvasUtil.getHorizontalSubtitleTextPositionY(baseY, mRubyScale);
                    for (final SubtitleAnnotationElement annotationElement : beforeAnnotationElements) {
                        // Calculating x position of annotation text
                        final int annotationX = (int)mCanvasUtil.getAnnotationTextPositionX(subtitleElement, annotationElement, baseXPosition);
                        paint.measureText(mBaseText.substring(annotationElement.getStart(), annotationElement.getEnd()));
                        renderHorizontalAnnotationText(paint, canvas, annotationElement, annotationX, baseY, mTextSize * mRubyScale, writingMode);
                        mPmetMetricReporter.reportSubtitleMetrics(SubtitlePmetMetrics.toReportableString(
                                SubtitlePmetMetrics.HORIZONTAL_SUBTITLE_WITH_BEFORE_ANNOTATION));
                    }
                }

                // The base row advances at full scale below any before-annotation row.
                baseY += mCanvasUtil.getHorizontalSubtitleTextPositionY(baseY, 1f);
                paint.setTextSize(mTextSize);

                if (writingMode.ordinal() != 1) {
                    canvas.drawText(renderText, baseXPosition, baseY, paint);
                } else {
                    // Characters are drawn one by one towards the left
                    int baseXValue = baseXPosition;
                    int maxValue = renderText.length();
                    for (int counter = 0; counter < maxValue; counter++) {
                        message = String.valueOf(renderText.charAt(counter));
                        // Width is subtracted before drawing, so each character's right edge meets
                        // the previous character's left edge, starting at baseXPosition.
                        baseXValue -= paint.measureText(message);
                        canvas.drawText(message, baseXValue, baseY, paint);
                    }
                }
                if (afterAnnotationElements.size() > 0) {
                    // After-annotations get their own row below the base text, advanced at ruby
                    // scale.
                    baseY += mCanvasUtil.getHorizontalSubtitleTextPositionY(baseY, mRubyScale);
                    for (final SubtitleAnnotationElement annotationElement : afterAnnotationElements) {
                        // Calculating x position of annotation text
                        final int annotationX = (int)mCanvasUtil.getAnnotationTextPositionX(subtitleElement, annotationElement, baseXPosition);
                        paint.measureText(mBaseText.substring(annotationElement.getStart(), annotationElement.getEnd()));
                        renderHorizontalAnnotationText(paint, canvas, annotationElement, annotationX, baseY, mTextSize * mRubyScale, writingMode);
                        mPmetMetricReporter.reportSubtitleMetrics(SubtitlePmetMetrics.toReportableString(
                                SubtitlePmetMetrics.HORIZONTAL_SUBTITLE_WITH_AFTER_ANNOTATION));
                    }
                }
            }
        }
    }

    @Override
    public int getSize(@Nonnull final Paint paint, @Nonnull final CharSequence text, final int start, final int end,
                       @Nullable final Paint.FontMetricsInt fm) {
        // Zero width for an empty range. Otherwise the paint is set to base size and the util's
        // precomputed width is returned; fm is left as passed.
        if (start >= end) { return 0; }
        paint.setTextSize(mCanvasUtil.getTextSize());
        return mCanvasUtil.getWidth();
    }

    /**
     * Draws one annotation row at the given scaled size. annotationScale is used directly as a
     * text size, so callers pass the base size times the ruby factor.
     */
    public final void renderHorizontalAnnotationText(@Nonnull final Paint paint, @Nonnull final Canvas canvas, @Nonnull final SubtitleAnnotationElement annotationElement, final int annotationTextPositionX, final int annotationTextPositionY, final float annotationScale, @Nonnull final SubtitleRegionWritingMode writingMode) {
        paint.setTextSize(annotationScale);
        final String annotationText = annotationElement.mAnnotationText;
        if (writingMode.ordinal() == 1) {
            // Characters are drawn one by one towards the left
            int baseXValue = annotationTextPositionX;
            for (int counter = 0; counter < annotationText.length(); counter++) {
                final String message = String.valueOf(annotationText.charAt(counter));
                canvas.drawText(message, baseXValue, annotationTextPositionY, paint);
                baseXValue -= paint.measureText(message);
            }
        } else {
            canvas.drawText(annotationElement.mAnnotationText, annotationTextPositionX, annotationTextPositionY, paint);
        }
    }

    /**
     * Draws one character turned by the configured degree. The origin moves to the far edge of the
     * column (scaled for ruby) and up by the ascent, so rotation pivots at the top of the glyph
     * cell.
     */
    public final void renderRotatedVerticalText(@Nonnull final Canvas canvas, @Nonnull final Paint paint, @Nonnull final String renderText,final int startX, final int startY, final boolean isRubyText) {
        final float linePadding = mCanvasUtil.getLineHeight();
        final int translatePointX =  (int)(startX + (isRubyText ? mRubyScale * linePadding: linePadding));
        final int translatePointY = (int)(startY - Math.abs(paint.getFontMetrics().ascent));
        // Centres the glyph across the column width after rotation. The y of one ascent puts the
        // baseline just below the rotated origin.
        final int positionXOfRotatedText = (int)(( linePadding - paint.measureText(renderText))/2f);
        // save and restore keep the translate and rotate from affecting any later drawing on the
        // canvas.
        canvas.save();
        canvas.translate(translatePointX,translatePointY);
        canvas.rotate(mDegreeOfRotation);
        canvas.drawText(renderText, positionXOfRotatedText, Math.abs(paint.getFontMetrics().ascent), paint);
        canvas.restore();
        mPmetMetricReporter.reportSubtitleMetrics(SubtitlePmetMetrics.toReportableString(SubtitlePmetMetrics.ROTATED_TEXT));
    }

    /**
     * Draws text down a column one character per step. Rotatable characters are delegated to
     * renderRotatedVerticalText, and all others are centred in a column as wide as the line
     * height, scaled for ruby.
     */
    public final void renderVerticalText(@Nonnull final Paint paint, @Nonnull final Canvas canvas, @Nonnull final String subtitleText, final int startX, int startY, final float textSize, final boolean isRubyText) {
        paint.setTextSize(textSize);
        String message;
        for (int stringCount = 0; stringCount < subtitleText.length(); stringCount++) {
            message = String.valueOf(subtitleText.charAt(stringCount));
            if (mIsRotationOfCharactersEnabled && mCharsToRotate.contains(message)
                    && mRotationSupportedLangCodes.contains(mCurrentLanguageCode)) {
                renderRotatedVerticalText(canvas, paint, message, startX, startY, isRubyText);
                startY = (int) (mCanvasUtil.getSpacingFactor() + paint.measureText(message) + startY);
            } else {
                final float lineWidth = isRubyText ? mCanvasUtil.getLineHeight() * mRubyScale : mCanvasUtil.getLineHeight();
                // For example, line height 40 and ruby scale 0.5 give a ruby column 20 wide; a
                // character 12 wide then starts at startX + (20 - 12) / 2 = startX + 4.
                final int baseXValue = (int) ((lineWidth - paint.measureText(message)) / 2f + startX);
                canvas.drawText(message, baseXValue, startY, paint);
                // Non-rotated characters advance by the line gap plus the column's line height,
                // using the same ruby scaling as the width.
                startY = (int) (mCanvasUtil.getLineGap() + (isRubyText ? mCanvasUtil.getLineHeight() * mRubyScale : mCanvasUtil.getLineHeight()) + startY);
            }
        }
    }
}
