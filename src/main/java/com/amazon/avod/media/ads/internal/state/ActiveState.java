package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;

/** The Active state of the ad enabled video player. */
public class ActiveState extends AdEnabledPlaybackState {
    /**
     * Fixes this state's type to ACTIVE and passes the shared playback context on.
     */
    public ActiveState(final AdPlaybackStateMachineContext playbackContext) {
        super(AdEnabledPlayerStateType.ACTIVE, playbackContext);
    }
}
