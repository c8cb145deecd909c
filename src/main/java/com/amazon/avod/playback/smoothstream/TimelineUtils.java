/*
 * Computes the latest position in a content session from which playback or a resume can start,
 * using margins read once from the smooth streaming config when the object is built. Live streams
 * have no limit. For downloads the end point is the last available time and the margin also
 * includes the cache needed for progressive playback; for other sessions the end point is the
 * content duration.
 */
package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

@Deprecated
public class TimelineUtils {
    public final TimeSpan mRequiredCacheSizeForPlayback;
    public final TimeSpan mResumeMarginFromEnd;
    public final TimeSpan mSeekingBeyondEndMargin;

    public TimelineUtils() {
        SmoothStreamingPlaybackConfig config = SmoothStreamingPlaybackConfig.INSTANCE;
        this.mResumeMarginFromEnd = config.mLastResumablePositionFromEndOfContent.getValue();
        this.mRequiredCacheSizeForPlayback = config.getRequiredCacheSizeForProgressivePlayback();
        this.mSeekingBeyondEndMargin = TimeSpan.fromSeconds(2.0d);
    }

    public TimeSpan getLastResumablePosition(@Nonnull ContentSession session) {
        ContentSessionContext context = session.getContext();
        Preconditions.checkNotNull(context, "context");
        if (context.mVideoSpec.isLiveStream()) {
            // Live content returns TimeSpan.MAX_VALUE, so no resume position is ever clamped.
            return TimeSpan.MAX_VALUE;
        }
        return getLastValidPosition(session, this.mResumeMarginFromEnd);
    }

    public TimeSpan getLastValidPosition(@Nonnull ContentSession session, @Nonnull TimeSpan marginFromEnd) {
        TimeSpan lastAvailableTime;
        Preconditions.checkState(session != null);
        ContentSessionContext context = session.getContext();
        if (context.mSessionType.mIsDownload) {
            lastAvailableTime = session.getLastAvailableTime();
            // Example: a 10 s margin plus 30 s of required cache gives 40 s, so with 100 s
            // available the result is 60 s.
            marginFromEnd = TimeSpan.add(this.mRequiredCacheSizeForPlayback, marginFromEnd);
        } else {
            lastAvailableTime = context.getDuration();
        }
        // Clamps to zero rather than going negative; for example, 30 s of content with a 40 s
        // margin returns zero.
        if (lastAvailableTime.compareTo(marginFromEnd) < 0) {
            return TimeSpan.ZERO;
        }
        return TimeSpan.difference(lastAvailableTime, marginFromEnd);
    }
}
