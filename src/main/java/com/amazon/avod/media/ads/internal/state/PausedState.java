/*
 * Pauses the primary video player on entry; nothing in this class resumes playback when the state
 * is left.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.state.StandardPlayerStateType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;

public class PausedState extends AdEnabledPlaybackState {

    public PausedState(final AdPlaybackStateMachineContext context) {
        super(StandardPlayerStateType.PAUSED, context);
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        mContext.mPrimaryVideoPlayer.pause();
    }
}
