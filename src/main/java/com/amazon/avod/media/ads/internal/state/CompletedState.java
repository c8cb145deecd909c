/*
 * When playback finishes, notifies the presentation's listeners of completion, using the lifecycle
 * event handler from the shared context.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.state.StandardPlayerStateType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;

/**
 * Represents the completed state, in which a VideoPlayer has finished playing the
 * requested video(s).
 */
@Deprecated
public class CompletedState extends AdEnabledPlaybackState {

    public CompletedState(final AdPlaybackStateMachineContext stateContext) {
        super(StandardPlayerStateType.COMPLETED, stateContext);
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        final VideoPlayerLifecyleEventHandler eventListener = mContext.getPresentationEventListener();
        // onCompletion is delivered while the handler's mutex is held. This serializes it with
        // other code that locks the same mutex around the listener set.
        synchronized (eventListener.mMutex) {
            eventListener.mListenerSet.onCompletion(eventListener.mPresentation);
        }
    }
}
