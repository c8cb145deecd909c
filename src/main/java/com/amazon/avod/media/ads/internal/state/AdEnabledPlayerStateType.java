package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.media.playback.state.PlayerStateType;

/**
 * These represent the different states that the ad enabled player can be in.
 */
public enum AdEnabledPlayerStateType implements PlayerStateType {
    /**
     * The player is paused or preparing.
     */
    ACTIVE,
    /** Check to see if there are prerolls for the program. */
    CHECK_PREROLL,
    /** Preparing to play the next ad from local content. */
    PREPARING_AD,
    /** Local content has finished playing and we are now seeking before playing the ad break. */
    PREPARED_SEEKING,
    /** It is time to play the ad from local content. The ad has already been prepared. */
    PLAYING_AD,
    /** Player in a pause state. */
    PAUSE,
    /**
     * In the middle of an ad break.
     */
    AD_BREAK,
    /**
     * We are in the process of playing an ad clip from a playlist.
     */
    AD_CLIP,
    /**
     * The AdPlan retrieval task for this offer type is still trying to acquire the AdPlan.
     */
    WAITING_FOR_AD_PLAN,
    /**
     * The AdPlan is ready, ad playback can begin.
     */
    AD_PLAN_READY,
    /**
     * We are waiting for the position to reach one of the ad breaks we are monitoring.
     */
    MONITORING_FOR_AD_BREAK,

    /**
     * Post the primary content playback, wait for FINISH_STATE events.
     */
    POST_PRIMARY_STATE,
    /**
     * The ad clip failed to play. Handle this error scenario accordingly.
     */
    CLIP_ERROR_STATE,
    /**
     * Briefly used when transitioning between ad plan scenarios.
     */
    TRANSITION_STATE,
    
    /**
     * Wait for the primary content to be prepared so we can pause it
     */
    WAITING_FOR_PRIMARY_PLAYER,
}
