package com.amazon.avod.qos.reporter;

/**
 * QoS report free type indicating the state of an InPlaybackCarousel
 */
public enum InPlaybackCarouselVisualStatus {
    /**
     * In this state the episode panel is showing carousel title (i.e. Next Episodes)
     */
    Full,
    
    /**
     * In this state the episode panel shows only the currently selected episode title 
     * (i.e. S1, E3 : Title of the third episode in first season)
     */
    Peek
}
