/*
 * Pauses the primary video player whenever the ad enabled state machine enters the pause state; it
 * does nothing else on entry and overrides nothing beyond enter.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;

import javax.annotation.Nonnull;

public class AdPauseState extends AdEnabledPlaybackState {

    public AdPauseState(final AdPlaybackStateMachineContext context) {
        super(AdEnabledPlayerStateType.PAUSE, context);
    }

    @Override
    public void enter(@Nonnull final Trigger<PlayerTriggerType> trigger) {
        mContext.mPrimaryVideoPlayer.pause();
    }
}
