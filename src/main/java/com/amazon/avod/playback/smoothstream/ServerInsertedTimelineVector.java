package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.media.TimeSpan;
import com.google.common.collect.Range;

import javax.annotation.Nonnull;

/**
 * Class for timeline vector which will contain start/end position of Absolute & Relative scale of particular item.
 * Relative Scale: scale of main/ad video.
 * Absolute Scale:  Combined scale, adbreak + main plus sum of duration of each adbreak/main.
 * Range will represent the start and end of particular vector.
 * TimelineType will represent whether this vector is for main vector or adbreak vector.
 */
public class ServerInsertedTimelineVector {

    /**
     * Absolute ranges are always closed-open. Relative ranges are a closed single point for ads,
     * closed-open for main vectors, and closed for a trailing main vector so the end of content is
     * included.
     */
    public final Range<Long> mVectorAbsoluteRange;
    public final ServerInsertedTimelineVectorType mTimelineItemType;
    public final Range<Long> mVectorRelativeRange;

    public ServerInsertedTimelineVector(final @Nonnull Range<Long> mVectorAbsoluteRange, final @Nonnull Range<Long> vectorRelativeRange, final @Nonnull ServerInsertedTimelineVectorType mTimelineItemType) {
        this.mVectorAbsoluteRange = mVectorAbsoluteRange;
        this.mVectorRelativeRange = vectorRelativeRange;
        this.mTimelineItemType = mTimelineItemType;
    }

    @Override
    public String toString() {
        return "ServerInsertedTimelineVector{" +
                ", mVectorAbsoluteRange= {Start: " + new TimeSpan(mVectorAbsoluteRange.lowerEndpoint()) + ", End: " +  new TimeSpan(mVectorAbsoluteRange.upperEndpoint()) + "}" +
                ", mVectorRelativeRange= {Start: " + new TimeSpan(mVectorRelativeRange.lowerEndpoint()) + ", End: " + new TimeSpan(mVectorRelativeRange.upperEndpoint()) + "}" +
                ", mTimelineItemType=" + mTimelineItemType +
                '}';
    }
}
