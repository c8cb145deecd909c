/*
 * Describes a seek that landed outside every ad chapter. It holds the seek time in milliseconds,
 * the index of the nearest chapter found and a text description of that chapter, all fixed at
 * construction.
 */
package com.amazon.avod.playback.event.playback;

/**
 * Posted when a seek lands outside every ad chapter, with the chapter found nearest to it.
 */
public class AdPlayHeadOutOfBoundsEvent {
    public final long mSeekTimeInMillis;
    public final int mBestChapterFoundIndex;
    public final String mBestChapterDetails;

    public AdPlayHeadOutOfBoundsEvent(final long seekTimeInMillis, final int bestChapterFoundIndex,
            final String bestChapterDetails) {
        mSeekTimeInMillis = seekTimeInMillis;
        mBestChapterFoundIndex = bestChapterFoundIndex;
        mBestChapterDetails = bestChapterDetails;
    }
}
