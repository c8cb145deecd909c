/*
 * Immutable record of one segment of an ad-inserted manifest timeline, an ad break or main
 * content, placed by absolute start position and length. The timeline manager builds an ordered
 * list of these from an ad plan. It converts positions between absolute and content time by adding
 * or subtracting the matching item's mRunningAdsDuration.
 */
package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class AdInsertedManifestTimelineItem
{
    @Nonnull
    public final TimeSpan mStartPosition;

    @Nonnull
    public final TimeSpan mDuration;

    /**
     * Sum of ad break durations before this item, not counting its own; for example, the main and
     * ad items after a single 30s break both carry 30s.
     */
    @Nonnull
    public final TimeSpan mRunningAdsDuration;

    @Nonnull
    public final AdInsertedManifestTimelineItemType mAdInsertedManifestTimelineItemType;

    public AdInsertedManifestTimelineItem(@Nonnull final TimeSpan startPosition,
                                          @Nonnull final TimeSpan duration,
                                          @Nonnull final TimeSpan runningAdsDuration,
                                          @Nonnull final AdInsertedManifestTimelineItemType adInsertedManifestTimelineItemType) {
        // A null argument fails here with NullPointerException.
        mStartPosition = Preconditions.checkNotNull(startPosition, "startPosition");
        mDuration = Preconditions.checkNotNull(duration, "duration");
        mRunningAdsDuration = Preconditions.checkNotNull(runningAdsDuration, "runningAdsDuration");
        mAdInsertedManifestTimelineItemType = Preconditions.checkNotNull(adInsertedManifestTimelineItemType, "AdInsertedManifestTimelineItemType");
    }

    @Override
    public String toString() {
        return new StringBuilder().append("AdInsertedManifestTimelineItem{")
                .append("StartPositionInSec=").append(mStartPosition.getTotalSeconds())
                .append(", DurationInSec=").append(mDuration.getTotalSeconds())
                .append(", RunningAdsDurationInSec=").append(mRunningAdsDuration.getTotalSeconds())
                .append(", TimelineItemType=").append(mAdInsertedManifestTimelineItemType.name())
                .append('}').toString();
    }
}
