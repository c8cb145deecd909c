package com.amazon.avod.core.subtitle;

/**
 * Position of annotation text relative to the associated base text.
 */
public enum SubtitleAnnotationTextPosition {
    /**
     * These constants carry no attribute string, so there is no text lookup.
     */
    OVER, UNDER, LEFT, RIGHT;
}
