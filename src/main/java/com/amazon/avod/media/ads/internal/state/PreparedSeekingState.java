package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.media.playback.state.trigger.SeekTrigger;
import com.amazon.avod.util.CastUtils;
import com.google.common.base.Preconditions;

/**
 * The state entered when the playback player has been prepared and
 * part way through the asynchronous seek process to the desired
 * SeekTrigger.mSeekTarget.
 */
@Deprecated
public class PreparedSeekingState extends AdEnabledPlaybackState {

    public PreparedSeekingState(final AdPlaybackStateMachineContext context) {
        super(AdEnabledPlayerStateType.PREPARED_SEEKING, context);
    }

    /**
     * Responsible for initiating the seek operation.
     */
    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        // A null cast result fails the precondition below with IllegalArgumentException, so only a
        // SeekTrigger can enter this state.
        final SeekTrigger seekTrigger = CastUtils.castTo(trigger, SeekTrigger.class);
        Preconditions.checkArgument(seekTrigger != null, "Only SeekTrigger triggers are handled.");

        final TimeSpan seekTarget = seekTrigger.mSeekTarget;

        // This only starts the seek, converted to milliseconds for the player; the seek finishes
        // asynchronously while the machine stays in this state.
        mContext.mPrimaryVideoPlayer.seekTo(seekTarget.getTotalMilliseconds());
    }
}
