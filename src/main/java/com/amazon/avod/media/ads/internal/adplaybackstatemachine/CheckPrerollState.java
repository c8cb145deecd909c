/*
 * Decides at playback start whether a preroll plays. It selects the next ad break for the video's
 * start position from the plan and asks PrerollStatus whether that break is playable. It then
 * fires an AdBreakTrigger for the break, or PLAY to go straight to content, and reports the
 * outcome as an AdPreroll metric.
 */
package com.amazon.avod.media.ads.internal.adplaybackstatemachine;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.internal.AdBreakSelector;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.state.AdBreakTrigger;
import com.amazon.avod.media.ads.internal.state.AdEnabledPlaybackState;
import com.amazon.avod.media.ads.internal.state.AdEnabledPlayerStateType;
import com.amazon.avod.media.ads.internal.state.PrerollStatus;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

public class CheckPrerollState extends AdEnabledPlaybackState {

    public final AdBreakSelector mBreakSelector;

    public CheckPrerollState(final AdPlaybackStateMachineContext context,
                             final AdBreakSelector breakSelector) {
        super(AdEnabledPlayerStateType.CHECK_PREROLL, context);

        mBreakSelector = Preconditions.checkNotNull(breakSelector, "breakSelector");
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        final TimeSpan startPosition = mContext.mVideoSpecification.mStartTime;

        // nextBreak is whatever the selector returns for the start position; PrerollStatus judges
        // whether it is playable.
        final AdBreak nextBreak = mBreakSelector.selectNextBreak(mContext.getPlan(), startPosition);

        final PrerollStatus prerollStatus = PrerollStatus.getPrerollStatus(startPosition, nextBreak, mContext);

        if (prerollStatus.mIsPlayable) {
            doTrigger(new AdBreakTrigger(nextBreak));
        } else {
            doTrigger(PlayerTriggers.PLAY);
        }

        // Reported after the trigger has been dispatched, so the metric follows the transition.
        reportPrerollStatus(prerollStatus);
    }

    public void reportPrerollStatus(final PrerollStatus prerollStatus) {
        DLog.logf("CheckPrerollState - Preroll: %s", prerollStatus.mReportingName);
        // Metric type "AdEvent", name "AdPreroll", with the status's reporting name as the value.
        mContext.getPrimaryEventReporter().reportMetric(
                "AdEvent",
                "AdPreroll",
                null,
                prerollStatus.mReportingName,
                null);
    }
}
