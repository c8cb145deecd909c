/*
 * Tells the presentation's listeners about a playback failure. It reads the MediaErrorCode from
 * the ErrorTrigger that caused this state to be entered.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.state.StandardPlayerStateType;
import com.amazon.avod.media.playback.state.trigger.ErrorTrigger;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.util.CastUtils;
import com.google.common.base.Preconditions;

/**
 * Represents the error state, in which a VideoPlayer has encountered an error.
 */
@Deprecated
public class ErrorState extends AdEnabledPlaybackState {

    public ErrorState(final AdPlaybackStateMachineContext stateContext) {
        super(StandardPlayerStateType.ERROR, stateContext);
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        // Only ErrorTrigger instances can supply an error code. Any other trigger makes
        // checkArgument throw IllegalArgumentException before any listener is called.
        final ErrorTrigger errorTrigger = CastUtils.castTo(trigger, ErrorTrigger.class);
        Preconditions.checkArgument(null != errorTrigger, "only ErrorTrigger triggers are handled.");
        final VideoPlayerLifecyleEventHandler eventListener = mContext.getPresentationEventListener();
        final MediaErrorCode errorCode = errorTrigger.mErrorCode;
        // onError is delivered while the lifecycle handler's mutex is held, so it is serialized
        // with the other deliveries made under that mutex, such as the completion callback in
        // CompletedState.
        synchronized (eventListener.mMutex) {
            eventListener.mListenerSet.onError(eventListener.mPresentation, errorCode);
        }
    }
}
