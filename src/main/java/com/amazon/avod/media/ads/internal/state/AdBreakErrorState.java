/*
 * Handles the error state of an ad break. On entry it takes the failing clip and the error from a
 * ClipErrorTrigger and logs them with the current break. It then reports the error for that break
 * to the context's listener and fires NO_MORE_ADS, so the machine passes through this state
 * instead of resting in it.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.AdError;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdClip;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

/**
 * A state reached when an error occurs during ad break playback.
 */
public class AdBreakErrorState extends AdEnabledPlaybackState {

    /**
     * Creates a new playback state instance.
     * @param context The state machine context.
     */
    public AdBreakErrorState(final AdPlaybackStateMachineContext context) {
        super(AdEnabledPlayerStateType.CLIP_ERROR_STATE, context);
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        
        final ClipErrorTrigger handledTrigger =
                CastUtils.castTo(trigger, ClipErrorTrigger.class);
        
        // Any other trigger type, or a null cast result, fails here with IllegalArgumentException
        // before the listener is told anything.
        Preconditions.checkArgument(handledTrigger != null,
                "Only ClipErrorTrigger triggers are handled.");
        
        final AdError error = handledTrigger.mError;
        final AdManagerBasedAdClip erringAdClip = handledTrigger.mClip;
        
        DLog.logf("Handle error %s for break %s due to clip %s",
                error,
                mContext.mCurrentBreak,
                erringAdClip);
        
        mContext.getListener().onAdBreakError(mContext.mCurrentBreak, handledTrigger.mError);
        
        // Fired at the end of enter, after the listener has been told, which makes this state
        // transient.
        doTrigger(AdEnabledPlayerTriggers.NO_MORE_ADS);
    }
}
