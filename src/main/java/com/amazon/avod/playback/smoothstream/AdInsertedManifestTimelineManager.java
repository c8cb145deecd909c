package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.EmptyAdPlan;
import com.amazon.avod.media.ads.internal.state.AsyncAdPlanRetriever;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * This class manages timeline of the manifest for AdPlan with linear advertisements.
 * SmoothStreaming manifest is in absolute playback position that includes advertisement position.
 *
 * Example:
 * Content Timeline   : [--------------------------------]
 * Ads Timeline       :       [-----]             [-----]
 * Manifest Timeline  : [----] [-----] [-------] [-----]
 *
 * This class provides helper functions to convert absolute playback position to Content playback position,
 * or vice versa.
 *
 *    absoluteManifestPosition := The position in Manifest Timeline.
 *                Is in absolute playback times (includes running ads).
 *
 *    playbackRelativePosition := The position in Content Timeline.
 *                Does not include running ads.
 *
 *  The timeline items are only rebuilt when a new AdPlan is received.
 */
public class AdInsertedManifestTimelineManager implements AsyncAdPlanRetriever.AsyncAdPlanRetrieverListener
{
    @Nonnull
    public final PlaybackSessionContext mPlaybackSessionContext;

    /**
     * List of Timeline Items.  Each Timeline Item is an AdBreak or Main Content.
     */
    public List<AdInsertedManifestTimelineItem> mAdInsertedManifestTimelineItems;

    /**
     * Total duration of all AdBreaks of the current AdPlan.
     */
    public TimeSpan mAdPlanDuration;

    /**
     * Duration of the session without the AdBreaks (manifest duration minus mAdPlanDuration).
     */
    public TimeSpan mSessionDuration;

    /**
     * Duration reported by the content session.
     */
    public TimeSpan mManifestDuration;

    /**
     * AdPlan updated in notifyRetrievalComplete()
     */
    public AdPlan mAdPlan;

    /**
     * Starts with an empty plan and zero durations, so conversions pass positions through
     * unchanged until a plan with breaks is received.
     */
    public AdInsertedManifestTimelineManager(@Nonnull final PlaybackSessionContext playbackSessionContext) {
        mAdPlan = EmptyAdPlan.INSTANCE;
        mAdPlanDuration = TimeSpan.ZERO;
        mSessionDuration = TimeSpan.ZERO;
        mManifestDuration = TimeSpan.ZERO;
        mAdInsertedManifestTimelineItems = new ArrayList<>();

        mPlaybackSessionContext = Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
    }

    /**
     * Take the the position of Content stream and convert it to
     * absolute manifest position = position + running ads duration.
     */
    public TimeSpan getPlaybackAbsolutePosition(final long playbackRelativePositionInMS) {
        // Until ad time has been added there is no offset to apply, so the position passes through
        // unchanged.
        if (mAdPlanDuration == TimeSpan.ZERO) {
            return new TimeSpan(playbackRelativePositionInMS);
        }

        final int TimelineItemIndex = getTimelineItemIndexForPlaybackRelativePosition(playbackRelativePositionInMS);
        if (TimelineItemIndex != -1) {
            final long playbackAbsolutePosition = playbackRelativePositionInMS
                    + TimeUnit.NANOSECONDS.toMillis(mAdInsertedManifestTimelineItems.get(TimelineItemIndex).mRunningAdsDuration.mTimeNanoSeconds);
            // The result is never smaller than the input position.
            return new TimeSpan(Math.max(playbackRelativePositionInMS, playbackAbsolutePosition));
        }

        // not part of any Timeline Item.
        return new TimeSpan(playbackRelativePositionInMS);
    }

    /*
     * Take the absolute manifest position and convert it to
     * playback relative position = positon - running ads duration
     */
    public TimeSpan getPlaybackRelativePosition(final long absolutePlaybackPositionInMS) {
        if (mAdPlanDuration == TimeSpan.ZERO) {
            return new TimeSpan(absolutePlaybackPositionInMS);
        }

        final int TimelineItemIndex = getTimelineItemIndexForAbsloutePlaybackPosition(absolutePlaybackPositionInMS);
        if (TimelineItemIndex != -1) {
            final long playbackRelativePosition = absolutePlaybackPositionInMS
                    - TimeUnit.NANOSECONDS.toMillis(mAdInsertedManifestTimelineItems.get(TimelineItemIndex).mRunningAdsDuration.mTimeNanoSeconds);
            // The result is never larger than the input position.
            return new TimeSpan(Math.min(absolutePlaybackPositionInMS, playbackRelativePosition));
        }

        // not part of any Timeline Item.
        return new TimeSpan(absolutePlaybackPositionInMS);
    }

