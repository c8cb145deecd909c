package com.amazon.avod.playbackclient.subtitle.internal;

import com.amazon.avod.core.subtitle.SubtitleAnnotationTextPosition;
import com.google.common.base.MoreObjects;

/**
 * The class represents the information around the location of the annotation in the subtitle line
 */
public class SubtitleAnnotationElement {

    /**
     * mStart is inclusive and mEnd exclusive within the owning text element, so start 2 and end 5
     * cover characters 2, 3 and 4.
     */
    public final int mStart;
    public final int mEnd;
    public final String mAnnotationText;
    public final SubtitleAnnotationTextPosition mTextPosition;

    public SubtitleAnnotationElement(final int start,
                                     final int end,
                                     final String mAnnotationText,
                                     final SubtitleAnnotationTextPosition mTextPosition) {
        // The parameters share the field names, so "this." is required for these assignments to
        // reach the fields.
        this.mStart = start;
        this.mEnd = end;
        this.mAnnotationText = mAnnotationText;
        this.mTextPosition = mTextPosition;
    }

    /**
     *
     * @return the end character index (exclusive) for this annotation. The character index is
     * within the {@link SubtitleTextElement} in which this {@link SubtitleAnnotationElement} has
     * been embedded.
     */

    public int getEnd() {
        return mEnd;
    }

    /**
     *
     * @return the start character index (inclusive) for this annotation. The character index is
     * within the {@link SubtitleTextElement} in which this {@link SubtitleAnnotationElement} has
     * been embedded.
     */
    public int getStart() {
        return mStart;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("Start", mStart)
                          .add("End", mEnd)
                          .add("AnnotationText", mAnnotationText)
                          .add("TextPosition", mTextPosition).toString();
    }

    /**
     * Builder class for {@link SubtitleAnnotationElement}
     */
    public static class Builder {
        public int mStart;
        public int mEnd;
        public String mAnnotationText;
        public SubtitleAnnotationTextPosition mTextPosition;

        public SubtitleAnnotationElement build() {
            return new SubtitleAnnotationElement(mStart, mEnd, mAnnotationText, mTextPosition);
        }
    }

}
