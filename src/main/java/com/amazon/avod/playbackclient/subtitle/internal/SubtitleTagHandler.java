/*
 * Gives Android's Html.fromHtml a tag callback that wraps all of the text built so far in a
 * SubtitleSpan each time a tag is reported. The span draws its text, annotations and vertical flag
 * from the single SubtitleTextElement given at construction. The span also receives the canvas
 * helper and the language code.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import org.xml.sax.XMLReader;

/**
 * Handler when html tags are encountered during Html.fromHtml(text).
 * The handling this is currently minimal and is mainly used to insert {@link SubtitleSpan}.
 */
public class SubtitleTagHandler implements Html.TagHandler {
    public final SubtitleTextElement mSubtitleElement;
    public final TTMLV2CanvasUtil mTTMLV2CanvasUtil;
    public final String mCurrentLanguageCode;

    public SubtitleTagHandler(final SubtitleTextElement subtitleElement,
                              final TTMLV2CanvasUtil TTMLV2CanvasUtil,
                              final String currentLanguageCode) {
        // The element and canvas helper are required and fail fast here. The language code may be
        // null and is passed to every span unchecked.
        Preconditions.checkNotNull(subtitleElement, "subtitleElement");
        mSubtitleElement = subtitleElement;

        Preconditions.checkNotNull(TTMLV2CanvasUtil, "TTMLV2CanvasUtil");
        mTTMLV2CanvasUtil = TTMLV2CanvasUtil;

        mCurrentLanguageCode = currentLanguageCode;
    }

    /**
     * Runs for both opening and closing tags and ignores the tag name and reader. Each call made
     * while the text is non-empty attaches a new span from position 0 to the current end, so spans
     * build up across calls. Null or empty text is skipped, since a span there would cover
     * nothing.
     */
    @Override
    public void handleTag(final boolean opening,
                          final String tag,
                          Editable editable,
                          final XMLReader xmlReader) {
        if (editable == null || editable.length() == 0) {
            return;
        }

        final String html = editable.toString();
        // Copies the element's annotations into an immutable list. Guava's builder throws
        // NullPointerException if any entry is null.
        final ImmutableList.Builder<SubtitleAnnotationElement> builder = new ImmutableList.Builder<>();
        builder.addAll(mSubtitleElement.mAnnotationElements);
        final ImmutableList<SubtitleAnnotationElement> mergedList = builder.build();

        // Vertical layout is true only when a region exists and reports itself vertical. A null
        // region yields horizontal.
        final SubtitleSpan span = new SubtitleSpan(
                mSubtitleElement.mSubtitleText,
                mergedList,
                (mSubtitleElement.mRegionElement != null) && mSubtitleElement.mRegionElement.isVertical(),
                mTTMLV2CanvasUtil, mCurrentLanguageCode);
        editable.setSpan(span, 0, html.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
