package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;

/**
 * Represents the triggers that can be activated for our valid state transitions. By encapsulating
 * our triggers, we are able to make guarantees about their usages so that the implementation
 * doesn't need to be at all concerned about the specific triggers encoded in any order or
 * specific text.
 */
public enum AdEnabledPlayerTriggerType implements PlayerTriggerType {

    /**
     * Trigger causing us to wait for the primary content to be prepared.
     */
    WAIT_FOR_PREPARE,
    
    /**
     * Trigger that should be raised by our dependent state that indicates that the 
     * content assigned to the associated state has been prepared.
     */
	PRIMARY_CONTENT_PREPARED,

	/**
	 * Trigger that should be raised by our dependent state that indicates that the 
     * content assigned to the associated state has been prepared.
	 */
    AD_PREPARED,

	/**
     * When an ad break is encountered, we will trigger this for that specific ad break.
     */
    BEGIN_AD_BREAK,

    /**
     * Triggers beginning ad prepare.
     */
    PREPARE_AD,

    /**
     * If there are any prerolls that should be played, we will trigger this.
     */
    PLAY_PRE_ROLLS,

    /**
     * It's now time to play an ad clip.
     */
    PLAY_AD,

    /**
     * This trigger can be issued when we have finished playing all of the ads for the ad break.
     */
    NO_MORE_ADS,
    
    /**
     * Just like {@link #NO_MORE_ADS} with the exception that we will skip the transition state.
     */
    NO_MORE_ADS_SKIP_TRANSITION,

    /**
     * Skip the rest of the ads in the current break and return to the non-ad state.
     */
    SKIP_CURRENT_AD_BREAK,
    
    /**
     * Skip the ad clip currently playing and do not report the corresponding completion event for it.
     */
    SKIP_CURRENT_AD_CLIP,

    /**
     * This trigger will be issued when the adplan is ready for use.
     */
    AD_PLAN_READY,

    /**
     * Should be triggered when an error occurs during an attempt to download an ad plan.
     */
    AD_PLAN_ERROR,

    /**
     * This will be triggered when we want to begin monitoring for ad break.
     */
    MONITOR_PRIMARY_CONTENT,
    
    /**
     * Indicates that an error occurred while attempting to play an ad clip.
     */
    AD_CLIP_ERROR,
    
    /**
     * Indicates that the next server inserted ad clip should start immediately.
     */
    NEXT_AD_CLIP_SERVER_INSERTED;
    
}
