/*
 * Holds one subtitle line as an immutable value: its text, a start and end index pair, annotation
 * lists placed before and after the text, and text-combine style entries. The constructor rejects
 * a null text or list with a NullPointerException naming the argument. It copies the two
 * annotation lists into new ArrayLists, so later edits to the caller's lists do not reach this
 * element.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/** Element corresponding to a line in subtitle */
public class SubtitleElement {
    public final int mStartIndex;
    public final int mEndIndex;

    public final String mText;
    public final List<SubtitleAnnotationElement> mBeforeAnnotationElements;
    public final List<SubtitleAnnotationElement> mAfterAnnotationElements;
    public final List<SubtitleTextStyle> mSubtitleTextCombineStyleElements;

    public SubtitleElement(final int startIndex,
                           final int endIndex,
                           @Nonnull final String text,
                           @Nonnull final List<SubtitleAnnotationElement> beforeAnnotationElements,
                           @Nonnull final List<SubtitleAnnotationElement> afterAnnotationElements,
                           @Nonnull final List<SubtitleTextStyle> subtitleTextCombineStyleElements) {
        mStartIndex = startIndex;
        mEndIndex = endIndex;

        mText = Preconditions.checkNotNull(text, "text");
        mBeforeAnnotationElements = new ArrayList<>(Preconditions.checkNotNull(beforeAnnotationElements, "beforeAnnotationElements"));
        mAfterAnnotationElements = new ArrayList<>(Preconditions.checkNotNull(afterAnnotationElements, "afterAnnotationElements"));
        mSubtitleTextCombineStyleElements = Preconditions.checkNotNull(subtitleTextCombineStyleElements, "subtitleStyleElements");
    }

    public int getEndIndex() {
        return this.mEndIndex;
    }

    public int getStartIndex() {
        return this.mStartIndex;
    }

    /**
     * True when at least one text-combine style entry was supplied; an empty list gives false.
     */
    public boolean hasTextCombineElements() {
        return !mSubtitleTextCombineStyleElements.isEmpty();
    }
}
