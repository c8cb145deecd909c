/*
 * Declares the ad playback state machine as a blocking state machine over PlayerStateType states
 * and PlayerTriggerType triggers. It also listens to video presentation events and serves as an
 * AdEnabledPlaybackManager. Subclasses supply cyclic reporting control and access to the primary
 * player's event reporter and rendering settings.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.fsm.BlockingStateMachine;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.state.PlayerStateType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.playback.PlaybackEventReporter;

import javax.annotation.Nonnull;

public abstract class AdPlaybackStateMachine extends BlockingStateMachine<PlayerStateType, PlayerTriggerType>
    implements VideoPresentationEventListener, AdEnabledPlaybackManager {

    public AdPlaybackStateMachine(@Nonnull final String name) {
        super(name);
    }

    public abstract void setCyclicReportingPaused(boolean paused);

    @Deprecated
    public abstract PlaybackEventReporter getPrimaryPlayerEventReporter();

    @Deprecated
    public abstract void setRenderingSettingsOnPrimaryPlayer(@Nonnull final VideoRenderingSettings renderingSettings);
}
