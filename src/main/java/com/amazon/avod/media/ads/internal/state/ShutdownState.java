/*
 * On shutdown, detaches the transitioner's parent view group and, if one was set, posts a task to
 * the transitioner's UI handler to remove the transition view from that container.
 */
package com.amazon.avod.media.ads.internal.state;

import android.view.ViewGroup;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.AdTransitioner;
import com.amazon.avod.media.ads.internal.RemoveTransitionViewTask;
import com.amazon.avod.media.playback.state.StandardPlayerStateType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;

/**
 * State to indicate the player is shutting down.
 */
public class ShutdownState extends AdEnabledPlaybackState {
    public ShutdownState(final AdPlaybackStateMachineContext context) {
        super(StandardPlayerStateType.SHUTDOWN, context);
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        final AdTransitioner adTransitioner = mContext.mAdTransitioner;
        final ViewGroup adContainer = adTransitioner.mParentViewGroup;
        // The field is cleared before posting, so nothing reads the container afterwards while the
        // removal runs later through the handler.
        adTransitioner.mParentViewGroup = null;
        if (adContainer != null) {
            adTransitioner.mUiHandler.post(new RemoveTransitionViewTask(adTransitioner, adContainer));
        }
    }
}
