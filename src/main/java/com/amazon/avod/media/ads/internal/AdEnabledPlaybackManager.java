/*
 * Exposes the ad plan, its state machine context, the listener setters and the player controls of
 * one playback with ads. updateAdPlan replaces the plan, and addAdPlanUpdateListener registers
 * listeners for plan changes.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdEnabledVideoEventListener;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.state.AdPlanUpdateListener;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.media.playback.VideoRenderingSettings;

/**
 * Runs a playback with ads: switches between the primary content and the ad clips of the plan,
 * takes the player controls and tells listeners of ad events.
 */
public interface AdEnabledPlaybackManager {
    void initialize();

    AdPlaybackStateMachineContext getContext();

    AdPlan getPlan();

    void updateAdPlan(AdPlan plan);

    boolean addAdPlanUpdateListener(AdPlanUpdateListener listener);

    void setPresentationEventListener(VideoPresentation presentation, VideoPresentationEventListener listener);

    void setAdEventListener(AdEnabledVideoEventListener listener);

    void setRenderingSettings(VideoRenderingSettings renderingSettings);

    /**
     * @return whether the ad player has prepared (the pre-roll can start).
     */
    boolean isAdPlayerPrepared();

    /**
     * Starts the playback once prepared, with its pre-rolls first.
     */
    void launchPlayback();

    void play();

    void pause();

    void seekTo(TimeSpan position);

    /**
     * The flag tells whether another playback is taking this one's place.
     */
    void shutdown(boolean isCurrentPlaybackBeingReplaced);
}
