package com.amazon.avod.content.smoothstream.manifest;

/**
 * A {@link QualityLevel} of a video stream, adding the frame dimensions.
 */
public interface VideoQualityLevel extends QualityLevel {

    int getMaxWidth();

    int getMaxHeight();

    boolean isHD();
}
