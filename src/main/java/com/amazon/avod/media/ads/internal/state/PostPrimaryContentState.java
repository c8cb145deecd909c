/*
 * Runs once the primary content has finished. It asks the break selector for the next break from
 * the end of the primary video, then either starts that break as a post-roll or signals that
 * playback is completed.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.internal.AdBreakSelector;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggers;
import com.amazon.avod.util.DLog;

/**
 * This state looks for Ad Breaks after the primary content.
 */
public class PostPrimaryContentState extends AdEnabledPlaybackState {

    public final AdBreakSelector mBreakSelector;

    public PostPrimaryContentState(final AdPlaybackStateMachineContext context,
                            final AdBreakSelector breakSelector) {
        super(AdEnabledPlayerStateType.POST_PRIMARY_STATE, context);

        mBreakSelector = breakSelector;
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        final VideoPlayer primary
                = mContext.mPrimaryVideoPlayer;
        // The primary's total duration is used as the query position, so only a break the selector
        // finds from the end of the content counts as post-roll.
        final TimeSpan endPosition = TimeSpan.fromMilliseconds(
                primary.getDuration());

        final AdBreak ab = mBreakSelector.selectNextBreak(mContext.getPlan(), endPosition);
        if (ab != null) {
            DLog.logf("Primary content finished - found post-roll ad break at %s.", ab.getStartTime());
            // Returning here keeps completion from also being triggered while the post-roll break
            // plays.
            doTrigger(new AdBreakTrigger(ab));
            return;
        }

        doTrigger(PlayerTriggers.COMPLETED);
    }
}
