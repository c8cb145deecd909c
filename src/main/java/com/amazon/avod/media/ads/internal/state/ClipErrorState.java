/*
 * Handles a failed ad clip when the state machine enters it through a ClipErrorTrigger. It reports
 * the error through the clip's presentation reporter, the context listener and the clip itself. It
 * then either passes the error on or moves playback to the next ad.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.ads.api.AdInfoErrorCode;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.AdError;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdClip;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

/**
 * This state handles an error within an Ad Clip.
 */
public class ClipErrorState extends AdEnabledPlaybackState {
    public ClipErrorState(final AdPlaybackStateMachineContext context) {
        super(AdEnabledPlayerStateType.CLIP_ERROR_STATE, context);
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        // A trigger of any other class leaves the cast as null, and checkArgument then throws
        // IllegalArgumentException.
        final ClipErrorTrigger clipErrorTrigger = CastUtils.castTo(trigger, ClipErrorTrigger.class);
        Preconditions.checkArgument(clipErrorTrigger != null, "Only ClipErrorTrigger triggers are handled.");
        final AdError adError = clipErrorTrigger.mError;
        final AdManagerBasedAdClip clip = clipErrorTrigger.mClip;
        DLog.logf("Handle error %s for clip %s", adError, clip);
        // The trigger's message goes to the reporter as the detail text, while the AdError's
        // string form serves as the error name.
        clip.mPresentation.getReporter().reportError(adError.toString(), clipErrorTrigger.mMessage, null);
        mContext.getListener().onAdClipError(clip, adError);
        // The clip is always sent GENERAL_LINEAR_ERROR, whatever the AdError was.
        clip.sendError(AdInfoErrorCode.GENERAL_LINEAR_ERROR);

        // Excessive buffering passes the error trigger on; any other error moves on to the next ad.
        if (clipErrorTrigger.mError == AdError.EXCESSIVE_BUFFERING) {
            // Re-firing the same AD_CLIP_ERROR trigger follows the machine's clipErrorState
            // transition to adBreakErrorState.
            doTrigger(trigger);
        } else {
            doTrigger(AdEnabledPlayerTriggers.PLAY_AD);
        }
    }
}
