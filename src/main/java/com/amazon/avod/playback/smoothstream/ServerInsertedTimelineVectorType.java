package com.amazon.avod.playback.smoothstream;

/**
 * Type of TimelineVector. TimelineVector can be of two type: AD or MAIN.
 * AD: Type represent vector is created for adbreak.
 * MAIN: Type represent vector is created for main video.
 */
public enum ServerInsertedTimelineVectorType {
    /**
     * AD vectors have a zero-length relative range; MAIN vectors map one to one.
     */
    AD,
    MAIN
}
