package com.amazon.avod.media.ads.internal;

import com.amazon.avod.ads.api.AdBreakInfo;
import com.amazon.avod.media.TimeSpan;

import java.util.Comparator;

/**
 * Orders ad breaks by their offset, resolved against the video duration when one is known.
 */
class Java7TimeTravelFix implements Comparator<AdBreakInfo> {
    private final TimeSpan videoDuration;

    public Java7TimeTravelFix(final TimeSpan videoDuration) {
        this.videoDuration = videoDuration;
    }

    @Override
    public int compare(final AdBreakInfo adBreakInfo1, final AdBreakInfo adBreakInfo2) {
        // Without a video duration the raw offset is compared; with one, each offset is resolved
        // against the total milliseconds. Long.compare avoids subtraction overflow.
        final long first = videoDuration == null? adBreakInfo1.mOffset.mDuration.mMilliseconds : adBreakInfo1.mOffset.getDuration(videoDuration.getTotalMilliseconds()).mMilliseconds;
        final long second = videoDuration == null? adBreakInfo2.mOffset.mDuration.mMilliseconds : adBreakInfo2.mOffset.getDuration(videoDuration.getTotalMilliseconds()).mMilliseconds;
        return Long.compare(first, second);
    }
}
