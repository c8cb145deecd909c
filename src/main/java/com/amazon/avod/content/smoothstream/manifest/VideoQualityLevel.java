package com.amazon.avod.content.smoothstream.manifest;

/**
 * A {@link QualityLevel} of a video stream.
 */
public interface VideoQualityLevel extends QualityLevel {

    /**
     * @return whether the level is high definition
     */
    boolean isHD();
}
