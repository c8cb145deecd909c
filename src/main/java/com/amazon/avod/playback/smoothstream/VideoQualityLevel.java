/*
 * Adds the maximum width and height to a base quality level.
 */
package com.amazon.avod.playback.smoothstream;

/**
 * A video {@link QualityLevel} with its largest frame size.
 */
@Deprecated
public interface VideoQualityLevel extends QualityLevel {
    int getMaxHeight();

    int getMaxWidth();
}
