package com.amazon.avod.qos.reporter;

/**
 * Indicates what kind of card popped up on the episode end.
 */
public enum NextUpCardType {
    /**
     * Recommendation card is of non-fixed size and is displayed at the same time as the EndBars
     */
    Recommendation,
    
    /**
     * In case of a TV episode, the NextEpisode card is of fixed size, and is shown as an overlay on top of playing content
     * once the end card window is reached. Once displayed, the NextEpisodeCard is never hidden until the user activates it or
     * clicks the Cancel button. 
     */
    NextEpisode
}
