/*
 * Holds one timed subtitle cue: its text and format, a display window in milliseconds, an optional
 * region and style, and lists of text styles and annotations. Instances are immutable once built,
 * and the nested Builder gathers values field by field. The element compares itself against a Long
 * timestamp so it can be matched against a playback time. Equality uses only the text and the
 * timing.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import com.amazon.avod.core.subtitle.SubtitleFormat;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.List;

/**
 * Stores individual subtitle's content
 */
public class SubtitleTextElement implements Comparable<Long> {
    public final String mSubtitleText;
    public final SubtitleFormat mFormat;
    public final long mBeginTimeMillis;
    public final long mEndTimeMillis;

    public final SubtitleRegionElement mRegionElement;
    public final SubtitleStyleElement mStyleElement;

    public final List<SubtitleTextStyle> mTextStyles;
    public final List<SubtitleAnnotationElement> mAnnotationElements;

    /**
     * Text, format, text styles and annotations are required; a null value throws
     * NullPointerException with a message naming it. Region and style may be null. The times are
     * stored without checking that begin comes before end.
     */
    public SubtitleTextElement(
                                final String subtitleText,
                                final SubtitleFormat format,
                               final long beginTime,
                               final long endTime,
                                final SubtitleRegionElement regionElement,
                                final SubtitleStyleElement subtitleStyle,
                                final List<SubtitleTextStyle> subtitleTextStyles,
                                final List<SubtitleAnnotationElement> annotationElements) {
        mSubtitleText = Preconditions.checkNotNull(subtitleText, "subtitleText");
        mFormat = Preconditions.checkNotNull(format, "format");
        mBeginTimeMillis = beginTime;
        mEndTimeMillis = endTime;
        mRegionElement = regionElement;
        mStyleElement = subtitleStyle;
        mTextStyles = Preconditions.checkNotNull(subtitleTextStyles, "textStyles");
        mAnnotationElements = Preconditions.checkNotNull(annotationElements, "annotationElements");
    }

    /**
     * Returns 0 when the time lies inside the inclusive window, 1 when the cue starts later, and
     * -1 when it has already ended. For a cue from 1000 to 2000, the times 1500 and 2000 give 0,
     * 500 gives 1 and 2500 gives -1. A null argument throws NullPointerException when it is
     * unboxed.
     */
    @Override
    public int compareTo(final Long presentationTimeMillis) {
        return ((mBeginTimeMillis <= presentationTimeMillis) && (presentationTimeMillis <= mEndTimeMillis)) ? 0
                : ((mBeginTimeMillis > presentationTimeMillis) ? 1 : -1);
    }

    /**
     * Only begin time, end time and text are compared. Two cues that differ only in style, region,
     * format, text styles or annotations are equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof SubtitleTextElement)) {
            return false;
        }

        final SubtitleTextElement other = (SubtitleTextElement)obj;
        return Objects.equal(mBeginTimeMillis, other.mBeginTimeMillis) && Objects.equal(mEndTimeMillis, other.mEndTimeMillis)
                && Objects.equal(mSubtitleText, other.mSubtitleText);
    }

    /**
     * Hashes the same three values as equals, with the longs boxed, so equal cues always share a
     * hash code.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{mBeginTimeMillis, mEndTimeMillis, mSubtitleText});
    }

    public static class Builder {
        public String mSubtitleText;
        public SubtitleFormat mFormat;
        /**
         * Unset times stay -1 and pass through build() unchecked. Unset text, format, text styles
         * or annotations make build() throw NullPointerException.
         */
        public long mBeginTime = -1;
        public long mEndTime = -1;

        public SubtitleRegionElement mRegionElement;
        public SubtitleStyleElement mStyleElement;
        public List<SubtitleTextStyle> mTextStyles;
        public List<SubtitleAnnotationElement> mAnnotationElements;

        public SubtitleTextElement build() {
            return new SubtitleTextElement(mSubtitleText, mFormat, mBeginTime, mEndTime, mRegionElement, mStyleElement,
                    mTextStyles, mAnnotationElements);
        }
    }
}
