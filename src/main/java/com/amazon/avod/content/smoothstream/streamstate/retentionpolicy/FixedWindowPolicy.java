/*
 * Keeps a fragment when its time span overlaps a window fixed at construction. The window runs
 * from the playback position at that moment to the content end, which is the video start time plus
 * the duration. The window never moves, and shouldRetain ignores its cache index and context.
 */
package com.amazon.avod.content.smoothstream.streamstate.retentionpolicy;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;

import javax.annotation.Nonnull;

/**
 * Provide a policy where only data in the current window is retained.
 *
 */
public class FixedWindowPolicy implements RetentionPolicy {

    public final long mStartPositionInNanoseconds;
    public final long mEndPositionInNanoseconds;

    public FixedWindowPolicy(@Nonnull final ContentSessionContext context) {
        mStartPositionInNanoseconds = context.mState.mPlayPositionInNanoseconds;
        mEndPositionInNanoseconds = context.mVideoSpec.mStartTime.mTimeNanoSeconds
                + context.getDuration().mTimeNanoSeconds;
    }

    @Override
    public boolean shouldRetain(@Nonnull final SmoothStreamingURI uri, final long cacheIndex, @Nonnull final ContentSessionContext context) {
        final long chunkStart = uri.getPresentationTimeInNanos();
        final long chunkEnd = chunkStart + uri.getDurationInNanos();
        // Closed overlap test, so a chunk touching either edge counts. Example: for a 10s–60s
        // window, an 8s–10s chunk is kept because 10 <= 10, and a 60s–62s chunk is also kept.
        return (mStartPositionInNanoseconds <= chunkEnd) && (chunkStart <= mEndPositionInNanoseconds);
    }
}
