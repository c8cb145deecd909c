/*
 * On entry, picks the next ad break for the playback start time and either starts it as a preroll
 * or starts the content, then reports which preroll case applied.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.internal.AdBreakSelector;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggers;
import com.amazon.avod.util.DLog;

import javax.annotation.Nonnull;

/**
 * Check to see if we have prerolls that should be played.
 */
@Deprecated
public class CheckPrerollState extends AdEnabledPlaybackState {

    /**
     * Chooses which break in the current plan comes next from a given position.
     */
    public final AdBreakSelector mBreakSelector;

    public CheckPrerollState(@Nonnull final AdPlaybackStateMachineContext context, @Nonnull final AdBreakSelector breakSelector) {
        super(AdEnabledPlayerStateType.CHECK_PREROLL, context);
        mBreakSelector = breakSelector;
    }

    @Override
    public void enter(@Nonnull final Trigger<PlayerTriggerType> trigger) {
        final TimeSpan startTime = mContext.mVideoSpecification.mStartTime;
        // Only a break whose start time is exactly zero counts as a preroll; a null result or any
        // later break leads to PLAY.
        final AdBreak nextAdBreak = mBreakSelector.selectNextBreak(mContext.getPlan(), startTime);
        if (nextAdBreak != null && nextAdBreak.getStartTime().equals(TimeSpan.ZERO)) {
            // The next break begins at time zero, so it is a preroll.
            doTrigger(new AdBreakTrigger(nextAdBreak));
        } else {
            // No break is scheduled at time zero; begin playing the content.
            doTrigger(PlayerTriggers.PLAY);
        }
        // The status is reported after the trigger has been issued, and is derived separately from
        // the start time, the selected break and the context.
        reportPrerollStatus(PrerollStatus.getPrerollStatus(startTime, nextAdBreak, mContext));

    }

    public void reportPrerollStatus(PrerollStatus prerollStatus) {
        DLog.logf("CheckPrerollState - Preroll: %s", prerollStatus.mReportingName);
        mContext.getPrimaryEventReporter().reportMetric("AdEvent", "AdPreroll", null, prerollStatus.mReportingName, null);
    }

}