    /**
     * Linear scan that returns the first item whose range [start, start + duration] contains the
     * position, or -1 if none does. Both ends are inclusive, so a boundary belongs to the earlier
     * item. With items [0,30] and [30,60], position 30 gives index 0.
     */
    public final int getTimelineItemIndexForAbsloutePlaybackPosition(final long absolutePlaybackPositionInMS) {
        for (int i = 0; i < mAdInsertedManifestTimelineItems.size(); ++i) {
            final AdInsertedManifestTimelineItem item = mAdInsertedManifestTimelineItems.get(i);
            final TimeSpan itemEndPosition = TimeSpan.add(item.mStartPosition, item.mDuration);
            if (absolutePlaybackPositionInMS >= TimeUnit.NANOSECONDS.toMillis(item.mStartPosition.mTimeNanoSeconds) &&
                    absolutePlaybackPositionInMS <= TimeUnit.NANOSECONDS.toMillis(itemEndPosition.mTimeNanoSeconds)) {
                return i;
            }
        }
        return -1;
    }

    private int getTimelineItemIndexForPlaybackRelativePosition(final long playbackRelativePositionInMS) {
        int index = -1;
        for (int i = 0; i < mAdInsertedManifestTimelineItems.size(); ++i) {
            final AdInsertedManifestTimelineItem item = mAdInsertedManifestTimelineItems.get(i);
            final long contentStartInMS = TimeUnit.NANOSECONDS.toMillis(
                    item.mStartPosition.mTimeNanoSeconds - item.mRunningAdsDuration.mTimeNanoSeconds);
            if (playbackRelativePositionInMS >= contentStartInMS &&
                    playbackRelativePositionInMS <= contentStartInMS + TimeUnit.NANOSECONDS.toMillis(item.mDuration.mTimeNanoSeconds)) {
                index = i;
            }
        }
        return index;
    }

