package com.amazon.avod.playbackclient.subtitle.internal;

/**
 * Stores the start and the end of the SubtitlePart during which
 * the text style will be applied
 */
public class SubtitleTextStyle {
    /**
     * Fields are public, so writes can bypass the setters; nothing checks that start is not after
     * end.
     */
    public int mEnd;
    public int mStart;
    public String mStyleId;
    public boolean mHasTextCombineTag;

    public int getEnd() {
        return mEnd;
    }

    public int getStart() {
        return mStart;
    }

    public void setEnd(final int end) {
        this.mEnd = end;
    }

    public void setStart(final int start) {
        this.mStart = start;
    }
}
