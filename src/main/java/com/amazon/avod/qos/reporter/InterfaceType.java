package com.amazon.avod.qos.reporter;

/**
 * Stores what type of interface is being displayed or hidden.
 */
public enum InterfaceType {
    /**
     * Fixed size carousel card indicating the 'play next episode' StreamingEndCard.
     */
    NextUpCard,
    
    /**
     * Fixed size card indicating the 'skip recap' BookMark.
     */
    SkipCard,
    
    /**
     * The background UI elements that shown on top of of player controls.
     */
    Background,
    
    /**
     * Periodically repeated spinner indicator on top of the background UI.
     */
    Spinner,

    /**
     * Timeline seek control on top of background UI.
     */
    TrickPlay,

    /**
     * Parameterized notification interface shown on top of player controls
     */
    Notification,

    /**
     * Maturity Rating notification interface shown on top of player controls
     */
    MaturityRating,

    /**
     * Carousel that is shown in player when user hits episode navigation button:
     *     Full: the panel shows title of the carousel (i.e. Next Episodes)
     *     Peek: the panel shows the currently selected episode number, season number and name
     *     (i.e. S1, E3 : Title of the third episode in first season)
     */
    InPlaybackCarousel;
    
    /**
     * Reports the constant name, for example "TrickPlay". Renaming a constant changes the reported
     * value, and the javadoc descriptions are never reported.
     */
    @Override
    public String toString() {
        return name();
    }
}
