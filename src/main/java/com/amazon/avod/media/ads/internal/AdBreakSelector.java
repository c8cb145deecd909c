package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Identify the ad break we should keep as current for the idler to load/preload.
 */
public class AdBreakSelector {

    /**
     * Read from config once, at construction, so later config changes are not seen by this
     * instance. The draper types are read again on every call.
     */
    public final TimeSpan mAdSelectionTimeSpan;
    public final AdsConfig mAdsConfig;

    /**
     * Create an instance of {@link AdBreakSelector}.
     */
    public AdBreakSelector() {
        mAdsConfig = AdsConfig.getInstance();
        Preconditions.checkNotNull(mAdsConfig, "adsConfig");
        mAdSelectionTimeSpan = mAdsConfig.mAdSelectionTimeSpan.getValue();
    }

    /**
     * Given the time this method is invoked - the play-head position, we decide which is the
     * finite future ad break going to be scheduled i.e act as the current ad break.
     *
     * @param plan {@link AdPlan}
     * @param primaryContentTime - Absolute position of play-head.
     * @return returns next {@link AdBreak} for scheduling otherwise null if
     *         there is no next {@link AdBreak}
     */
    public AdBreak selectNextBreak(final AdPlan plan, final TimeSpan primaryContentTime) {
        Preconditions.checkNotNull(plan, "plan");
        Preconditions.checkNotNull(primaryContentTime, "primaryContentTime");
        for (final AdBreak adBreak : plan.getBreaks()) {
            final String adSystem = adBreak.getAdSystem();
            // The ad system is lower-cased with Locale.US before lookup, so the configured draper
            // types must be lower case. A null ad system is never draper.
            final boolean isDraperAdBreak = adSystem != null
                    && mAdsConfig.mDraperTypes.getValue().contains(adSystem.toLowerCase(Locale.US));
            // an ad break within adSelectionTimeSpan of the play-head is selected, otherwise only a future one
            final boolean willPlay = !adBreak.isPlayed() && (
                    // Draper adBreaks are not selected by proximity to the play-head
                    (!isDraperAdBreak &&
                    Math.abs(adBreak.getStartTime().getTotalMilliseconds()
                            - primaryContentTime.getTotalMilliseconds()) <= mAdSelectionTimeSpan.getTotalMilliseconds()) ||
                    (adBreak.getStartTime().compareTo(primaryContentTime) >= 0));
            // The first match in plan order wins. Example: window 5 s, play-head 100 s, unplayed
            // breaks at 97 s and 120 s. The break at 97 s is picked, but if it is draper it is
            // skipped and the 120 s break is picked.
            if (willPlay) {
                return adBreak;
            }
        }
        return null;
    }

    /**
     * @param plan {@link AdPlan}
     * @param time the time to check for prior unplayed ad breaks
     * @return the latest unplayed ad break prior to the specified time with {@link AdBreak#getRelativeStartTime()} in the specified ads plan. Returns null if
     *         there are no ad breaks prior to the specified time or that the latest is already played.
     */
    public final AdBreak getPriorBreakIfUnPlayed(final AdPlan plan, final TimeSpan time) {
        // Walks from the last break backwards, so the first hit is the latest prior break only if
        // the plan is in ascending start order. Relative start times are compared here, and a
        // break starting exactly at time counts as prior.
        final List<AdBreak> adBreaks = plan.getBreaks();
        final Iterator<AdBreak> reversedBreaks = Lists.reverse(adBreaks).iterator();
        while (reversedBreaks.hasNext()) {
            final AdBreak currentBreak = reversedBreaks.next();
            if (currentBreak.getRelativeStartTime().compareTo(time) <= 0) {
                // We've found the latest ad break prior to 'time', stop looking for older ad breaks but return it if unPlayed
                return !currentBreak.isPlayed() ? currentBreak : null;
            }
        }
        return null;
    }

    /**
     * Get a prior {@link AdBreak} if one exists, which is unplayed.
     *
     * @param plan - the {@link AdPlan}
     * @param seekTargetTime - {@link TimeSpan} of where user has seeked to
     * @param currentPrimaryContentTime - {@link TimeSpan} of where the playhead is currently
     * @return A prior unplayed {@link AdBreak} of where seek target is, otherwise null.
     */
    public AdBreak selectPriorBreakIfUnPlayed(
            final AdPlan plan,
            final TimeSpan seekTargetTime,
            final TimeSpan currentPrimaryContentTime) {
        Preconditions.checkNotNull(plan, "AdPlan");
        final List<AdBreak> adBreaks = plan.getBreaks();
        // Checked before the time arguments, so a plan with no breaks returns null even when the
        // times are null.
        if (adBreaks.size() == 0) {
            // This should be a short-circuit if the stream has no ad-break.
            return null;
        }
        Preconditions.checkNotNull(seekTargetTime, "seekTargetTime");
        Preconditions.checkNotNull(currentPrimaryContentTime, "CurrentPrimaryContentTime");
        final AdBreak priorAdBreakOfSeekTargetTime = getPriorBreakIfUnPlayed(plan, seekTargetTime);
        final AdBreak priorAdBreakOfCurrentPrimaryContentTime = getPriorBreakIfUnPlayed(plan, currentPrimaryContentTime);
        if (priorAdBreakOfCurrentPrimaryContentTime == null) {
            // We have already played the latest ad break - return the latest ad break of the seek target time
            return priorAdBreakOfSeekTargetTime;
        }
        if (priorAdBreakOfSeekTargetTime != null) {
            // Specific handling for draper: watching from the beginning with a single ad break
            if (mAdsConfig.mShouldEnableDraperForWatchFromBeginning.getValue().booleanValue()
                    && adBreaks.size() == 1 && seekTargetTime.isZero()) {
                return priorAdBreakOfSeekTargetTime;
            }
            // String.valueOf turns a null id into "null", so two breaks with null ids count as the
            // same break.
            if (String.valueOf(priorAdBreakOfSeekTargetTime.getId()).equalsIgnoreCase(
                    String.valueOf(priorAdBreakOfCurrentPrimaryContentTime.getId()))) {
                // Both times share the same prior ad break - don't drag back
                return null;
            }
            return priorAdBreakOfSeekTargetTime;
        }
        return null;
    }
}