    @Override
    public void notifyRetrievalComplete(final AdPlan adPlan) {
        // A null plan throws here, before any state changes.
        Preconditions.checkNotNull(adPlan, "adPlan");
        this.mAdPlan = adPlan;
        final List<AdBreak> adBreaks = adPlan.getBreaks();
        // With no breaks, the existing items and ad duration are kept and only the session
        // duration is refreshed.
        if (adBreaks.size() == 0) {
            DLog.errorf("AdInsertedManifestTimelineManager: Encountered adBreak with zero adBreaks.");
            updateSessionDuration();
            return;
        }

        if (mPlaybackSessionContext.getContentSession() == null && mManifestDuration.isZero()) {
            DLog.errorf("AdInsertedManifestTimelineManager: Manifest duration cannot be null.");
            updateSessionDuration();
            return;
        }

        // This duration includes ad time, matching the absolute positions used for the items.
        // Without a content session, the duration recorded earlier is kept.
        if (mPlaybackSessionContext.getContentSession() != null) {
            mManifestDuration = mPlaybackSessionContext.getContentSession().getContext().getDuration();
        }
        DLog.logf("AdInsertedManifestTimelineManager: ManifestDuration: %d", mManifestDuration.getTotalSeconds());

        // Reset before the rebuild so the breaks of an earlier plan do not accumulate.
        mAdPlanDuration = TimeSpan.ZERO;

        // Items are rebuilt from scratch on every received plan.
        mAdInsertedManifestTimelineItems.clear();

        TimeSpan totalAdDuration = TimeSpan.ZERO;
        TimeSpan previousAdBreakStartTime = TimeSpan.ZERO;
        TimeSpan playbackRelativePosition = TimeSpan.ZERO;

        // Runs one extra pass (i == size) to append the main content that follows the last break.
        for (int i = 0; i <= adBreaks.size(); i++) {
            if (i == adBreaks.size()) {
                // Remaining main content after the last AdBreak
                try {
                    // Example: manifest 100s with one 10s break at 30s. The position after the
                    // break is 40, so the trailing item is 100 + 10 - 40 = 70s long.
                    TimeSpan mainTimelineItemDuration = new TimeSpan(mManifestDuration.mTimeNanoSeconds +
                            mAdPlanDuration.mTimeNanoSeconds - playbackRelativePosition.mTimeNanoSeconds);
                    // The trailing item is added only if it starts before the manifest end and has
                    // a nonzero length.
                    if (playbackRelativePosition.mTimeNanoSeconds < mManifestDuration.mTimeNanoSeconds && !mainTimelineItemDuration.isZero()) {
                        mAdInsertedManifestTimelineItems.add(
                                new AdInsertedManifestTimelineItem(playbackRelativePosition, mainTimelineItemDuration, totalAdDuration, AdInsertedManifestTimelineItemType.MAIN)
                        );
                    }
                } catch (Exception e) {
                    DLog.logf("AdInsertedManifestTimelineManager: Exception: %s, mManifestDuration: %s, runningTimelineItemStartTime: %s", e.getStackTrace(), mManifestDuration.getTotalSeconds(), playbackRelativePosition.getTotalSeconds());
                }
                break;
            }

            final AdBreak adBreak = adBreaks.get(i);
            final TimeSpan AdBreakStartTime = adBreak.getStartTime();
            final TimeSpan AdBreakDuration = adBreak.getDuration();

            DLog.logf("AdInsertedManifestTimelineManager: AdBreak: %d, StartTime: %s, Duration: %s, Type: %s", i, AdBreakStartTime.getTotalSeconds(), AdBreakDuration.getTotalSeconds(), adBreak.getAdPositionType().name());

            // Every break counts toward the plan's ad duration, even one whose type adds no items
            // below.
            mAdPlanDuration = TimeSpan.add(mAdPlanDuration, AdBreakDuration);

            // Dispatches on the enum ordinal, so reordering that enum changes which branch runs.
            // Ordinals other than 0 to 2 add no items.
            switch (adBreak.getAdPositionType().ordinal())
            {
                case 0:
                    // AdBreak placed at the very start of the timeline
                    mAdInsertedManifestTimelineItems.add(
                            new AdInsertedManifestTimelineItem(TimeSpan.ZERO, AdBreakDuration, TimeSpan.ZERO, AdInsertedManifestTimelineItemType.AD)
                    );
                    // The next items carry this break in their running ad duration.
                    totalAdDuration = TimeSpan.add(totalAdDuration, AdBreakDuration);
                    playbackRelativePosition = TimeSpan.add(playbackRelativePosition, AdBreakDuration);
                    break;
                case 1:
                case 2:
                    // Main content up to the AdBreak, followed by the AdBreak itself
                    TimeSpan mainItemDuration = new TimeSpan(AdBreakStartTime.mTimeNanoSeconds - previousAdBreakStartTime.mTimeNanoSeconds);
                    mAdInsertedManifestTimelineItems.add(
                            new AdInsertedManifestTimelineItem(playbackRelativePosition, mainItemDuration, totalAdDuration, AdInsertedManifestTimelineItemType.MAIN)
                    );
                    // The ad item starts right where the preceding main item ends.
                    TimeSpan adItemStartPosition = TimeSpan.add(playbackRelativePosition, mainItemDuration);
                    mAdInsertedManifestTimelineItems.add(
                            new AdInsertedManifestTimelineItem(adItemStartPosition, AdBreakDuration, totalAdDuration, AdInsertedManifestTimelineItemType.AD)
                    );
                    totalAdDuration = TimeSpan.add(totalAdDuration, AdBreakDuration);
                    // totalAdDuration now includes this break, so the next main item's running ad
                    // duration counts it.
                    playbackRelativePosition = new TimeSpan(adItemStartPosition.mTimeNanoSeconds + AdBreakDuration.mTimeNanoSeconds);
                    break;

                default:
            }

            // The next main item's length is measured from this break's start time.
            previousAdBreakStartTime = AdBreakStartTime;
        }

        for (AdInsertedManifestTimelineItem item : mAdInsertedManifestTimelineItems) {
            DLog.logf("AdInsertedManifestTimelineManager: Item: %s", item.toString());
        }

        updateSessionDuration();
    }

    /**
     * Update SessionDuration.  See comment of {@link AdInsertedManifestTimelineManager#mSessionDuration}.
     */
    public void updateSessionDuration() {
        // The manifest duration is re-read from the content session on each call, if there is
        // one. Example: manifest 110s with 10s of ads gives a session duration of 100s.
        if (mPlaybackSessionContext.getContentSession() != null) {
            mManifestDuration = mPlaybackSessionContext.getContentSession().getContext().getDuration();
        }
        mSessionDuration = new TimeSpan(mManifestDuration.mTimeNanoSeconds - this.mAdPlanDuration.mTimeNanoSeconds);
        DLog.logf("AdInsertedManifestTimelineManager: ManifestDuration: %s, SessionDuration: %s, AdPlanDuration: %s",
                this.mManifestDuration.toString(), this.mSessionDuration.toString(), this.mAdPlanDuration.toString());
    }
}
