/*
 * On entry, decides whether a seek must first pass through an unplayed ad break. It asks the break
 * selector for a prior unplayed break, given the plan, the target and the current position. If the
 * target is at or past that break's start, it fires an AdBreakTrigger; otherwise it fires a
 * MonitorTrigger at the target. The player seek itself runs on exit, using the stored target.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.internal.AdBreakSelector;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.state.StandardPlayerStateType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.media.playback.state.trigger.SeekTrigger;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

/**
 * The state entered when processes a seek trigger.
 */
public class SeekState extends AdEnabledPlaybackState {

    public final AdBreakSelector mBreakSelector;
    /**
     * Written on every entry and read on exit, so exit relies on enter having set it.
     */
    public TimeSpan mSeekTarget;

    public SeekState(final AdPlaybackStateMachineContext stateMachineContext, final AdBreakSelector breakSelector) {
        super(StandardPlayerStateType.SEEKING, stateMachineContext);
        mBreakSelector = breakSelector;
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        final SeekTrigger seekTrigger = CastUtils.castTo(trigger, SeekTrigger.class);
        Preconditions.checkArgument(seekTrigger != null, "Only SeekTrigger triggers are handled.");

        mSeekTarget = seekTrigger.mSeekTarget;

        final TimeSpan currentTimeToSeekFrom = TimeSpan.fromMilliseconds(mContext.mPrimaryVideoPlayer.getCurrentPosition());
        final AdBreak adBreak = mBreakSelector.selectPriorBreakIfUnPlayed(mContext.getPlan(), mSeekTarget, currentTimeToSeekFrom);

        // Example: from 100 s, seeking to 900 s with a returned break at 600 s gives 900 ≥ 600, so
        // the ad break is forced. A null break, or a target before its start, falls through to
        // monitoring.
        if (adBreak != null && mSeekTarget.greaterThanEquals(adBreak.getStartTime())) {
            DLog.logf("Seeking past %s will get ad break %s - will force to ad state.", mSeekTarget, adBreak.getStartTime());
            // Stores the pre-seek position on the break, not the seek target.
            adBreak.setAdTriggeredTimeStamp(currentTimeToSeekFrom);

            doTrigger(new AdBreakTrigger(adBreak));
        } else {
            // No unplayed ad break in the way; continue monitoring from the seek target
            doTrigger(new MonitorTrigger(seekTrigger.mSeekTarget));
        }
    }

    @Override
    public void exit(final Trigger<PlayerTriggerType> trigger) {
        // The seek runs on exit, so it is issued whichever trigger, ad break or monitor, moves the
        // machine on.
        mContext.mPrimaryVideoPlayer.seekTo(mSeekTarget.getTotalMilliseconds());
    }
}
